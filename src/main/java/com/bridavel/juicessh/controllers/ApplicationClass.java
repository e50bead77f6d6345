/*
 * Application subclass whose onCreate sets up Google sign-in to request email, an ID token and
 * profile. It stores the sign-in client and the GoogleAnalytics instance in static fields, then
 * schedules the daily cloud sync and Ec2 sync. The analytics tracker is built lazily from that
 * analytics instance, so getTracker depends on onCreate having run first.
 */
package com.bridavel.juicessh.controllers;


import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.bridavel.AnalyticsTracker;
import com.bridavel.SignInClient;
import com.bridavel.SignInClientFactory;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.services.CloudSync;
import com.bridavel.juicessh.services.Ec2Link;

public class ApplicationClass extends ExceptionHandler {
    public static GoogleAnalytics analytics;
    public static AnalyticsTracker tracker;
    public static SignInClient signInClient;

    synchronized public AnalyticsTracker getTracker() {

        // Synchronized together with the null check so that concurrent callers share one tracker.
        // analytics stays null until onCreate sets it, so an earlier call fails here.
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }

    synchronized public SignInClient getSignInClient() {
        return signInClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
        builder.requestProfile();
        GoogleSignInOptions gso = builder.build();

        // The client is built from the options assembled above, so any change to the requested
        // scopes belongs in the builder.
        signInClient = SignInClientFactory.getClient(getApplicationContext(), gso);
        analytics = GoogleAnalytics.getInstance(this);

        // Schedule a periodic sync once a day
        CloudSync.schedulePeriodicSync(getApplicationContext(), 24 * 60 * 60 * 1000);

        // Run periodic once a day to sync ec2 items
        Ec2Link.schedulePeriodic(getApplicationContext(), 24 * 60 * 60 * 1000);
    }
}
