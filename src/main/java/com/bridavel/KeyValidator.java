/*
 * Derives a public key line from a private key on a new thread named KeyValidator, then hands the
 * outcome to a SnippetListener on the activity's UI thread. getPublicKey and validate both go
 * through run and differ only in whether the key type is checked; an SshException or a rejected
 * type ends in onFailure, never in onSuccess with null.
 */
package com.bridavel;

import android.app.Activity;

import com.bridavel.libssh.adapter.SSHAuthenticator;

/**
 * Derives the public key line of a private key (with its passphrase) off the UI thread and reports
 * back on the UI thread. validate also requires a key type the app knows.
 */
public class KeyValidator {

    public static class SnippetListener {
        public void onSuccess(String publicKeyLine) {
        }

        public void onFailure() {
        }
    }

    public static void getPublicKey(Activity activity, String key, String passphrase, SnippetListener listener) {
        run(activity, key, passphrase, false, listener);
    }

    public static void validate(Activity activity, String key, String passphrase, SnippetListener listener) {
        run(activity, key, passphrase, true, listener);
    }

    private static void run(final Activity activity, final String key, final String passphrase, final boolean checkType, final SnippetListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String publicKey = null;
                try {
                    publicKey = SSHAuthenticator.exportPublicKey(key, passphrase);
                    // With checkType set, a line that starts with a space (an empty type name) or
                    // with ssh-unknown is rejected by nulling it, which sends the caller to
                    // onFailure.
                    if (checkType && (publicKey.startsWith(" ") || publicKey.startsWith("ssh-unknown "))) {
                        publicKey = null;
                    }
                } catch (SshException e) {
                    Logger.warn("KeyValidator", "Could not derive public key: " + e.getMessage());
                }
                // A final copy is needed for the UI-thread Runnable; null here, from an exception
                // or a rejected type, means failure.
                final String result = publicKey;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onSuccess(result);
                        } else {
                            listener.onFailure();
                        }
                    }
                });
            }
        }, "KeyValidator").start();
    }
}
