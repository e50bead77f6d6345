/*
 * Forwards a screen view to the measurement service's setCurrentScreen, passing the wrapped
 * activity, screen name and class, when onScreenView is called.
 */
package com.bridavel;

import android.app.Activity;
import android.os.RemoteException;

/**
 * Sets the current screen on the measurement service.
 */
public final class ScreenViewStub extends MeasurementService.ActivityCallbackStub {
	public final MeasurementService analytics;
	public final Activity activity;
	public final String screenName;
	public final String screenClass;

	public ScreenViewStub(MeasurementService instance, Activity activity, String screenName,
						  String screenClass) {
		// The stub is an inner class of MeasurementService, so its constructor needs the enclosing
		// instance, supplied through this qualified super call.
		instance.super();
		this.analytics = instance;
		this.activity = activity;
		this.screenName = screenName;
		this.screenClass = screenClass;
	}

	@Override
	public final void onScreenView() throws RemoteException {
		MeasurementService.getService(analytics).setCurrentScreen(ObjectWrapper.wrap(activity), screenName,
			screenClass, timestamp);
	}
}
