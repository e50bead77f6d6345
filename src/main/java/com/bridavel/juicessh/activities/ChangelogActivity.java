/*
 * Shows the bundled changelog in a scrollable text view. Pressing OK opens either the
 * authentication migration screen or MainActivity. The choice depends on the "previous_version"
 * intent extra, which defaults to -1.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.User;
import com.bridavel.util.SessionedActivity;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the changelog to the user
 */
public class ChangelogActivity extends SessionedActivity implements View.OnClickListener
{
	public TextView changelogView;
	public Button   okButton;

	public int previousVersion = -1;

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setContentView(2131492904);
		changelogView = (TextView) findViewById(R.id.changelog_text_view);
		changelogView.setMovementMethod(new ScrollingMovementMethod());

		// Add the OK button listener
		okButton = (Button) findViewById(R.id.changelog_ok);
		okButton.setOnClickListener(this);

		// Extract some details from the intent
		Intent intent = getIntent();
		if (intent != null)
		{
			previousVersion = intent.getIntExtra("previous_version", -1);
		}
	}

	@Override
	public void onPinCancelled()
	{
		// Reads the raw resource line by line and ends each line with a newline.
		InputStream        inputStream = getResources().openRawResource(2131755008);
		Scanner            s           = new Scanner(inputStream);
		String             changelog   = "";

		while (s.hasNextLine()) changelog += s.nextLine() + "\n";
		s.close();
		// finish() does not return early, so setText still runs on the empty text.
		if (changelog.isEmpty()) finish();
		changelogView.setText(changelog);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.changelog_ok)
		{
			// Redirects only when the previous version is known and below 124 (the -1 default
			// fails the > 0 test), the migration message is unseen, and an account other than "New
			// User" is stored. For example, 120 with a stored account leads to the migration
			// screen.
			if (previousVersion > 0 && previousVersion < 124 && !Config.getBoolean(this, "changelog:seen_auth_migration_message") && !User.getAccount(this).equals("New User"))
			{
				Logger.log("ChangelogActivity", "Redirecting to the authentication migration activity");
				startActivity(new Intent(this, AuthenticationMigrationActivity.class));
			}
			else
			{
				startActivity(new Intent(this, MainActivity.class));
			}
		}
	}
}
