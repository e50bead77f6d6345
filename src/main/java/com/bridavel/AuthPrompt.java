/*
 * Shows identity or password prompts on the UI thread and settles the chain with the answer. A
 * selected identity or entered secret leads to continueBuild; cancelling or declining leads to
 * cancel. A password or passphrase is encrypted with the user's password and stored on the
 * identity before the build continues.
 */
package com.bridavel;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.User;
import com.bridavel.util.IdentityPrompt;
import com.bridavel.util.PasswordPrompt;

/**
 * Asks the user for a missing identity, password or key passphrase, then continues building
 * the chain with the answer (or cancels it).
 */
public class AuthPrompt {

	public static void promptIdentity(final FragmentActivity activity, Connection endpoint, final ConnectionProvider provider, final ChainBuilder chain) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity cannot show the dialog, so the chain is cancelled rather
				// than left waiting for an answer.
				if (activity.isFinishing()) {
					chain.cancel();
					return;
				}
				new IdentityPrompt(provider.getConnection(), activity, new IdentityPrompt.IdentityPromptListener() {
					@Override
					public void onIdentitySelected(Identity identity) {
						chain.continueBuild(identity);
					}

					@Override
					public void onNewIdentity() {
						// Asking for a new identity ends this build; the chain is cancelled rather
						// than left waiting.
						chain.cancel();
					}

					@Override
					public void onCancel() {
						chain.cancel();
					}
				}).show();
			}
		});
	}

	public static void promptPassword(FragmentActivity activity, Identity identity, ChainBuilder chain) {
		prompt(activity, identity, chain, false);
	}

	public static void promptPassphrase(FragmentActivity activity, Identity identity, ChainBuilder chain) {
		prompt(activity, identity, chain, true);
	}

	/**
	 * The answer is stored encrypted on the identity (saved only when "remember" is ticked) and
	 * the failed member is built again with it.
	 */
	public static void prompt(final FragmentActivity activity, final Identity identity, final ChainBuilder chain, final boolean passphrase) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new PasswordPrompt(activity, new PasswordPrompt.PasswordPromptListener() {
					@Override
					public void onPasswordEntered(String password, boolean remember) {
						try {
							String encrypted = Crypto.encrypt(password, User.getPassword(activity));
							// The same Identity object is passed back to continueBuild, so the
							// rebuilt member sees the new value even when it is not saved.
							if (passphrase)
								identity.privatekeyPassword = encrypted;
							else
								identity.password = encrypted;
							// Without "remember", the answer lives only in memory on this Identity
							// for this build.
							if (remember)
								identity.update();
						} catch (Exception e) {
							// A failure to encrypt or save is only logged; the build still
							// continues, with the field left unchanged if encryption failed.
							Logger.warn("AuthPrompt", "Could not store the answer: " + e.getMessage());
						}
						chain.continueBuild(identity);
					}

					@Override
					public void onCancel() {
						chain.cancel();
					}
				}).show();
			}
		});
	}
}
