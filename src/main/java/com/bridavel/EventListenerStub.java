/*
 * Registers one listener with a MeasurementService when this callback runs. It scans the service's
 * list of listener and wrapper pairs and returns with a warning if the listener is already there.
 * Otherwise it wraps the listener, records the pair, and registers the wrapper with the
 * measurement API.
 */
package com.bridavel;

import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.measurement.internal.zzha;

public final class EventListenerStub extends MeasurementService.ActivityCallbackStub {
    public final MeasurementService service;
    public final zzha listener;

    public EventListenerStub(MeasurementService service, zzha listener) {
        // A qualified superclass call is needed because ActivityCallbackStub is an inner class of
        // MeasurementService and must be bound to that outer instance.
        service.super();
        this.service = service;
        this.listener = listener;
    }

    @Override
    public final void registerEventListener() throws RemoteException {
        // A duplicate is detected by equals against each pair's first element, so the same
        // listener is never wrapped or registered twice.
        for (int i = 0; i < MeasurementService.getEventListeners(this.service).size(); i++) {
            if (this.listener.equals(((Pair) MeasurementService.getEventListeners(this.service).get(i)).first)) {
                Log.w(MeasurementService.getLogTag(this.service), "OnEventListener already registered.");
                return;
            }
        }
        MeasurementService.ListenerWrapper listenerWrapper = new MeasurementService.ListenerWrapper(this.listener);
        MeasurementService.getEventListeners(this.service).add(new Pair(this.listener, listenerWrapper));
        MeasurementService.getMeasurementApi(this.service).registerOnMeasurementEventListener(listenerWrapper);
    }
}
