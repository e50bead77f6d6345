/*
 * Lets the user name a connection group, choose its member connections, and write the group and
 * its membership rows to the database. setupContent builds an ItemSelector over all stored
 * connections. When a "group_id" UUID extra resolves to a stored group, it pre-fills the name and
 * the connections found through that group's membership rows; in every other handled case it falls
 * back to a new ConnectionGroup. The add button keeps the clicked row in pendingItem and opens
 * ManageConnectionActivity with request code 1, and onActivityResult clears pendingItem again. The
 * save menu item runs saveGroup, which brings membership rows in line with the selection and
 * returns the group id to the caller.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bridavel.ItemSelector;
import com.bridavel.ItemSelectorRow;
import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Create or edit a ConnectionGroup
 */
public class ManageGroupActivity extends SessionedActivity {

    /**
     * Group being edited or created; each branch of setupContent and each caught failure assigns
     * it, so later code such as saveGroup can use it directly.
     */
    public ConnectionGroup group;
    public LinearLayout container;
    public EditText groupNameInput;
    public ItemSelector<Connection> itemSelector;
    /**
     * Row whose add button was pressed, held from onAddClicked until onActivityResult for request
     * code 1 sets it back to null.
     */
    public ItemSelectorRow<Connection> pendingItem;

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_manage_group);

        container = (LinearLayout) findViewById(R.id.container);

        groupNameInput = (EditText) findViewById(R.id.group_name);

        itemSelector = new ItemSelector<Connection>(this);
        itemSelector.setLabel(getString(R.string.connections) + ":");
        itemSelector.setAddButtonText(getString(R.string.add_connection));
        itemSelector.setOnAddClickListener(addClickListener);
        container.addView(itemSelector);


        // Extras can be null when the activity is started without any, so the check below tests
        // for null before reading "group_id".
        Bundle extras = getIntent().getExtras();

        try {
            // All connections are loaded first because they serve both as the selector's full item
            // list and as the pool that the membership lookup below matches against.
            List<Connection> connections = DB.createDao(Connection.class, ManageGroupActivity
                    .this).queryForAll();
            if (extras != null && extras.containsKey("group_id")) {
                UUID id = (UUID) extras.get("group_id");
                if (id != null) {
                    group = DB.createDao(ConnectionGroup.class, this)
                            .queryForId(id);
                    if (group != null) {
                        groupNameInput.setText(group.name);

                        Logger.debug("ManageGroupActivity", "Loading group memberships for group " + group.id
                                .toString());
                        // Membership rows are queried on the "group_id" column, passing the group
                        // object itself as the value.
                        List<ConnectionGroupMembership> groupMemberships =
                                DB.createDao(ConnectionGroupMembership.class,
                                        ManageGroupActivity.this)
                                        .queryForEq("group_id", group);
                        List<Connection> groupConnections = new ArrayList<Connection>();
                        // For each membership, reload its connection and pick the instance with
                        // the same id from the full list, so the selected items are the very
                        // objects passed as all items; memberships for A and C out of A, B, C give
                        // [A, C], and a reload returning null contributes nothing.
                        for (ConnectionGroupMembership membership : groupMemberships) {
                            for (Connection connection : connections) {
                                if (membership.connection.reload() != null && membership.connection.id.equals(connection.id)) {
                                    groupConnections.add(connection);
                                    break;
                                }
                            }
                        }
                        Logger.debug("ManageGroupActivity", "Group " + group.name + " has " +
                                groupConnections.size() +
                                " connections");
                        // All connections plus the group's subset go to the selector; on the
                        // new-group paths setItems is not called in setupContent at all.
                        itemSelector.setItems(connections, groupConnections);

                        // Set the toolbar title to edit
                        getSupportActionBar().setTitle(R.string.edit_group);
                    } else {
                        Logger.error("ManageGroupActivity", "Unable to load group " + id.toString() +
                                " " +
                                "from DB");
                        group = new ConnectionGroup();
                    }
                } else {
                    Logger.error("ManageGroupActivity", "Attempted to edit an invalid group");
                    group = new ConnectionGroup();
                }
            } else {
                // create a new group
                group = new ConnectionGroup();
            }
        } catch (SQLException e) {
            // A database failure anywhere above leaves a fresh empty group, while the name field
            // and selector keep whatever was already set.
            e.printStackTrace();
            Logger.error("ManageGroupActivity", e.getMessage());
            group = new ConnectionGroup();
        } catch (NullPointerException e) {
            e.printStackTrace();
            group = new ConnectionGroup();
        }
    }

    /**
     * Casts the clicked view to a Connection row, remembers it in pendingItem, then opens
     * ManageConnectionActivity under request code 1, the only code onActivityResult handles.
     */
    public ItemSelector.ItemSelectorListener addClickListener = new ItemSelector.ItemSelectorListener() {
        @Override
        public void onAddClicked(View view) {
            // Store a reference to the item selector
            pendingItem = (ItemSelectorRow<Connection>) view;

            Intent i = new Intent(ManageGroupActivity.this, ManageConnectionActivity.class);
            startActivityForResult(i, 1);

        }
    };

    /**
     * Refills the selector with all stored connections using the single-argument setItems; a
     * database failure is swallowed and the selector stays as it was.
     */
    @Override
    public void onPinCancelled() {
        try {
            List<Connection> connections = DB.createDao(Connection.class, ManageGroupActivity
                    .this).queryForAll();
            itemSelector.setItems(connections);
        } catch (SQLException e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the OK and the cancelled branch end by setting pendingItem back to null, so a later
        // result cannot act on a stale row.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle res = data.getExtras();
                try {
                    res.containsKey("id");
                } catch (NullPointerException e2) {
                    // just silently fail
                }
                try {
                    pendingItem = null;
                } catch (NullPointerException e2) {
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled add puts the row's spinner back on position 0, when pendingItem is
                // still set by addClickListener.
                if (pendingItem != null) {
                    pendingItem.spinner.setSelection(0);
                }

                try {
                    pendingItem = null;
                } catch (NullPointerException e2) {
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_manage_group, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveGroup();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty name shows a toast and leaves the activity open with nothing written; otherwise the
     * group is stored before its memberships so those rows reference the saved group.
     */
    public void saveGroup() {
        if (groupNameInput.getText().toString().isEmpty()) {
            // name is required
            Toast.makeText(ManageGroupActivity.this,
                    getString(R.string.group_name_required),
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            try {
                // update the group name
                group.name = groupNameInput.getText().toString();
                // save this group
                DB.createDao(ConnectionGroup.class, ManageGroupActivity.this)
                        .createOrUpdate(group);
                // load the old group memberships
                List<ConnectionGroupMembership> oldGroupMemberships = DB.createDao(
                        ConnectionGroupMembership.class, ManageGroupActivity.this).queryForEq
                        ("group_id", group);
                // save the new ones
                List<Connection> setConnections = new ArrayList<Connection>();
                // For each selected connection, an old membership row pointing at the same
                // connection id (compared as strings) is reused, otherwise a new row is created;
                // with old rows for A and B and selection B, C, B's row is rewritten and a new row
                // is made for C.
                for (Connection conn : itemSelector.getSelectedItems()) {
                    ConnectionGroupMembership membership = new ConnectionGroupMembership();
                    for (ConnectionGroupMembership oldMembership : oldGroupMemberships) {
                        if (oldMembership.connection.reload() != null && oldMembership.connection
                                .id.toString
                                        ().equals(conn.id.toString())) {
                            membership = oldMembership;
                        }
                    }
                    membership.group = group;
                    membership.connection = conn;
                    DB.createDao(ConnectionGroupMembership.class, ManageGroupActivity.this)
                            .createOrUpdate
                                    (membership);
                    setConnections.add(conn);
                }

                // delete any removed memberships
                for(ConnectionGroupMembership oldMembership : oldGroupMemberships) {
                    boolean found = false;
                    for (Connection conn : setConnections) {
                        if(oldMembership.connection.reload() != null && oldMembership.connection.id.toString().equals(conn.id.toString())) {
                            found = true;
                        }
                    }
                    if(!found) {
                        DB.createDao(ConnectionGroupMembership.class, ManageGroupActivity.this).delete(oldMembership);
                    }
                }

                Intent result = new Intent();
                // The caller reads the saved group's id from the "id" extra.
                result.putExtra("id", group.id);

                setResult(RESULT_OK, result);
                finish();

            } catch (SQLException e) {
                // A database failure at any step ends the activity with RESULT_CANCELED; rows
                // written before the failure stay as written.
                Logger.error("ManageGroupActivity", "Failed to save group: " + e.getMessage());
                Intent result = new Intent();
                setResult(RESULT_CANCELED, result);
                finish();
            }
        }
    }

}
