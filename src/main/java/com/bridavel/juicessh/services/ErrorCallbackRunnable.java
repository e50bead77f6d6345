/*
 * Posted from SyncResultHandler.onError, so the sync run's callback still completes when the
 * session call reports an error.
 */
package com.bridavel.juicessh.services;

public class ErrorCallbackRunnable implements Runnable {
    public final SyncResultHandler resultHandler;

    public ErrorCallbackRunnable(SyncResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        resultHandler.syncRunnable.callback.onComplete();
    }
}
