package com.bridavel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the retired GCM client library's GCMRegistrar (not served; GCM is shut down).
 * Registering makes a random id on this machine, stores it, and broadcasts the registration to the
 * app's push receiver (ReceiverBase), whose service then calls onRegistered.
 */
public final class GcmRegistrar {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /**
     * The stand-in push service is always present.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Push is absent unless the app declares a receiver for push messages.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new UnsupportedOperationException("No receiver for " + ACTION_RECEIVE);
        }
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra("registration_id", registrationId));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
