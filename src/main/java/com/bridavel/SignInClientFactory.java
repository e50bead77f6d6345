/*
 * Builds a SignInClient for the given context, whose silent sign-in reads its account from a
 * system property.
 */
package com.bridavel;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Stand-in for Play services' GoogleSignIn.getClient.
 */
public final class SignInClientFactory {
    /**
     * Each call returns a new client; since SignInClient keeps no signed-in state, separate
     * instances behave alike.
     */
    public static SignInClient getClient(Context context, GoogleSignInOptions options) {
        return new SignInClient(context);
    }
}
