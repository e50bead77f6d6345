package com.bridavel.juicessh.receivers;

import android.content.Context;

import com.bridavel.juicessh.services.PushNotification;
import com.bridavel.ReceiverBase;

/**
 * Receives push notifications and hands them over to the {@link PushNotification} service.
 */
public class PushNotificationReceiver extends ReceiverBase {

    /**
     * The returned value is the fully qualified name of the PushNotification service class, so
     * renaming or moving that class changes it.
     */
    @Override
    public String getGCMIntentServiceClassName(Context context) {
        return PushNotification.class.getName();
    }


}
