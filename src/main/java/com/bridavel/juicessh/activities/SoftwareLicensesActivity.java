/*
 * Reads a raw text resource in one pass and shows it in a text view; the action bar's Up arrow
 * acts as Back.
 */
package com.bridavel.juicessh.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.util.SessionedActivity;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the licences of the libraries the app uses (raw text resource).
 */
public class SoftwareLicensesActivity extends SessionedActivity
{
	public TextView licensesView;

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_software_licenses);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		licensesView = (TextView) findViewById(R.id.licenses_text);

		InputStream inputStream = getResources().openRawResource(R.raw.software_licenses);
		// The \A delimiter matches only at the start of input, so one call to next() returns the
		// whole stream as a single token.
		Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
		// An empty resource has no token, and next() would then throw NoSuchElementException;
		// hasNext guards against that.
		licensesView.setText(s.hasNext() ? s.next() : "");
		// Closing the Scanner also closes the resource stream it wraps.
		s.close();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		onBackPressed();
		return true;
	}

	@Override
	public void onPinCancelled()
	{

	}
}
