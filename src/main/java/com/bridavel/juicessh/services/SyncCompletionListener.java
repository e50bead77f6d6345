/*
 * Action callback for the upload that SyncResultHandler sends. Only onCancel is overridden: it
 * posts callback completion to the sync handler when a callback exists.
 */
package com.bridavel.juicessh.services;

import com.bridavel.SessionManager;

public class SyncCompletionListener extends SessionManager.ActionCallback {
    public final SyncResultHandler resultHandler;

    public SyncCompletionListener(SyncResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onCancel() {
        super.onCancel();

        if (resultHandler.syncRunnable.callback != null) {
            resultHandler.syncRunnable.handler.post(new PostCompletionRunnable(SyncCompletionListener.this));
        }
    }
}
