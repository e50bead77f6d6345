/*
 * Posted when CloudSync is turned off in Config; it only completes the sync run's callback and has
 * no other effect.
 */
package com.bridavel.juicessh.services;

public class DisabledSyncRunnable implements Runnable {
    public final SyncResultHandler resultHandler;

    public DisabledSyncRunnable(SyncResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        resultHandler.syncRunnable.callback.onComplete();
    }
}
