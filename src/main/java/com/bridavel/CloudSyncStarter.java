/*
 * Runs once ensureSession has settled the account. On success it GETs /cloudsync with the user's
 * session cookie, and CloudSyncCallback delivers the result to the SyncCallback. On a session
 * error it calls that callback's onError and drops the message text.
 */
package com.bridavel;

import android.content.Context;

import com.bridavel.juicessh.models.User;

public final class CloudSyncStarter extends SessionManager.SessionCallback {

    public final Context context;
    public final SessionManager.SyncCallback callback;

    public CloudSyncStarter(Context context, SessionManager.SyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onError(String error) {
        super.onError(error);
        callback.onError();
    }

    @Override
    public void onSuccess(User user) {
        super.onSuccess(user);

        ApiRequest request = new ApiRequest();
        request.setUserAgent(SessionManager.buildUserAgent(context));
        request.addHeader("Cookie", "session=" + user.sessionIdentifier);

        request.getWithContext(context, SessionManager.apiUrl() + "/cloudsync", null, new CloudSyncCallback(this));
    }

}
