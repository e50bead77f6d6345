/*
 * Handles the change-encryption-password dialog opened from the user prompt's neutral button. An
 * entered password makes SessionManager delete the user, and identities and Ec2Profile records are
 * re-encrypted. The password is then stored, the callback is completed on the UI thread, and a new
 * sync starts.
 */
package com.bridavel.juicessh.services;

import com.bridavel.SessionManager;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.util.PasswordPrompt;

public class PasswordPromptHandler implements PasswordPrompt.PasswordPromptListener {
    public final UserPasswordClickListener userPasswordClickListener;

    public PasswordPromptHandler(UserPasswordClickListener userPasswordClickListener) {
        this.userPasswordClickListener = userPasswordClickListener;
    }

    @Override
    public void onPasswordEntered(String password, boolean quickAuth) {
        SessionManager.deleteUser(userPasswordClickListener.activity, userPasswordClickListener.user);

        Identity.reencryptAll(password, userPasswordClickListener.activity);
        Ec2Profile.reencryptAll(password, userPasswordClickListener.activity);
        User.storePassword(password, false, userPasswordClickListener.activity);
        userPasswordClickListener.activity.runOnUiThread(new PasswordSetRunnable(PasswordPromptHandler.this));
        // The new sync receives the callback that was just completed, so onComplete can run again
        // when that sync ends.
        CloudSync.startSyncWithCallback(userPasswordClickListener.activity, userPasswordClickListener.callback);
    }

    @Override
    public void onCancel() {
        userPasswordClickListener.activity.runOnUiThread(new PasswordCancelRunnable(PasswordPromptHandler.this));
    }
}
