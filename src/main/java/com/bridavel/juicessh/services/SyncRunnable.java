/*
 * Background body of one sync run, started on a thread of its own by
 * CloudSync.startSyncWithCallback. It asks SessionManager for a session, and SyncResultHandler
 * carries on from there using the context, handler and callback kept here.
 */
package com.bridavel.juicessh.services;

import android.content.Context;
import android.os.Handler;

import com.bridavel.SessionManager;

public final class SyncRunnable implements Runnable {
    public final Context context;
    public final Handler handler;
    public final CloudSync.CompletionCallback callback;


    public SyncRunnable(Context context, Handler handler, CloudSync.CompletionCallback callback) {
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        SessionManager.ensureSession(context, new SyncResultHandler(this));
    }
}
