package com.google.android.gms.analytics;

import android.content.Context;

import com.bridavel.AnalyticsTracker;

/**
 * Stand-in for Play services' GoogleAnalytics (play-services-analytics, whose implementation is
 * not served): hands out trackers that record and send nothing.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public AnalyticsTracker newTracker(int configResId) {
        return new AnalyticsTracker();
    }
}
