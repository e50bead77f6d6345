package com.bridavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bridavel.juicessh.activities.ChangelogActivity;
import com.bridavel.juicessh.models.User;
import com.bridavel.util.Session;

/**
 * Settings of this build flavour, and the start hook run on the first creation of the task root.
 *
 * The flags only say where a purchase check sits (which features exist, which are paid, which
 * screens ask for a signed-in, purchased account); the check itself is always
 * PurchaseVerifier.hasActivePurchase on the session's user.
 */
public class AppSettings {

    public static int sdkVersion = Build.VERSION.SDK_INT;

    public static AppSettings instance;

    /**
     * Thrown where a feature is not part of this build.
     */
    public static class FeatureException extends Exception {
        public FeatureException(String message) {
            super(message);
        }
    }

    /**
     * Settings-screen features: whether each exists in this build, and whether it is paid (Pro).
     */
    public static class Features {
        public boolean isEc2SyncEnabled() { return true; }
        public boolean isEc2SyncPro() { return true; }
        public boolean isSnippetsEnabled() { return true; }
        public boolean isSnippetsPro() { return true; }
        public boolean isThemesEnabled() { return true; }
        public boolean isThemesPro() { return true; }
        public boolean isFontsEnabled() { return true; }
        public boolean isFontsPro() { return true; }
        public boolean isPinLockEnabled() { return true; }
        public boolean isPinLockPro() { return true; }
        public boolean isRateUsEnabled() { return true; }
    }

    public static final Features features = new Features();

    public static synchronized AppSettings getInstance() {
        if (instance == null) instance = new AppSettings();
        return instance;
    }

    public static Features features() {
        return features;
    }

    /**
     * Start hook: after an upgrade (the version last seen is older than this one) the changelog is
     * shown once, with the previous version code as extra "previous_version".
     */
    public static void initAppState(Activity activity) {
        // The local account comes first: the database file and the session cache are keyed by it.
        User.getAccount(activity);

        int current = getAppVersionCode(activity);
        SessionCache cache = Session.getInstance().getTimeouts();
        int previous = cache.getVersionCode(activity);

        if (current > 0 && previous < current) {
            cache.setVersionCode(activity, current);

            // 0 means no version was ever recorded (nothing to compare with), so no changelog.
            if (previous > 0) {
                Logger.info("AppSettings", "Upgraded from " + previous + " to " + current + ", showing the changelog");
                Intent i = new Intent(activity, ChangelogActivity.class);
                i.putExtra("previous_version", previous);
                activity.startActivity(i);
            }
        }
    }

    /**
     * -1 when the package info cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // Home cards and features present in this build.
    public boolean isCloudSyncEnabled() { return true; }
    public boolean isTeamShareEnabled() { return true; }
    public boolean isShareEnabled() { return isTeamShareEnabled(); }
    public boolean isPluginsEnabled() { return true; }
    public boolean arePluginsEnabled() { return isPluginsEnabled(); }
    public boolean isBookclubEnabled(Context context) { return true; }
    public boolean isSnippetsEnabled() { return true; }
    public boolean isPinLockAvailable() { return true; }
    public boolean isPortForwardEnabledForTeams() { return true; }
    public boolean isPurchasingSupported() { return true; }

    // Where the purchase checks sit: each true flag makes its caller ask
    // PurchaseVerifier.hasActivePurchase before the feature opens.
    public boolean isPurchaseRequired() { return true; }   // plug-in API calls
    public boolean isLoginRequired() { return true; }      // port-forward menu
    public boolean isSharePurchased() { return true; }     // sharing groups and connections
    public boolean isPortForwardPurchased() { return true; } // shortcuts
    public boolean isSnippetsRestricted() { return true; } // terminal snippet menu
    public boolean isLocked() { return true; }             // widget
    public boolean isSignedIn() { return true; }           // plug-in screen
}
