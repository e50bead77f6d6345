/*
 * Posted when the user has no active purchase; it ends the sync run by completing its callback
 * without syncing.
 */
package com.bridavel.juicessh.services;

public class NotAllowedRunnable implements Runnable {
    public final SyncResultHandler resultHandler;

    public NotAllowedRunnable(SyncResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        resultHandler.syncRunnable.callback.onComplete();
    }
}
