/*
 * Starts a measurement client for a MeasurementService. It clears the service's listeners, decides
 * whether to pass on the package name, instance id and tag, and creates the client. It then
 * compares the local and remote version numbers and calls initialize with a zzaa parameter object.
 * Any exception goes to MeasurementService.handleError.
 */
package com.bridavel;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.internal.measurement.zzaa;

import java.util.ArrayList;

public final class MeasurementInitTask extends MeasurementService.Task {
    public final Bundle bundle;
    public final Context context;
    public final String instanceId;
    public final MeasurementService service;
    public final String packageName;

    public MeasurementInitTask(MeasurementService measurementService, String packageName, String instanceId, Context context, Bundle bundle) {
        // Task is an inner class of MeasurementService, so the enclosing instance has to be
        // supplied to its constructor with this qualified super call.
        measurementService.super();
        this.service = measurementService;
        this.packageName = packageName;
        this.instanceId = instanceId;
        this.context = context;
        this.bundle = bundle;
    }

    @Override
    public final void execute() {
        boolean useRemote;
        try {
            MeasurementService.setListeners(this.service, new ArrayList());
            String tag = null;
            String appPackage = null;
            String appInstanceId = null;
            // The ids and tag are passed on only when shouldUseIds accepts them; otherwise all
            // three stay null.
            if (MeasurementService.shouldUseIds(this.service, this.packageName, this.instanceId)) {
                appInstanceId = this.instanceId;
                appPackage = this.packageName;
                tag = MeasurementService.getTag(this.service);
            }
            Context context = this.context;
            MeasurementService.checkContext(context);
            // Supplying ids forces the remote path even when isRemoteEnabled is false.
            if (MeasurementService.isRemoteEnabled() || appPackage != null) {
                useRemote = true;
            } else {
                useRemote = false;
            }
            MeasurementService.setClient(this.service, this.service.createClient(context, useRemote));
            // Initialization stops here, with only a warning, when no client could be created.
            if (MeasurementService.getClient(this.service) == null) {
                Log.w(MeasurementService.getTag(this.service), "Failed to connect to measurement client.");
                return;
            }
            int localVersion = MeasurementService.getLocalVersion(this.context);
            int remoteVersion = MeasurementService.getRemoteVersion(this.context);
            // Choose the version to report and whether the local one is used
            int version;
            boolean useLocal;
            // With remote in use the higher version wins: local 5 and remote 3 give version 5 with
            // useLocal true. Without remote, a positive local version is preferred: local 0 and
            // remote 4 give version 4 with useLocal false.
            if (useRemote) {
                version = Math.max(localVersion, remoteVersion);
                useLocal = remoteVersion < localVersion;
            } else {
                useLocal = localVersion > 0;
                version = localVersion > 0 ? localVersion : remoteVersion;
            }
            zzaa parameters = new zzaa(27000L, version, useLocal, tag, appPackage, appInstanceId, this.bundle);
            MeasurementService.getClient(this.service).initialize(ObjectWrapper.wrap(this.context), parameters, timestamp);
        } catch (Exception e) {
            MeasurementService.handleError(this.service, e, true, false);
        }
    }
}
