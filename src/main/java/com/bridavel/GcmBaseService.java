package com.bridavel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the retired GCM client library's GCMBaseIntentService (not served; GCM is shut
 * down). It handles the two intents ReceiverBase passes on: a registration
 * ({@link GcmRegistrar#ACTION_REGISTRATION}, extras {@code registration_id}, {@code unregistered}
 * or {@code error}) and a push message ({@link GcmRegistrar#ACTION_RECEIVE}, the message's data as
 * string extras), which anyone may send by hand.
 */
public abstract class GcmBaseService extends IntentService {

    public GcmBaseService() {
        super("GcmBaseService");
    }

    /**
     * No sender ids are configured in the stand-in.
     */
    public String[] getSenderIds(Context context) {
        throw new IllegalStateException("sender id not set on constructor");
    }

    public abstract void onError(Context context, String errorId);

    public abstract void onMessage(Context context, Intent intent);

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (GcmRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                onRegistered(this, registrationId);
            } else if (unregistered != null) {
                onUnregistered(this, unregistered);
            } else if (error != null) {
                onError(this, error);
            }
        } else if (GcmRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
