/*
 * Runs on the UI thread after the user confirms leaving a team, and completes the callback held by
 * the TeamPasswordClickListener that opened the dialog.
 */
package com.bridavel.juicessh.services;

public class TeamPasswordConfirmRunnable implements Runnable {
    public final TeamPasswordConfirmListener teamPasswordConfirmListener;

    public TeamPasswordConfirmRunnable(TeamPasswordConfirmListener teamPasswordConfirmListener) {
        this.teamPasswordConfirmListener = teamPasswordConfirmListener;
    }

    @Override
    public void run() {
        teamPasswordConfirmListener.teamPasswordClickListener.callback.onComplete();
    }
}
