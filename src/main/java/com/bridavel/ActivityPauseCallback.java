/*
 * Relays an activity pause to the service: notifyPaused wraps the stored Activity and passes it,
 * with timestamp, to onActivityPaused on the client's service.
 */
package com.bridavel;

import android.app.Activity;
import android.os.RemoteException;

public final class ActivityPauseCallback extends MeasurementClient.ActivityCallbackStub {

    public final MeasurementClient.ActivityHolder connection;
    public final Activity activity;

    public ActivityPauseCallback(MeasurementClient.ActivityHolder ah, Activity activity) {
        // The stub superclass is an inner class of MeasurementClient, so the holder's client
        // serves as its enclosing instance.
        ah.client.super();
        this.connection = ah;
        this.activity = activity;
    }

    @Override
    public final void notifyPaused() throws RemoteException {
        MeasurementClient.getService(connection.client).onActivityPaused(ObjectWrapper.wrap(activity), timestamp);

    }
}
