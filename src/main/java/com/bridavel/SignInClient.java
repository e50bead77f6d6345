package com.bridavel;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

/**
 * Stand-in for Play services' GoogleSignInClient. The account is the stand-in Google account named
 * by the system property {@code app.signin.email}; with none set, sign-in fails. Nothing is kept
 * signed in, so signing out has nothing to clear.
 */
public class SignInClient {
    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
    }

    public GoogleSignInTask<GoogleSignInAccount> silentSignIn() {
        // Status 4: sign-in required
        return GoogleSignInHelper.accountTask(System.getProperty("app.signin.email"), 4);
    }

    public void signOut() {
    }

    public void revokeAccess() {
    }
}
