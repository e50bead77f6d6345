/*
 * A bound service that gives each binding client a new PluginConnectionService created from the
 * application context; unbinding keeps the default Service behaviour.
 */
package com.bridavel.juicessh.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.bridavel.PluginConnectionService;

public class ConnectionPluginService extends Service {

    public ConnectionPluginService() {
        new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PluginConnectionService(getApplicationContext());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
