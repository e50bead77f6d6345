/*
 * Hands an activity-started notification to the measurement service's delegate, passing the
 * activity wrapped by ObjectWrapper and the id field this class inherits.
 */
package com.bridavel;

import android.app.Activity;
import android.os.RemoteException;

public final class ActivityStartedCallback extends MeasurementService.ActivityCallbackStub {

	public final MeasurementService.ActivityHolder owner;
	public final Activity activity;

	public ActivityStartedCallback(final MeasurementService.ActivityHolder activityHolder,
	                        final Activity activity) {
		// ActivityCallbackStub is an inner class of MeasurementService, so its constructor needs
		// an enclosing service instance, taken from the holder.
		activityHolder.service.super();
		this.owner = activityHolder;
		this.activity = activity;
	}

	@Override
	public final void notifyActivityStarted() throws RemoteException {
		MeasurementService.getDelegate(owner.service).onActivityStarted(ObjectWrapper.wrap(activity), id);
	}
}
