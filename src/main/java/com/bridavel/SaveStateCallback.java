/*
 * Forwards an activity's save-instance-state event to a service. It keeps the holder, activity and
 * state given at construction. saveInstanceState passes the wrapped activity, that state and
 * timestamp to the service obtained through the holder's callbacks.
 */
package com.bridavel;

import android.app.Activity;
import android.os.RemoteException;

public final class SaveStateCallback extends ActivityCallbacks.ActivityListenerStub {
    public final Activity activity;
    public final MeasurementCallback state;
    public final ActivityCallbacks.ActivityCallbackHolder owner;

    public SaveStateCallback(ActivityCallbacks.ActivityCallbackHolder owner, Activity activity, MeasurementCallback state) {
        // ActivityListenerStub is an inner class, so it is bound to the holder's enclosing instance
        owner.callbacks.super();
        this.owner = owner;
        this.activity = activity;
        this.state = state;
    }

    @Override
    public final void saveInstanceState() throws RemoteException {
        ActivityCallbacks.getService(this.owner.callbacks).onActivitySaveInstanceState(ActivityUtil.wrap(this.activity), this.state, timestamp);
    }
}
