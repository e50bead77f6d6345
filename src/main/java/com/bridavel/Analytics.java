package com.bridavel;

import android.content.Context;

/**
 * Stand-in for the app's analytics event wrapper: records and sends nothing.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance(Context context) {
        return instance;
    }

    public void trackEvent(String category, String action, String label) {
    }
}
