package com.bridavel.juicessh.activities;

import android.os.Bundle;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.fragments.ManageCloudSyncFragment;
import com.bridavel.util.SessionedFragmentActivity;

/**
 * Hosts the cloud sync settings screen.
 */
public class ManageCloudSyncActivity extends SessionedFragmentActivity
{

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_manage_cloudsync);

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.cloudsync_container, new ManageCloudSyncFragment())
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onPinCancelled()
	{

	}
}
