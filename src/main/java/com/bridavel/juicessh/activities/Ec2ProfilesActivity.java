/*
 * Shows the stored EC2 profiles in a list and routes taps and context-menu choices to Ec2Link
 * syncs, the ManageEc2ProfileActivity editor or a DAO delete. setupContent builds the views, an
 * ArrayAdapter that renders each profile's sync state, and a progress receiver bound to the list.
 * onPinCancelled registers that receiver for the "com.bridavel.juicessh.ec2sync.progress"
 * broadcast and fills the adapter through reloadProfiles, and onPause unregisters it. Each reload
 * empties the adapter and refills it from Ec2Profile.getAll.
 */
package com.bridavel.juicessh.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bridavel.Ec2SyncProgressReceiver;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.juicessh.services.Ec2Link;
import com.bridavel.juicessh.views.FontAwesomeTextView;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;

/**
 * Lists all user-configured ec2 profiles and provides controls to add, remove
 * and edit details.
 *
 */
public class Ec2ProfilesActivity extends SessionedActivity {

    /**
     * Assigned in setupContent; reloadProfiles and the context-menu handler read its adapter, so
     * neither works before setupContent has run.
     */
    public ListView listView;
    public Ec2SyncProgressReceiver syncProgressReceiver;

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ec2profiles);

        listView = (ListView) findViewById(R.id.listview);
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.emptyview);
        TextView emptyTitle = (TextView) findViewById(R.id.emptytitle);
        TextView emptyText = (TextView) findViewById(R.id.emptytext);

        listView.setDividerHeight(0);

        // A long press opens the menu built in onCreateContextMenu, while a plain tap starts a
        // sync for that profile straight away.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                Ec2Profile profile = (Ec2Profile) ((ListView) list).getAdapter().getItem(position);
                Ec2Link.runForProfile(Ec2ProfilesActivity.this, profile);
            }
        });

        emptyTitle.setText(getString(R.string.no_items));
        emptyText.setText(getString(R.string.no_ec2_text));
        // While the adapter holds no profiles, the list shows this view with the no-items texts
        // instead.
        listView.setEmptyView(emptyView);

        // the add button opens an empty editor
        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openEditorFor(null);
            }
        });

        // create the adapter
        ArrayAdapter<Ec2Profile> adapter = new ArrayAdapter<Ec2Profile>(this, R.layout.ec2profile_listitem) {

            @SuppressLint("StringFormatMatches")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so a view is only inflated when there is none to reuse, and
                // every field below is rewritten so no text from an earlier profile stays.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.ec2profile_listitem, parent, false);
                }

                TextView nameView = (TextView) convertView.findViewById(R.id.ec2profile_name);
                TextView detailsView = (TextView) convertView.findViewById(R.id.ec2profile_details);
                FontAwesomeTextView iconView = (FontAwesomeTextView) convertView.findViewById(R.id.faicon);
                iconView.setText(R.string.fa_cloud);

                Ec2Profile profile = getItem(position);

                if (profile.name != null) {
                    nameView.setText(profile.name);
                } else {
                    nameView.setText(R.string.default_ec2name);
                }

                if (profile.isEnabled) {
                    // lastSyncTime is multiplied into the milliseconds DateUtils expects, e.g.
                    // 1500 becomes 1500000, and the long literal keeps the product in long
                    // arithmetic. A stored 0 stays 0, fails the check below and gives the
                    // not-synced text.
                    long time = profile.lastSyncTime * 1000l;
                    if (time > 1l) {
                        String timeDate = DateUtils.formatDateTime(Ec2ProfilesActivity.this, time, DateUtils.FORMAT_SHOW_DATE);
                        String timeTime = DateUtils.formatDateTime(Ec2ProfilesActivity.this, time, DateUtils.FORMAT_SHOW_TIME);

                        // Any count other than 1, including 0, uses the x_items format, and
                        // exactly 1 uses a separate format resource. Both receive the count, the
                        // date and the time in that order.
                        if (profile.lastSyncItemCount != 1) {
                            detailsView.setText(String.format(getString(R.string.x_items_last_sync_at_x_y), profile.lastSyncItemCount, timeDate, timeTime));
                        } else {
                            detailsView.setText(String.format(getString(2131821200), profile.lastSyncItemCount, timeDate, timeTime));
                        }

                    } else {
                        detailsView.setText(R.string.ec2_not_synced_yet);
                    }

                } else {
                    // Disabled profiles show the disabled string, followed by ": " and the reason
                    // when one is stored.
                    String text = getString(R.string.disabled);

                    if (profile.disabledReason != null) {
                        text += ": " + profile.disabledReason;
                    }
                    detailsView.setText(text);
                }

                return convertView;
            }
        };

        listView.setAdapter(adapter);

        syncProgressReceiver = new Ec2SyncProgressReceiver(listView);
    }

    /**
     * Registers the progress receiver before the adapter is filled from the database; onPause
     * undoes the registration.
     */
    @Override
    public void onPinCancelled() {
        // reload the profiles
        LocalBroadcastManager.getInstance(this).registerReceiver(syncProgressReceiver, new IntentFilter("com.bridavel.juicessh.ec2sync.progress"));
        reloadProfiles();

    }

    /**
     * Only the database is changed here, so the caller must reload the list afterwards, as
     * onContextItemSelected does.
     */
    public final void deleteProfile(Ec2Profile p) {
        try {
            // After a delete, Ec2Link.cleanStaleRecords removes the profile's mappings and
            // connections; if the delete throws, it is skipped and only a toast is shown.
            DB.createDao(Ec2Profile.class, this).delete(p);

            Ec2Link.cleanStaleRecords(this);

        } catch (SQLException ex) {
            Toast.makeText(this, R.string.failed_deleting_ec2profile, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With a null profile, p.id throws and the catch drops it, so the intent carries no
     * "ec2profile_id" extra; this is how the add button asks for a new profile.
     */
    public final void openEditorFor(Ec2Profile p) {
        Intent editIntent = new Intent(this, ManageEc2ProfileActivity.class);
        try {
            editIntent.putExtra("ec2profile_id", p.id);
        } catch (NullPointerException ex) {
        }
        startActivity(editIntent);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The row's parent is the ListView, so its adapter maps info.position back to the
        // Ec2Profile that was long-pressed.
        Ec2Profile profile = (Ec2Profile) ((ListView) info.targetView.getParent()).getAdapter().getItem(info.position);

        // Delete reloads at once so the removed row disappears; unknown ids fall through, and the
        // item is still reported as handled.
        switch (item.getItemId()) {
        case R.id.syncnow:
            Ec2Link.runForProfile(this, profile);
            break;

        case R.id.edit:
            openEditorFor(profile);
            break;

        case R.id.delete:
            deleteProfile(profile);
            reloadProfiles();
            break;

        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();

        menu.setHeaderTitle(R.string.default_ec2name);
        inflater.inflate(R.menu.ec2profile_context, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // An IllegalArgumentException from unregistering is caught and ignored, so pausing carries
        // on.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncProgressReceiver);
        } catch (IllegalArgumentException ex) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void reloadProfiles() {
        // The cast holds because setupContent installs an ArrayAdapter of Ec2Profile on this list.
        @SuppressWarnings("unchecked")
        ArrayAdapter<Ec2Profile> adapter = (ArrayAdapter<Ec2Profile>) listView.getAdapter();
        // Clearing first prevents duplicate rows when this runs again after a delete or a later
        // onPinCancelled.
        adapter.clear();

        for (Ec2Profile p : Ec2Profile.getAll(this)) {
            adapter.add(p);
        }
        adapter.notifyDataSetChanged();
    }
}
