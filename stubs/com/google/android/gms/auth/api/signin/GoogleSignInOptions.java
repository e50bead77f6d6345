package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' GoogleSignInOptions (play-services-auth), keeping the minified names
 * the code calls: {@code e0} = DEFAULT_SIGN_IN; Builder {@code b()} = requestEmail,
 * {@code d(String)} = requestIdToken, {@code e()} = requestProfile. The stand-in account always
 * carries its e-mail and token, so the options hold nothing.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions e0 = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder b() {
            return this;
        }

        public Builder d(String serverClientId) {
            return this;
        }

        public Builder e() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
