/*
 * Asks the measurement service's API for the cached app instance id and hands the callback to it;
 * if the callback fails, the callback is completed with null instead.
 */
package com.bridavel;

import android.os.RemoteException;

public final class CachedAppInstanceIdCallback extends MeasurementService.ActivityCallbackStub {
    public final MeasurementService outer;
    public final MeasurementCallback callback;

    public CachedAppInstanceIdCallback(MeasurementService outer, MeasurementCallback callback) {
        // ActivityCallbackStub is an inner class of MeasurementService, so its constructor needs
        // the enclosing service passed this way.
        outer.super();
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public final void onCallbackFailed() {
        callback.setResult(null);
    }

    @Override
    public final void fetchCachedAppInstanceId() throws RemoteException {
        MeasurementService.getApi(outer).getCachedAppInstanceId(callback);
    }

}
