package com.bridavel;

import android.os.Build;

/**
 * The 2013 SecureRandom fix (weak seeding of the OpenSSL PRNG) was needed only on Android 4.1-4.3
 * (API 16-18). Every Android this app runs on is newer and seeds SecureRandom correctly, so apply()
 * only logs that there is nothing to patch.
 */
public class SecureRandomPatcher {

    public static void apply() {
        if (Build.VERSION.SDK_INT > 18) {
            Logger.debug("SecureRandomPatcher", "SecureRandom needs no fix on API " + Build.VERSION.SDK_INT);
            return;
        }
        Logger.warn("SecureRandomPatcher", "SecureRandom fix for API " + Build.VERSION.SDK_INT + " is not included");
    }
}
