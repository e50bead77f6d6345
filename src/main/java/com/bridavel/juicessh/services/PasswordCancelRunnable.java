/*
 * Runs on the UI thread when the change-password prompt is cancelled, and completes the callback
 * held by the UserPasswordClickListener that opened it.
 */
package com.bridavel.juicessh.services;

public class PasswordCancelRunnable implements Runnable {
    public final PasswordPromptHandler passwordPromptHandler;

    public PasswordCancelRunnable(PasswordPromptHandler passwordPromptHandler) {
        this.passwordPromptHandler = passwordPromptHandler;
    }

    @Override
    public void run() {
        passwordPromptHandler.userPasswordClickListener.callback.onComplete();
    }
}
