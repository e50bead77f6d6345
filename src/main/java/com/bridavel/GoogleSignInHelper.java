package com.bridavel;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

/**
 * Stand-in for Play services' GoogleSignIn.getSignedInAccountFromIntent: reads the result of the
 * stand-in sign-in screen (SignInHubActivity).
 */
public final class GoogleSignInHelper {
    public static GoogleSignInTask<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Status 12501: sign-in cancelled (no data or no account in it)
        return accountTask(data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_EMAIL), 12501);
    }

    /**
     * A finished task holding the account for the given e-mail, or failed with the given status
     * when there is none.
     */
    static GoogleSignInTask<GoogleSignInAccount> accountTask(String email, int failureStatus) {
        if (email == null || email.isEmpty()) {
            return new GoogleSignInTask<>(null, new SignInApiException(failureStatus, "no Google account signed in"));
        }
        return new GoogleSignInTask<>(new GoogleSignInAccount(email), null);
    }
}
