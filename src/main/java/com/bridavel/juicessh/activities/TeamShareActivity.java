/*
 * Shows team sharing in a ViewPager whose adapter, an InviteListener, is created only after
 * SessionManager supplies the signed-in user. Page 0 carries the invite inbox menu (accept all,
 * reject all) and the pages above it the teams menu (add team, add connection) plus a long-press
 * context menu that deletes a membership. The options menu is kept in a field so page changes can
 * swap its items. Invites arrive as intent extras, at creation and through onNewIntent, and
 * handleInvite answers them for the logged-in user and refreshes the pager.
 */
package com.bridavel.juicessh.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bridavel.Logger;
import com.bridavel.DontShowAgainDialog;
import com.bridavel.InviteListener;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.services.CloudSync;
import com.bridavel.SessionManager;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;
import java.util.UUID;

public class TeamShareActivity extends SessionedActivity {

    public ViewPager pager;
    /**
     * Holds the options menu last passed to onCreateOptionsMenu; it is null until then, which the
     * page listener checks before rebuilding items.
     */
    public Menu menu;

    @Override
    public void setupContent(Bundle savedInstanceState) {

        setContentView(R.layout.activity_team_share);
        pager = ((ViewPager) findViewById(R.id.view_pager));

        //User / TeamMembership manager
        SessionManager.SessionCallback listener = new SessionManager.SessionCallback() {
            @Override
            public void onSuccess(User user) {
                super.onSuccess(user);
                InviteListener listener;
                listener = new InviteListener(user, pager, TeamShareActivity.this);
                // The adapter is set only in this callback, so pager.getAdapter() is null until
                // the session is ready; onOptionsItemSelected checks for that.
                pager.setAdapter(listener);
            }
        };
        SessionManager.ensureSession(this, listener);

        //Listener for when the view becomes visible
        ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {

                // A page change can come before the options menu exists; the first menu is then
                // built by onCreateOptionsMenu from the current page.
                if(menu == null)
                    return;

                // Clearing first replaces the previous page's items instead of appending, and
                // calling the superclass directly skips this class's onCreateOptionsMenu, which
                // would inflate a second copy.
                menu.clear();
                TeamShareActivity.super.onCreateOptionsMenu(menu);
                // For example, index 0 gives the inbox menu and index 1 or higher the teams menu.
                if(index == 0) {
                    getMenuInflater().inflate(R.menu.menu_share_messages_inbox, menu);
                } else {
                    getMenuInflater().inflate(R.menu.menu_share_teams, menu);
                }
            }

            @Override
            public void onPageScrolled(int index, float offset, int previousindex){ }

            @Override
            public void onPageScrollStateChanged(int state){ }
        };
        pager.setOnPageChangeListener(changeListener);
        // The pager opens on page 1; onCreateOptionsMenu inflates the menu of the page shown.
        pager.setCurrentItem(1);

        //Incoming invites
        Bundle extras = getIntent().getExtras();
        handleInvite(extras);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Only team rows (pages above 0) get a context menu; the inbox page gets none.
        if(pager.getCurrentItem() > 0) {
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderTitle(R.string.be_layout_activity_main_connect_mtm_ctxmenu_title);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_share_team_context, menu);
        }
    }


    /*
     * Options menu handling
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        // The page-to-menu rule is the same as in onPageSelected, so the menu matches the page
        // whether it is built first or swapped later.
        getMenuInflater().inflate(pager.getCurrentItem() == 0 ? R.menu.menu_share_messages_inbox : R.menu.menu_share_teams, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Before the session callback sets the adapter, these items fall through to the
        // superclass.
        if(pager.getAdapter() != null) {

            switch(item.getItemId()) {
                case R.id.accept_all:
                    ((InviteListener)pager.getAdapter()).acceptAll();
                    return true;
                case R.id.reject_all:
                    ((InviteListener)pager.getAdapter()).rejectAll();
                    return true;
                case R.id.addteam:
                    ((InviteListener)pager.getAdapter()).addTeam();
                    return true;
                case R.id.addconnect:
                    ((InviteListener)pager.getAdapter()).addConnection();
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // info.position is the long-pressed row, used to find the membership to delete.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if(pager.getCurrentItem() > 0) {
            switch(item.getItemId()) {

                case R.id.trash:
                    InviteListener listener = (InviteListener)pager.getAdapter();
                    TeamMembership m = listener.getMembershipAt(info.position);
                    try {
                        // The membership is deleted locally first, then a cloud sync starts and
                        // the list is redrawn; on an SQL failure only a toast is shown and true is
                        // still returned.
                        DB.createDao(TeamMembership.class, TeamShareActivity.this).delete(m);
                        CloudSync.startSync(TeamShareActivity.this);
                        listener.notifyDataSetChanged();
                    } catch (SQLException e) {
                        Toast.makeText(this, getString(R.string.failed_delete_team), Toast.LENGTH_SHORT).show();
                    }

                    return true;
            }
        } else {
            // Returning false on the inbox page leaves the item to other handlers.
            return false;
        }
        return super.onContextItemSelected(item);
    }


    /*
     * Pull an invite from the incoming data
     */
    public void handleInvite(Bundle extras) {
        if(extras == null)
            return;

        try {
            // The extras carry a "membership" UUID, an "email" and an "accepted" Boolean; an
            // invite is answered only when the id is present, a user is logged in and the email
            // equals the stored account.
            UUID id = (UUID)extras.get("membership");
            String email = (String)extras.get("email");
            Boolean accepted = (Boolean)extras.get("accepted");
            if(id != null) {
                //Handle the response to the invite
                if(User.getAccount(TeamShareActivity.this) != null) {
                    // A missing email or membership row throws NullPointerException, which the
                    // catch below prints before the pager refresh at the end still runs.
                    if(email.equals(User.getAccount(TeamShareActivity.this))) {
                        TeamMembership membership = DB.createDao(TeamMembership.class, TeamShareActivity.this).queryForId(id);
                        // The completion callback redraws the pager again once the response
                        // finishes, since the refresh at the end of this method may run before
                        // that.
                        membership.respondToInvite(accepted, this, new CloudSync.CompletionCallback() {
                            @Override
                            public void onComplete() {
                                super.onComplete();
                                pager.getAdapter().notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    Logger.error("Activities/TeamShareActivity", "Tried to respond to an invite but no logged in user");
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            Logger.error("Activities/TeamShareActivity", "Failed to respond to invite: " + e.getMessage());
        }

        //refresh the view pager
        if(pager != null && pager.getAdapter() != null)
            pager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // Invites delivered while the activity already exists are handled here, the same way as at
        // creation.
        handleInvite(extras);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every returned result redraws the pager, whatever its request code.
        pager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onPinCancelled() {

        //Cancelled the decryption of the persistent storage
        if(!Config.getBoolean(this, "cloudsync:enabled")) {

            DontShowAgainDialog dialog = new DontShowAgainDialog(this, getString(R.string.txt_quickdisconnect_title), getString(R.string.txt_decryptcancelled_enablesync));
            dialog.setPositiveButton(R.string.title_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Go to the settings
                    Intent i = new Intent(TeamShareActivity.this, ManageCloudSyncActivity.class);
                    startActivity(i);
                }
            });
            dialog.setNegativeButton(R.string.close, null);
            dialog.show();
        }
    }
}
