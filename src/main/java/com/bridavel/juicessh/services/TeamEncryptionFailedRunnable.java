/*
 * Posted after a team's encryption test fails; the prompt has already been requested, so this only
 * completes the callback.
 */
package com.bridavel.juicessh.services;

public class TeamEncryptionFailedRunnable implements Runnable {
    public final SyncResultHandler resultHandler;

    public TeamEncryptionFailedRunnable(SyncResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        resultHandler.syncRunnable.callback.onComplete();
    }
}
