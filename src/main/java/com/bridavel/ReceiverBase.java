package com.bridavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the retired GCM client library's GCMBroadcastReceiver (not served; GCM is shut
 * down): hands each registration or push-message broadcast to the service named by
 * {@link #getGCMIntentServiceClassName(Context)}.
 */
public class ReceiverBase extends BroadcastReceiver {

    public String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }
}
