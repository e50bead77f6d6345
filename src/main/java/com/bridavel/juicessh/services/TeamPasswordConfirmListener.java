/*
 * Confirms leaving a team whose password failed. The user leaves the team, the callback is
 * completed on the UI thread, and a new sync starts with that same callback.
 */
package com.bridavel.juicessh.services;

import android.content.DialogInterface;

public class TeamPasswordConfirmListener implements DialogInterface.OnClickListener {
    public final TeamPasswordClickListener teamPasswordClickListener;

    public TeamPasswordConfirmListener(TeamPasswordClickListener teamPasswordClickListener) {
        this.teamPasswordClickListener = teamPasswordClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        teamPasswordClickListener.team.leaveTeam(teamPasswordClickListener.user, teamPasswordClickListener.activity);
        teamPasswordClickListener.activity.runOnUiThread(new TeamPasswordConfirmRunnable(TeamPasswordConfirmListener.this));
        CloudSync.startSyncWithCallback(teamPasswordClickListener.activity, teamPasswordClickListener.callback);
    }
}
