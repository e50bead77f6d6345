package com.bridavel;

import android.app.Activity;
import android.os.RemoteException;

public final class StopActivityCallback extends MeasurementService.ActivityListenerStub {
    public final Activity activity;
    public final MeasurementService.ActivityCallbackHolder connection;

    public StopActivityCallback(MeasurementService.ActivityCallbackHolder connection, Activity activity) {
        // The base class is an inner class, so it is bound to the holder's enclosing instance.
        connection.outer.super();
        this.connection = connection;
        this.activity = activity;
    }

    @Override
    public final void onStop() throws RemoteException {
        MeasurementService.getCallbacks(this.connection.outer).onActivityStopped(ObjectWrapper.wrap(this.activity), this.token);
    }
}
