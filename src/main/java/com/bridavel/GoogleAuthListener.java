/*
 * Handles the result of a silent Google sign-in. On success it takes an id from the account and
 * asks the API for a session at /googleauth/ plus that id. GoogleAuthCallback then stores the user
 * and reports to the callback. On a sign-in exception it logs the error and reports it to the
 * callback when one is present. For status 4 it may also open ReauthenticateActivity.
 */
package com.bridavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.bridavel.juicessh.activities.AuthenticationMigrationActivity;
import com.bridavel.juicessh.activities.ChangelogActivity;
import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.activities.ReauthenticateActivity;

public final class GoogleAuthListener implements OnCompleteListener<GoogleSignInAccount> {

    public final Context context;
    /**
     * Holds the old API session id, or null. When set, it is sent as the session cookie on the
     * /googleauth request.
     */
    public final String sessionId;
    /**
     * May be null for background refreshes, so every use here and in GoogleAuthCallback checks it
     * first.
     */
    public final SessionManager.SessionCallback callback;


    public GoogleAuthListener(Context context, String sessionId, SessionManager.SessionCallback callback) {
        this.context = context;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    @Override
    public void onComplete(@NonNull GoogleSignInTask<GoogleSignInAccount> googleSignInTask) {
        try {
            // getResult throws SignInApiException when sign-in did not complete; the catch below
            // handles that.
            GoogleSignInAccount account = googleSignInTask.getResult(SignInApiException.class);

            String googleId = account.b0();

            ApiRequest http = new ApiRequest();
            http.setUserAgent(SessionManager.buildUserAgent(context));
            http.setTimeout(30000);

            if(this.sessionId != null)
                http.addHeader("Cookie", "session="+this.sessionId);

            //request new session from API and load result into current user object
            http.get(SessionManager.apiUrl() + "/googleauth/" + googleId, new GoogleAuthCallback(this, googleId));
        } catch(SignInApiException e) {
            Logger.error("API", "Failed to obtain OAUTH2 token: " + e.getMessage());
            Logger.error("API", "Exception OAUTH2 code: " + e.getStatusCode());

            // status code 4: interactive sign-in required
            if(e.getStatusCode() == 4) {
                Logger.error("API", "Interactive Google SignIn Required");

                if(this.callback != null)
                    this.callback.onError("Reauthentication with Google required");

                // ReauthenticateActivity is started only from an Activity context that is not
                // MainActivity, ChangelogActivity or AuthenticationMigrationActivity. Other
                // contexts get only the callback error.
                if(!(context instanceof MainActivity) && !(context instanceof ChangelogActivity) && !(context instanceof AuthenticationMigrationActivity) && context instanceof Activity) {
                    Intent intent = new Intent((Activity) context, ReauthenticateActivity.class);
                    ((Activity) context).startActivity(intent);
                }
            }

            e.printStackTrace();

            // Every other failure calls the callback once; status 4 has called it above.
            if(e.getStatusCode() != 4 && this.callback != null)
                this.callback.onError(e.getMessage());
        }
    }

}
