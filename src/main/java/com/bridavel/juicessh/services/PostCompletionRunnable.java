/*
 * Posted to the sync handler when the upload's action callback is cancelled, so the sync callback
 * completes on the handler's thread.
 */
package com.bridavel.juicessh.services;

public class PostCompletionRunnable implements Runnable {
    public final SyncCompletionListener completionListener;

    public PostCompletionRunnable(SyncCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void run() {
        completionListener.resultHandler.syncRunnable.callback.onComplete();
    }
}
