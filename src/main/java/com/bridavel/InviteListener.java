/*
 * Drives a ViewPager whose first page lists the session user's pending team invites and whose
 * later pages list each team's members, one team per page. Page p above zero maps to teams[p-1].
 * The team and invite lists load in the constructor and reload on every notifyDataSetChanged. The
 * action methods work on the team behind the pager's current page, write to the database and then
 * refresh the pages, starting a cloud sync where a change must reach the server. Because
 * getItemPosition reports every page as gone, each refresh rebuilds all pages.
 */
package com.bridavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.AddressBookActivity;
import com.bridavel.juicessh.activities.ManageTeamActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamEncryption;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.services.CloudSync;
import com.bridavel.util.EmailPrompt;
import com.bridavel.util.PasswordPrompt;
import com.bridavel.util.TeamMemberPrompt;
import com.bridavel.util.TextPrompt;

import java.sql.SQLException;
import java.util.List;

public class InviteListener extends PagerAdapter {

    /**
     * The page the pager last made primary. getMembershipAt reads its list, so it is null until
     * the first setPrimaryItem call.
     */
    public View currentView;
    public LayoutInflater inflater;
    public List<Team> teams;
    public List<TeamMembership> memberships;
    public User user;
    public Activity activity;
    public ViewPager pager;

    /**
     * pager is assigned before the notifyDataSetChanged call because that refresh posts page
     * changes to it.
     */
    public InviteListener(User user, ViewPager parent, Activity activity) {
        this.activity = activity;
        this.user = user;
        this.teams = Team.getForUser(user, activity);
        this.memberships = TeamMembership.fetchInvites(user, activity);
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pager = parent;
        notifyDataSetChanged();
    }

    /**
     * Reloads both lists and then moves the pager. With pending invites it jumps to page 0; with
     * none but at least one team it leaves page 0 for page 1 and keeps any later page, so page 3
     * stays at max(1,3) = 3 and page 0 becomes 1. Both moves are posted, so they run after this
     * call returns.
     */
    @Override
    public void notifyDataSetChanged() {
        this.teams = Team.getForUser(user, activity);
        this.memberships = TeamMembership.fetchInvites(user, activity);
        super.notifyDataSetChanged();

        if (memberships.size() == 0 && teams.size() > 0) {
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(Math.max(1, pager.getCurrentItem()));
                }
            }, 0);
        }

        if (memberships.size() > 0) {
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(0);
                }
            }, 0);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        currentView = (View)object;
    }

    /**
     * POSITION_NONE makes the pager destroy and re-instantiate every page on each refresh, so
     * pages pick up the reloaded lists and any removed team.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * One invites page plus one page per team, so the count is 1 when there are no teams.
     */
    @Override
    public int getCount() {
        return teams.size() + 1;
    }

    /**
     * Page 0 shows a resource string followed by the invite count in parentheses, such as " (2)".
     * A team page shows the team's name, and a null team entry falls back to another resource
     * string.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return activity.getResources().getString(2131821198) + " (" + memberships.size() + ")";
        } else {
            try {
                Team team = teams.get(position - 1);
                return team.name;
            } catch (NullPointerException e) {
                return activity.getString(2131821507);
            }
        }
    }

    /**
     * Inflates a fresh layout for every page and fills its list only once
     * SessionManager.ensureSession reports a user, so the empty view can show until that callback
     * runs. Page 0 gets an invite adapter and a button that opens the team editor. A team page
     * gets a member adapter for teams[position-1], a context menu on its list and a button that
     * opens the add-member dialog. The inflated view itself is the page key, which matches
     * isViewFromObject.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(2131493009, null, false);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        TextView emptyViewTitle = (TextView) view.findViewById(R.id.emptyViewTitle);
        TextView emptyViewSubtitle = (TextView) view.findViewById(R.id.emptyViewSubtitle);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        if (position == 0) {
            listView.setDividerHeight(0);
            emptyViewTitle.setText(activity.getString(2131821327));
            emptyViewSubtitle.setText(activity.getString(2131821591));
            listView.setEmptyView(emptyView);
            SessionManager.ensureSession(activity, new SessionManager.SessionCallback(){
                @Override
                public void onSuccess(final User user) {
                    super.onSuccess(user);

                    listView.setAdapter(new InviteListAdapter(memberships, InviteListener.this, activity));
                }
            });

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ManageTeamActivity.class);
                    activity.startActivityForResult(intent, 0);
                }
            });

        } else {
            listView.setDividerHeight(0);
            emptyViewTitle.setText(activity.getString(2131821328));
            emptyViewSubtitle.setText(activity.getString(2131821533));
            listView.setEmptyView(emptyView);

            activity.registerForContextMenu(listView);
            SessionManager.ensureSession(activity, new SessionManager.SessionCallback(){
                @Override
                public void onSuccess(final User user) {
                    super.onSuccess(user);

                    listView.setAdapter(new TeamMemberListAdapter(user, teams.get(position - 1), InviteListener.this, activity));
                }
            });

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddMemberDialog();
                }
            });
            
        }

        container.addView(view);

        return view;
    }

    /**
     * Lets the user pick an existing user or enter an email. An entered email becomes a User with
     * a null id, which makes inviteUser match existing memberships by email instead of by id. Both
     * paths invite to the current page's team and then refresh.
     */
    public void showAddMemberDialog() {
        TeamMemberPrompt teamMemberPrompt = new TeamMemberPrompt(this.activity, new TeamMemberPrompt.TeamMemberPromptListener() {
            @Override
            public void onUserSelected(User user) {
                inviteUser(user);
                notifyDataSetChanged();
            }

            @Override
            public void onAddUserSelected() {
                EmailPrompt emailPrompt = new EmailPrompt(activity, new EmailPrompt.EmailPromptListener() {
                    @Override
                    public void onEmailEntered(String email) {
                        User user = new User();
                        user.id = null;
                        user.email = email;
                        user.name = email;

                        inviteUser(user);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                emailPrompt.setValidate(true);
                emailPrompt.show();
            }

            @Override
            public void onCancel() {

            }
        });

        final AlertDialog dialog = teamMemberPrompt.create();
        if (!activity.isFinishing())
            dialog.show();
    }

    /**
     * Does nothing on the invites page. On a team page it loads the team's memberships and reuses
     * one already held by this person, so createOrUpdate updates that row instead of adding
     * another. Otherwise it writes a new unaccepted membership. It then starts a sync, and a
     * database error shows a toast instead.
     */
    public final void inviteUser(User user) {
        if(pager.getCurrentItem() > 0) {
            if (teams != null && teams.get(pager.getCurrentItem() - 1) != null) {
                Team team = teams.get(pager.getCurrentItem() - 1);

                try {
                    List<TeamMembership> teamMemberships = DB.createDao(TeamMembership.class, activity).queryForEq("team_id", team);
                    TeamMembership membership = new TeamMembership();

                    membership.user = user;
                    membership.email = user.email;
                    membership.team = team;
                    membership.accepted = false;

                    // Matching is by id when the candidate row has a user and the invitee has an
                    // id, and by email otherwise; if several rows match, the last one wins. For
                    // example, an email-only invite finds an earlier row with the same email and
                    // reuses it.
                    for(TeamMembership checkMembership : teamMemberships){
                        //already invited
                        if(user.id != null && checkMembership.user != null){
                            if(checkMembership.user.id.toString().equals(user.id.toString())){
                               membership = checkMembership;
                            }
                        } else {
                            if(checkMembership.email.equals(user.email)){
                                membership = checkMembership;
                            }
                        }
                    }
                    Logger.debug("Adapters/TeamSharePagerAdapter", membership.email);
                    DB.createDao(TeamMembership.class, activity).createOrUpdate(membership);

                    CloudSync.startSync(activity);
                } catch (SQLException e) {
                    Toast.makeText(activity, activity.getString(2131820722), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks for confirmation. Once a session user is known, it leaves the current team, drops the
     * team from the local list, refreshes and starts a sync. The page index is read again inside
     * the callback, so it acts on whichever page is current when the confirmation is handled.
     */
    public void removeMember(){
        if(pager.getCurrentItem() > 0) {

            if (teams == null || teams.get(pager.getCurrentItem() - 1) == null) {
                return;
            }

            CompatAlertDialogBuilder builder = new CompatAlertDialogBuilder(activity);
            builder.applyTitleText(activity.getString(2131821233));
            builder.applyMessageText(String.format(activity.getString(2131820610), teams.get(pager.getCurrentItem() - 1).name));
            builder.setPositiveButton(activity.getString(2131821585), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SessionManager.ensureSession(activity, new SessionManager.SessionCallback() {
                        @Override
                        public void onSuccess(User user) {
                            super.onSuccess(user);

                            teams.get(pager.getCurrentItem() - 1).leaveTeam(user, activity);
                            teams.remove(pager.getCurrentItem() - 1);

                            notifyDataSetChanged();

                            CloudSync.startSync(activity);
                        }
                    });
                }
            });

            builder.setNegativeButton(activity.getString(2131821321), null);

            if (!activity.isFinishing())
                builder.show();
        }
    }

    /**
     * Follows the same confirmation flow as removeMember, but deletes the team together with its
     * dependents locally and starts no sync here.
     */
    public void deleteTeam(){
        if(pager.getCurrentItem() > 0) {
            if (teams == null || teams.get(pager.getCurrentItem() - 1) == null) {
                return;
            }

            CompatAlertDialogBuilder builder = new CompatAlertDialogBuilder(activity);
            builder.applyTitleText(activity.getString(2131820744));
            builder.applyMessageText(String.format(activity.getString(2131820609), teams.get(pager.getCurrentItem() - 1).name));
            builder.setPositiveButton(activity.getString(2131821585), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SessionManager.ensureSession(activity, new SessionManager.SessionCallback() {
                        @Override
                        public void onSuccess(User user) {
                            super.onSuccess(user);

                            teams.get(pager.getCurrentItem() - 1).deleteWithDependents(activity);
                            teams.remove(pager.getCurrentItem() - 1);

                            notifyDataSetChanged();
                        }
                    });
                }
            });

            builder.setNegativeButton(activity.getString(2131821321), null);

            if (!activity.isFinishing())
                builder.show();
        }
    }

    /**
     * An empty entry is ignored. Otherwise the new name is saved and a sync is started; the
     * refresh runs only after a successful save, and a failed save shows a toast.
     */
    public void renameTeam(){
        if(pager.getCurrentItem() > 0) {
            if (teams == null || teams.get(pager.getCurrentItem() - 1) == null) {
                return;
            }

            TextPrompt textPrompt = new TextPrompt(activity, new TextPrompt.TextPromptListener() {
                @Override
                public void onTextEntered(String value) {
                    if (!value.isEmpty()) {
                        Team team = teams.get(pager.getCurrentItem() - 1);
                        team.name = value;

                        try {
                            DB.createDao(Team.class, activity).createOrUpdate(team);
                            CloudSync.startSync(activity);
                            notifyDataSetChanged();
                        } catch (SQLException e) {
                            Toast.makeText(activity, activity.getString(2131820725), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            textPrompt.applyTitleResource(2131821429);
            textPrompt.applyMessageText(String.format(activity.getString(2131820776), teams.get(pager.getCurrentItem() - 1).name));

            if (!activity.isFinishing())
                textPrompt.show();
        }
    }

    /**
     * Precondition: the pager must be on a team page, because the team is taken from
     * teams[current-1] without checking for the invites page.
     */
    public void changePassword() {
        final Team team = teams.get(pager.getCurrentItem() - 1);

        PasswordPrompt passwordPrompt = new PasswordPrompt(activity, new PasswordPrompt.PasswordPromptListener() {
            @Override
            public void onPasswordEntered(String password, boolean showList) {
                String err = PasswordPrompt.validatePassword(password, activity);

                if (err != null) {
                    Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
                } else {
                    // After a valid password, the team stores it, records the change time, drops
                    // its stored encryption records and replaces encryptionTest with a fixed
                    // string encrypted under the password's hash. A rejected password only shows
                    // the validator's message.
                    team.storePassword(activity, password);
                    team.passUpdated = System.currentTimeMillis();

                    TeamEncryption.deleteForTeam(team, activity);

                    team.encryptionTest = Crypto.encrypt("JuiceSSH", Hasher.hash(password));

                    try {
                        DB.createDao(Team.class, activity).update(team);
                    } catch (SQLException e) {
                        Toast.makeText(activity, activity.getString(2131820727), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
        passwordPrompt.applyTitleResource(2131820639);
        passwordPrompt.applyMessageText(String.format(activity.getString(2131821371), teams.get(pager.getCurrentItem() - 1).name));
        passwordPrompt.hideOptionRow();

        if (!activity.isFinishing())
            passwordPrompt.show();
    }

    public void acceptAll() {
        respondToAll(true);
    }

    public void rejectAll() {
        respondToAll(false);
    }

    /**
     * Accepts (binding each membership to the session user) or declines every pending invite, clears
     * their notices, then runs one sync and refreshes the pages once it completes.
     */
    public void respondToAll(final boolean accepted) {
        SessionManager.ensureSession(activity, new SessionManager.SessionCallback() {
            @Override
            public void onSuccess(User user) {
                super.onSuccess(user);

                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Invites are fetched again for the session user instead of being taken from
                // memberships, so the list matches whoever is signed in when the callback runs.
                for (TeamMembership membership : TeamMembership.fetchInvites(user, activity)) {
                    try {
                        if (accepted) {
                            membership.accepted = true;
                            membership.user = user;
                            DB.createDao(TeamMembership.class, activity).update(membership);
                        } else {
                            DB.createDao(TeamMembership.class, activity).delete(membership);
                        }
                    } catch (SQLException e) {
                        Logger.error("Adapters/TeamSharePagerAdapter", "Failed to answer invite: " + e.getMessage());
                        // A failed write skips the cancel for that invite, so its notification
                        // stays visible.
                        continue;
                    }
                    notificationManager.cancel(NotificationTracker.getNotificationIdForUuid(
                            membership.id, NotificationTracker.NotificationType.NOTIFICATION_TEAM_INVITE));
                }

                // Refreshing both before and after the sync shows the local answers at once and
                // the synced state once the sync calls back.
                notifyDataSetChanged();
                CloudSync.startSyncWithCallback(activity, new CloudSync.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Opens the editor for a new team, as the invites page's button does.
     */
    public void addTeam() {
        Intent intent = new Intent(activity, ManageTeamActivity.class);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Connections reach a team through a shared group, so this opens the address book, where a
     * group is shared from its context menu.
     */
    public void addConnection() {
        Intent intent = new Intent(activity, AddressBookActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Returns null on the invites page. On a team page it returns the row at position from the
     * list in the current primary view.
     */
    public TeamMembership getMembershipAt(int position){
        if(pager.getCurrentItem() == 0){
            return null;
        } else {
            ListView list = currentView.findViewById(R.id.listView);
            return (TeamMembership) list.getItemAtPosition(position);
        }
    }

    /**
     * Removes the page view that instantiateItem added to the container.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
