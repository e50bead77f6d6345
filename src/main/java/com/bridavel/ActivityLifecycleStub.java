package com.bridavel;

import android.app.Activity;
import android.os.RemoteException;

/**
 * Forwards the destroy callback for one activity to the service that owns the holder. The activity
 * is wrapped before it is passed on.
 */
public final class ActivityLifecycleStub extends MeasurementService.ActivityCallbackStub {

    public final Activity activity;
    public final MeasurementService.ActivityHolder owner;

    public ActivityLifecycleStub(MeasurementService.ActivityHolder owner, Activity activity) {
        // The callback stub is an inner class of the service that owns the holder
        owner.service.super();
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void notifyActivityDestroyed() throws RemoteException {
        MeasurementService.getService(owner.service).onActivityDestroyed(DynamicWrapper.wrap(activity), timestamp);
    }
}
