/*
 * Neutral-button action of a team password prompt. Instead of entering the team password, the user
 * is asked to confirm leaving the team. The dialog's positive button passes this listener to
 * TeamPasswordConfirmListener, which reads its activity, team, user and callback, and the negative
 * button only closes the dialog.
 */
package com.bridavel.juicessh.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;

import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.User;

public final class TeamPasswordClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Team team;
    public final User user;
    public final CloudSync.CompletionCallback callback;

    public TeamPasswordClickListener(Activity activity, Team team, User user, CloudSync.CompletionCallback callback) {
        this.activity = activity;
        this.team = team;
        this.user = user;
        this.callback = callback;
    }

    /**
     * Lint's StringFormatInvalid check is turned off for the String.format of
     * title_disable_cloudsync with the team name below.
     */
    @SuppressLint({"StringFormatInvalid"})
    @Override
    public void onClick(DialogInterface dialog, int which) {
        CompatAlertDialogBuilder builder = new CompatAlertDialogBuilder(activity);
        builder.setPositiveButton(activity.getString(R.string.lbl_disable), new TeamPasswordConfirmListener(TeamPasswordClickListener.this));
        builder.setNegativeButton(activity.getString(R.string.lbl_cancel), null);
        builder.applyMessageText(String.format(activity.getString(R.string.title_disable_cloudsync), team.name));
        builder.applyTitleText(activity.getString(R.string.lbl_cloudsync_disable_sync_with_team));

        // Nothing is shown while the activity is finishing, and then the callback is not completed
        // from here.
        if (!activity.isFinishing()) {
            builder.show();
        }
    }
}
