/*
 * Neutral-button action of the user password prompt. It opens a second prompt for a new encryption
 * password, and the PasswordPromptHandler that handles it reads this listener's activity, user and
 * callback.
 */
package com.bridavel.juicessh.services;

import android.app.Activity;
import android.content.DialogInterface;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.User;
import com.bridavel.util.PasswordPrompt;

public final class UserPasswordClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final User user;
    public final CloudSync.CompletionCallback callback;

    public UserPasswordClickListener(Activity activity, User user, CloudSync.CompletionCallback callback) {
        this.activity = activity;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PasswordPrompt prompt = new PasswordPrompt(activity, new PasswordPromptHandler(UserPasswordClickListener.this));
        prompt.applyMessageText(activity.getString(R.string.message_cloudsync_dialog_user_password_change));
        prompt.applyTitleText(activity.getString(R.string.lbl_update_encryption_password));

        // Nothing is shown while the activity is finishing, and then the callback is not completed
        // from here.
        if (!activity.isFinishing())
            prompt.show();
    }
}
