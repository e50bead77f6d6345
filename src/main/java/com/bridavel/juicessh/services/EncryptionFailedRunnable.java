/*
 * Runs on the sync handler's thread after the user's encryption test fails. It requests the user
 * password prompt or notification, then completes the callback at once; if a password is entered
 * later, the new sync gets the same callback.
 */
package com.bridavel.juicessh.services;

import com.bridavel.juicessh.models.User;

public class EncryptionFailedRunnable implements Runnable {
    public final SyncResultHandler resultHandler;
    public final User user;

    public EncryptionFailedRunnable(SyncResultHandler resultHandler, User user) {
        this.resultHandler = resultHandler;
        this.user = user;
    }

    @Override
    public void run() {
        CloudSync.handleEncryptionFailure(EncryptionFailedRunnable.this.user, null, resultHandler.syncRunnable.context, resultHandler.syncRunnable.callback);
        resultHandler.syncRunnable.callback.onComplete();
    }
}
