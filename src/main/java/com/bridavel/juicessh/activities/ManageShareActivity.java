/*
 * Chooses which teams a connection group is shared with and stores one Share row per selected
 * team. setupContent needs a "group_id" extra and finishes the activity without it. It loads the
 * group, then in the success callback of SessionManager.ensureSession fills the ItemSelector with
 * the user's teams and marks those that already hold a Share for this group. The add button opens
 * ManageTeamActivity with request code 1, and a team id it returns is selected alongside the
 * current picks. saveShare brings Share rows in line with the selection, starts CloudSync and
 * finishes.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.bridavel.ItemSelector;
import com.bridavel.ItemSelectorRow;
import com.bridavel.Logger;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.Share;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.services.CloudSync;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Create or edit a Share
 */
public class ManageShareActivity extends SessionedActivity {

    public static String logTag = "ManageShareActivity";
    /**
     * Group whose shares are edited, loaded from the "group_id" extra; queryForId can leave it
     * null when no row matches.
     */
    public ConnectionGroup group;
    public LinearLayout container;
    public ItemSelector<Team> itemSelector;
    public ItemSelectorRow<Team> pendingItem;


    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_manage_share);

        container = (LinearLayout) findViewById(R.id.container);

        itemSelector = new ItemSelector<>(this);
        itemSelector.setLabel(getResources().getString(R.string.teams));
        itemSelector.setAddButtonText(getResources().getString(R.string.add_team));
        itemSelector.setOnAddClickListener(addClickListener);

        container.addView(itemSelector);

        Bundle extras = getIntent().getExtras();
        try {
            // Null extras throw a NullPointerException here, which the catch below handles by
            // finishing the activity.
            if (extras.containsKey("group_id")) {
                UUID groupId = (UUID) extras.get("group_id");
                group = DB.createDao(ConnectionGroup.class, this).queryForId(groupId);

                // fetch userinfo
                SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
                    @Override
                    public void onSuccess(User me) {
                        super.onSuccess(me);

                        // Teams come from the signed-in user; a team is marked selected when a
                        // Share for this group references the same id, compared as strings after
                        // reloading the share's team.
                        List<Team> teams = Team.getForUser(me, ManageShareActivity.this);
                        List<Team> selectedTeams = new ArrayList<Team>();
                        for (Share share : Share.getForGroup(group, ManageShareActivity.this)) {
                            for (Team team : teams) {
                                if (team.id.toString()
                                        .equals(share.team.reload().id.toString())) {
                                    selectedTeams.add(team);
                                }
                            }
                        }

                        itemSelector.setItems(teams, selectedTeams);
                    }
                });

            } else {
                finish();
            }
        } catch (NullPointerException e) {
            finish();
        } catch (SQLException e) {
            finish();
        }


    }

    /**
     * Remembers the clicked Team row and opens ManageTeamActivity under request code 1, the code
     * onActivityResult checks.
     */
    public ItemSelector.ItemSelectorListener addClickListener = new ItemSelector
            .ItemSelectorListener() {
        @Override
        public void onAddClicked(View view) {
            // Store a reference to the item selector
            pendingItem = (ItemSelectorRow<Team>) view;

            Intent i = new Intent(ManageShareActivity.this, ManageTeamActivity.class);
            startActivityForResult(i, 1);

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle res = data.getExtras();
                try {
                    // A missing "id" extra, or null data or extras (caught as
                    // NullPointerException), leaves the selector untouched.
                    if (res.containsKey("id")) {
                        UUID teamId = (UUID) res.get("id");
                        try {
                            // The list is rebuilt from every team in the database, keeping the
                            // current selection and adding the returned team; with T1 selected and
                            // T3 returned, the selected list becomes [T1, T3] in database order.
                            List<Team> teams = DB.createDao(Team.class, ManageShareActivity
                                    .this)
                                    .queryForAll();
                            List<Team> setTeams = new ArrayList<Team>();
                            for (Team team : teams) {
                                for(Team selectedTeam : itemSelector.getSelectedItems()) {
                                    if (selectedTeam.id.toString()
                                            .equals(team.id.toString())) {
                                        setTeams.add(team);
                                    }
                                }
                                if (team.id.toString().equals(teamId.toString())) {
                                    setTeams.add(team);
                                }
                            }
                            itemSelector.setItems(teams, setTeams);
                        } catch (SQLException e2) {
                            // just silently fail
                        }
                    }
                } catch (NullPointerException e2) {
                    // just silently fail
                }
            }
        }

    }

    @Override
    public void onPinCancelled() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_manage_share, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveShare();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the group's existing shares, writes one share per selected team reusing matching old
     * rows, deletes the old shares not written, then starts a sync and finishes.
     */
    public void saveShare() {
        try {
            // load the old shares
            List<Share> oldShares = DB.createDao(Share.class,
                    ManageShareActivity.this).queryForEq
                    ("group_id", group);

            // save the new ones
            List<Share> savedShares = new ArrayList<Share>();
            for (Team team : itemSelector.getSelectedItems()) {
                Share share = new Share();
                share.group = group;
                share.team = team;
                // An old share is reused when its team id and group id both match; a
                // NullPointerException during the comparison is swallowed, so that old share is
                // simply not reused.
                for (Share oldShare : oldShares) {
                    try {
                        if (oldShare.team.reload().id.toString().equals(team.id.toString())
                                && oldShare.group.reload()
                                .id.toString()
                                .equals
                                        (group.id.toString())) {
                            share = oldShare;
                        }
                    } catch (NullPointerException e) {
                        // suppress NPE
                    }
                }
                DB.createDao(Share.class, ManageShareActivity.this)
                        .createOrUpdate
                                (share);
                savedShares.add(share);
            }

            // delete any removed shares
            for (Share oldShare : oldShares) {
                boolean found = false;
                for (Share share : savedShares) {
                    if (oldShare.id.toString().equals(share.id.toString())) {
                        found = true;
                    }
                }
                if (!found) {
                    DB.createDao(Share.class, ManageShareActivity.this).delete(oldShare);
                }
            }

            // trigger a sync
            CloudSync.startSync(this);

            Intent result = new Intent();

            setResult(RESULT_OK, result);
            finish();

        } catch (SQLException e) {
            // A database failure ends the activity with RESULT_CANCELED, and shares already
            // written or deleted stay that way.
            Logger.error(logTag, "Failed to save share: " + e.getMessage());
            Intent result = new Intent();
            setResult(RESULT_CANCELED, result);
            finish();
        }
    }
}
