/*
 * A Runnable that registers an app request: it prepares the service's engine, logs a warning,
 * checks readiness, requires a non-empty O on the request, then registers it.
 */
package com.bridavel;

import com.google.android.gms.measurement.internal.zzm;

public final class ServiceRegistrationTask
        implements Runnable {
    public final zzm request;
    public final ServiceManager service;

    public ServiceRegistrationTask(ServiceManager paramg, zzm paramm) {
        this.service = paramg;
        this.request = paramm;
    }

    @Override
    public final void run() {
        ServiceManager.getEngine(this.service).prepare();
        MeasurementEngine engine = ServiceManager.getEngine(this.service);
        zzm request = this.request;
        engine.getLogger().logWarning();
        engine.checkReady();
        // An empty O stops the run here, before registerApp.
        Checks.checkNotEmpty(request.O);
        engine.registerApp(request);
    }
}
