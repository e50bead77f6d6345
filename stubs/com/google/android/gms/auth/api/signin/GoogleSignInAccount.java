package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' GoogleSignInAccount (play-services-auth), keeping the minified names
 * the code calls: {@code K()} = getEmail, {@code b0()} = getIdToken. The id token is the plain text
 * "stub-token:" + e-mail, which the stand-in API server maps back to the e-mail.
 */
public class GoogleSignInAccount {
    public static final String TOKEN_PREFIX = "stub-token:";

    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String K() {
        return email;
    }

    public String b0() {
        return TOKEN_PREFIX + email;
    }
}
