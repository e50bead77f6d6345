/*
 * Lets a user sign in again with Google and rebuild the app session. A click on the sign-in button
 * launches the application's sign-in intent with request code 10368, and onActivityResult matches
 * that code, reads the account from the returned intent and asks SessionManager for a session. On
 * success the activity marks itself authenticated and opens MainActivity; a session error or a
 * sign-in failure brings the button back. onStop resets the stored account to "New User" whenever
 * the flag was never set, so leaving without a session drops the account.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.bridavel.SignInApiException;
import com.bridavel.Logger;
import com.bridavel.GoogleSignInHelper;
import com.bridavel.GoogleSignInTask;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.controllers.ApplicationClass;
import com.bridavel.juicessh.models.User;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.util.SessionedActivity;

public class ReauthenticateActivity extends SessionedActivity implements  View.OnClickListener {

    /**
     * Set once a session is built, so that onStop keeps the account.
     */
    public Boolean authenticated = false;
    public SignInButton signInButton;
    public TextView statusView;

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reauthenticate);
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(this);
        statusView = (TextView) findViewById(R.id.status);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //Returned from the Google Sign In
        if (requestCode == 10368) {
            // The button is hidden while the session is built so a second sign-in cannot be
            // launched; every failure path below shows it again.
            signInButton.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            GoogleSignInTask<GoogleSignInAccount> signInTask = GoogleSignInHelper.getSignedInAccountFromIntent(intent);
            try {
                // getResult throws SignInApiException when sign-in did not succeed, which jumps to
                // the catch below without asking for a session.
                final GoogleSignInAccount acct = signInTask.getResult(SignInApiException.class);

                SessionManager.SessionCallback sessionCallback = new SessionManager.SessionCallback() {
                    @Override
                    public void onError(String message) {
                        super.onError(message);
                        // A session error resets the account to "New User", the same value onStop
                        // writes, then revokes the Google access through the application's sign-in
                        // client.
                        User.setAccount("New User", ReauthenticateActivity.this);
                        Toast.makeText(ReauthenticateActivity.this, PurchaseVerifier.decodeShortConstant(), Toast.LENGTH_LONG).show();
                        signInButton.setVisibility(View.VISIBLE);
                        statusView.setVisibility(View.GONE);

                        //Revoke the access token
                        ((ApplicationClass)getApplication()).getSignInClient().revokeAccess();
                    }

                    @Override
                    public void onSuccess(User user) {
                        super.onSuccess(user);
                        // This is set before MainActivity starts, so the onStop that follows keeps
                        // the account instead of resetting it.
                        authenticated = true;
                        Intent mainActivity = new Intent(ReauthenticateActivity.this, MainActivity.class);
                        startActivity(mainActivity);
                    }
                };
                // The callback answers later; until then the status view stays shown and the
                // button hidden.
                SessionManager.ensureSession(this, sessionCallback);
            } catch (SignInApiException e) {
                Logger.error("ReauthenticateActivity", "Google SignIn Failed: " + e.getMessage());
                Toast.makeText(this, "There was an signing in with Google, please try again later", Toast.LENGTH_SHORT).show();
                signInButton.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPinCancelled() {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sign_in_button:
                startActivityForResult(((ApplicationClass)getApplication()).getSignInClient().getSignInIntent(), 10368);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag stays false after a failed sign-in, a session error, or leaving before the
        // session answers, and each of these resets the account.
        if(!authenticated) {
            User.setAccount("New User", this);
        }
    }
}
