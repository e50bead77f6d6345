/*
 * Runs on the UI thread after a new user encryption password is stored, and completes the original
 * sync callback.
 */
package com.bridavel.juicessh.services;

public class PasswordSetRunnable implements Runnable {
    public final PasswordPromptHandler passwordPromptHandler;

    public PasswordSetRunnable(PasswordPromptHandler passwordPromptHandler) {
        this.passwordPromptHandler = passwordPromptHandler;
    }

    @Override
    public void run() {
        passwordPromptHandler.userPasswordClickListener.callback.onComplete();
    }
}
