package com.bridavel.juicessh.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.util.SessionedFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Allows the user to configure the widget
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConfigureWidgetActivity extends SessionedFragmentActivity
{

	/**
	 * 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so a value of 0 means no widget was
	 * supplied.
	 */
	public int appWidgetId = 0;

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		// Get ID
        Bundle extras = getIntent().getExtras();

        // Set content view
        setContentView(2131493061);

        // Display the up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Figure out which widget we're modifying
        if (extras != null)
        {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id there is nothing to configure
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
            // finish() does not return, so the result and fragment below are still set up.
            finish();
        }

        // Set return code
        Intent resultValue = new Intent();
        // RESULT_OK is set up front so the host keeps the widget however the user leaves this
        // screen.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        // Load the new preferences fragment
		getSupportFragmentManager().beginTransaction().replace(
				R.id.configure_widget_holder, new WidgetConfigFragment(this, appWidgetId)).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(2131558423, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Preferences are written as they change, so saving only needs to close the screen.
		if (item.getItemId() == R.id.widget_save) finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart()
	{
		super.onStart();

	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Notify that the widget should refresh its data if the user
		// has changed the widget
		if (appWidgetId != 0)
		{
			// Refreshes the connections list so a changed group or frequency shows in the widget.
			AppWidgetManager.getInstance(this)
				.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lst_connection);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Up behaves exactly like back.
		onBackPressed();
		return true;
	}

	@Override
	public void onPinCancelled()
	{

	}

	/**
	 * Preferences of a single widget instance
	 */
    @SuppressLint("ValidFragment")
	public static class WidgetConfigFragment
            extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener
    {

        public Context       context;
        public int           widgetId;
        public ListPreference groupPreference;
        public ListPreference frequencyPreference;

        public WidgetConfigFragment(Context context, int widgetId)
        {
            super();
            this.context = context;
            this.widgetId = widgetId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            try
            {
                // Set unique preferences for this widget
                getPreferenceManager().setSharedPreferencesName(context.getPackageName() + "_widget-" + widgetId);
            }
            catch (NullPointerException e)
            {
                // When the name cannot be set, the fragment stops here with no preferences loaded.
                return;
            }

            // Load our preferences

            addPreferencesFromResource(2132017159);
            PreferenceManager.setDefaultValues(context, 2132017159, true);

            // Collect preference instances
            groupPreference = (ListPreference) findPreference("widget:group");
            frequencyPreference = (ListPreference) findPreference("widget:update_frequency");

            // Populate the group preference screen with a list of groups
            populateGroups();

            // Update the summaries
            updateSummaries();
        }

        @Override
        public void onPause()
        {
            super.onPause();
            // Paired with the registration in onResume, so the listener is active only while the
            // fragment is resumed.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key)
        {
            updateSummaries();
        }

        /**
         * Fetches the list of connection groups and populates the lists preference
         */
        public final void populateGroups() {

            // Holder for the preference values
            List<CharSequence> groupNames = new ArrayList<>();
            List<CharSequence> groupValues = new ArrayList<>();

            List<ConnectionGroup> groups = new ArrayList<>();
            for(ConnectionGroup group : DB.createDao(ConnectionGroup.class, context))
            {
                groups.add(group);
            }
            // Real groups follow ConnectionGroup's natural order; the virtual groups always come
            // first.
            Collections.sort(groups);

            // Setup the preference list for the virtual groups
            groupNames.add(context.getString(2131820841));
            // Virtual groups are listed in the order -1, -3, -2. These stored values must stay
            // stable, or saved widget selections would point elsewhere.
            groupValues.add("-1");
            groupNames.add(context.getString(2131821393));
            groupValues.add("-3");
            groupNames.add(context.getString(2131820592));
            groupValues.add("-2");

            // Iterate over all groups and add preference values
            for (ConnectionGroup group : groups)
            {
                groupNames.add(group.name);
                groupValues.add(group.id.toString());
            }

            // Apply these values to the preference entries
            groupPreference.setEntries(groupNames.toArray(new String[groupNames.size()]));
            // Entries and values are parallel lists; the name at index i pairs with the value at
            // index i.
            groupPreference.setEntryValues(groupValues.toArray(new String[groupValues.size()]));
        }

        /**
         * Update the summaries of the lists preferences which are displayed to the user.
         */
        public final void updateSummaries()
        {
            // Group preference summary
            groupPreference.setSummary(null);
            // Shows the display name of the selected group, or null when the stored value matches
            // no entry.
            groupPreference.setSummary(String.format(getString(2131820708),
                    groupPreference.getEntry()));

            // Frequency preference summary
            frequencyPreference.setSummary(null);
            frequencyPreference.setSummary(String.format(
                    getString(2131821579), frequencyPreference.getEntry()));
        }

    }
}
