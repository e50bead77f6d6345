/*
 * Moves the user to Google sign-in. The button starts the sign-in intent with request code 12277.
 * The result stores the account, logs out the current session and requests a new one. With an
 * active purchase the session opens MainActivity. Otherwise, or on error, the account goes back to
 * "New User" and the screen resets. onStop records that the message was seen.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.bridavel.GoogleSignInHelper;
import com.bridavel.GoogleSignInTask;
import com.bridavel.Logger;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.SignInApiException;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.controllers.ApplicationClass;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.User;
import com.bridavel.util.SessionedActivity;

/**
 * Displays to the user the authentication method migration dialog after the update to version 124
 */
public class AuthenticationMigrationActivity extends SessionedActivity implements View.OnClickListener
{

	public SignInButton   signInButton;
	public TextView       statusView;
	/**
	 * Set true only after the new session has an active purchase. onStop reads it to decide
	 * whether to keep the stored account.
	 */
	public boolean        signingIn = false;

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setContentView(2131492896);

		signInButton = (SignInButton) findViewById(R.id.auth_migration_sign_in_button);
		signInButton.setSize(SignInButton.SIZE_WIDE);
		signInButton.setOnClickListener(this);

		statusView = (TextView) findViewById(R.id.authentication_migration_status_text);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Must match the request code passed in onClick; results for other codes are ignored.
		if (requestCode == 12277)
		{
			// The button stays hidden while the session is requested, and each failure path makes
			// it visible again.
			signInButton.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.VISIBLE);
			GoogleSignInTask<GoogleSignInAccount> task = GoogleSignInHelper.getSignedInAccountFromIntent(data);
			try
			{
				// getResult throws SignInApiException on a failed sign-in, so control jumps to the
				// catch before any account is stored.
				GoogleSignInAccount acc = task.getResult(SignInApiException.class);
				User.setAccount(acc.K(), this);
				// The old session is dropped before ensureSession so that the new session is built
				// for the account just stored.
				SessionManager.logout(this);
				SessionManager.ensureSession(this, new SessionManager.SessionCallback()
				{
					@Override
					public void onError(String errMsg)
					{
						super.onError(errMsg);

						// "New User" is the placeholder for having no account, which both onStop
						// and ChangelogActivity compare against.
						User.setAccount("New User", AuthenticationMigrationActivity.this);
						Toast.makeText(AuthenticationMigrationActivity.this, PurchaseVerifier.decodeShortConstant(), Toast.LENGTH_LONG).show();
						AuthenticationMigrationActivity.getSignInButton(AuthenticationMigrationActivity.this).setVisibility(View.VISIBLE);
						AuthenticationMigrationActivity.getStatusView(AuthenticationMigrationActivity.this).setVisibility(View.INVISIBLE);
						((ApplicationClass)getApplication()).getSignInClient().signOut();
					}

					@Override
					public void onSuccess(User user)
					{
						super.onSuccess(user);
						// A session without an active purchase is sent down the error path, which
						// reuses its reset and sign-out.
						if (!PurchaseVerifier.hasActivePurchase(user))
						{
							onError(PurchaseVerifier.decodeShortConstant());
							return;
						}
						// Set before starting MainActivity, so that the onStop that follows keeps
						// the new account.
						AuthenticationMigrationActivity.setSigningIn(AuthenticationMigrationActivity.this, true);
						Intent intent = new Intent(AuthenticationMigrationActivity.this, MainActivity.class);
						startActivity(intent);
					}
				});
			}
			catch (SignInApiException gae)
			{
				Logger.log("AuthenticationMigrationActivity", "Google SignIn Failed: " + gae.getMessage());
				Toast.makeText(this, "There was an signing in with Google, please try again later", Toast.LENGTH_SHORT).show();
				signInButton.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public void onPinCancelled()
	{

	}


	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.auth_migration_sign_in_button)
		{
			startActivityForResult(((ApplicationClass)getApplication()).getSignInClient().getSignInIntent(), 12277);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Written on every stop, so ChangelogActivity never redirects here again, even if the user
		// left without signing in.
		Config.setValue("changelog:seen_auth_migration_message", "true", this);
		// Drop the account again unless the sign-in went through
		if (!User.getAccount(this).equals("New User") && !signingIn)
		{
			User.setAccount("New User", this);
		}
	}


	/**
	 * These static accessors let the anonymous callback reach the fields. setSigningIn returns the
	 * value it stored.
	 */
	public static boolean setSigningIn(AuthenticationMigrationActivity instance, boolean signingIn) { instance.signingIn = signingIn; return signingIn; }

	public static SignInButton getSignInButton(AuthenticationMigrationActivity instance) { return instance.signInButton; }
	public static TextView getStatusView(AuthenticationMigrationActivity instance) { return instance.statusView; }
}
