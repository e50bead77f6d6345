package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Play services' sign-in screen (play-services-auth SignInHubActivity), the target of
 * SignInClient.getSignInIntent(). It shows nothing: it finishes at once, returning the e-mail of
 * the stand-in Google account, taken from the system property {@code app.signin.email}, with
 * RESULT_OK; with no such property, sign-in is cancelled (RESULT_CANCELED, no data).
 */
public class SignInHubActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty("app.signin.email");
        if (email == null || email.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email));
        }
        finish();
    }
}
