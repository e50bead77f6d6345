/*
 * Shows the settings fragment in its container under an action bar whose Up arrow behaves like the
 * Back key.
 */
package com.bridavel.juicessh.activities;

import android.os.Bundle;

import com.bridavel.SettingsFragment;
import com.bridavel.juicessh.R;
import com.bridavel.util.SessionedFragmentActivity;

/**
 * Hosts the settings screen.
 */
public class SettingsActivity extends SessionedFragmentActivity
{

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Skipped on recreation, when the fragment manager has already restored the fragment along
		// with its state.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.settings_container, new SettingsFragment())
					.commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Up is treated as a Back press; returning true tells the framework the navigation was
		// handled.
		onBackPressed();
		return true;
	}

	@Override
	public void onPinCancelled()
	{

	}
}
