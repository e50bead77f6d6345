package com.bridavel.juicessh.activities;

import android.os.Bundle;

import com.bridavel.PluginsFragment;
import com.bridavel.juicessh.R;
import com.bridavel.util.SessionedFragmentActivity;

/**
 * Hosts the plug-in list.
 */
public class PluginsActivity extends SessionedFragmentActivity
{

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_plugins);

		// Added only on first creation; after recreation the fragment manager restores it.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.plugins_container, new PluginsFragment())
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onPinCancelled()
	{

	}
}
