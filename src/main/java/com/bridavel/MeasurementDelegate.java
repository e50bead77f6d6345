/*
 * Forwards lifecycle, logging and service lookups to the ServiceContainer held in the inherited
 * container field. It keeps no state of its own, so each getter returns whatever the container
 * supplies at the moment of the call.
 */
package com.bridavel;

import com.google.android.gms.measurement.internal.zzgu;

/**
 * Component that forwards its calls to the shared service container.
 */
public class MeasurementDelegate extends BaseComponent implements zzgu {

    public MeasurementDelegate(ServiceContainer serviceContainer) {
        super(serviceContainer);
        // The null check runs only after the base constructor has already received the argument.
        Checks.checkNotNull(serviceContainer);
    }

    @Override
    public void initialize() {
        container.initialize();
    }

    @Override
    public void start() {
        container.start();
    }

    @Override
    public void logInfo() {
        // Both logging calls fetch the container's logger again on each call and pass no message.
        container.getLogger().logInfo();
    }

    @Override
    public void logWarning() {
        container.getLogger().logWarning();
    }

    public RemoteConfigClient getRemoteConfig() {
        return container.getRemoteConfig();
    }

    public AppInfoProvider getAppInfo() {
        return container.getAppInfo();
    }

    public PreferenceStore getPreferences() {
        return container.getPreferences();
    }

    public TaskScheduler getTaskScheduler() {
        return container.getTaskScheduler();
    }

    public SessionTracker getSessionTracker() {
        return container.getSessionTracker();
    }

    public NetworkClient getNetworkClient() {
        return container.getNetworkClient();
    }

    public DatabaseHelper getDatabase() {
        return container.getDatabase();
    }
}
