package com.bridavel.juicessh.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bridavel.BookClubFragment;
import com.bridavel.DontShowAgainDialog;
import com.bridavel.juicessh.R;
import com.bridavel.util.SessionedFragmentActivity;

/**
 * Hosts the book club screen and asks for confirmation before leaving it.
 */
public class BookclubActivity extends SessionedFragmentActivity
{

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setContentView(2131492930);

		// The fragment is added only on first creation. After recreation the fragment manager
		// restores it, and adding it again would stack a duplicate.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.billing_container, new BookClubFragment())
					.commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(2131558408, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.confirm)
		{
			final DontShowAgainDialog dialog = createConfirmDialog(this);

			dialog.setPositiveButton(2131821339, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					// Confirming leaves for the home screen.
					Intent intent = new Intent(BookclubActivity.this, MainActivity.class);
					startActivity(intent);
				}
			});
			dialog.setCheckBoxText(2131821307);
			// With "don't show again" ticked earlier the dialog no longer shows, so confirming
			// leaves straight away. Showing a dialog from a finishing activity would fail to attach
			// a window, so it is skipped.
			if (!dialog.shouldShowMessage()) startActivity(new Intent(this, MainActivity.class));
			else if (!isFinishing()) dialog.show();
		}
		// Also reached for the confirm item, after the dialog is shown.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart()
	{
		super.onStart();

	}

	@Override
	public void onPinCancelled()
	{

	}

	@Override
	public void onStop()
	{
		super.onStop();

	}


	public static DontShowAgainDialog createConfirmDialog(final Context context)
	{
		return new DontShowAgainDialog(context,
				context.getString(2131821424),
				context.getString(2131821425)
		);
	}
}
