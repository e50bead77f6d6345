/*
 * Tests, under AppHost's Robolectric runner, EC2 filter matching, EC2 profile import and editing,
 * cloud-sync JSON import, the team and share screens, and push invites. Before each test,
 * localHosts points the app API at port 9 on localhost and starts an Ec2Server on a free port, fed
 * from a temp file of region and instance lines; stop() shuts it down and undoes both steps. Tests
 * get a context from a bare Activity and seed rows through DB.createDao. They drive screens with
 * Robolectric, run the main looper through idle() or waitFor, and then assert on database rows,
 * toasts, dialogs and started intents. The helpers team(), answer() and record() hold the setup
 * that several tests share.
 */
package com.bridavel.juicessh;

import static com.bridavel.juicessh.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.bridavel.CloudSyncContext;
import com.bridavel.Crypto;
import com.bridavel.GcmRegistrar;
import com.bridavel.Hasher;
import com.bridavel.InviteListAdapter;
import com.bridavel.TeamMemberListAdapter;
import com.bridavel.InviteListener;
import com.bridavel.ItemSelectorRow;
import com.bridavel.ProfileConnectTask;
import com.bridavel.juicessh.activities.AddressBookActivity;
import com.bridavel.juicessh.activities.Ec2ProfilesActivity;
import com.bridavel.juicessh.activities.ManageCloudSyncActivity;
import com.bridavel.juicessh.activities.ManageEc2ProfileActivity;
import com.bridavel.juicessh.activities.ManageShareActivity;
import com.bridavel.juicessh.activities.ManageTeamActivity;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.activities.TeamShareActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.fragments.ManageCloudSyncFragment;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.Share;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;
import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.juicessh.receivers.PushNotificationReceiver;
import com.bridavel.juicessh.services.Ec2Link;
import com.bridavel.juicessh.services.PushNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.ec2.Ec2Server;

/**
 * Cloud sync, team share and EC2 link pieces.
 * Run: mvn -B test -Dtest=CloudEc2Test
 */
@RunWith(AppHost.Runner.class)
public class CloudEc2Test {

    /**
     * The file the EC2 server answers from. Tests rewrite it between runs to change the regions
     * and instances it reports. It is created per test in localHosts and deleted in stop.
     */
    private File instances;

    /** Nothing here may reach a real host: the API points at a closed local port. */
    @Before
    public void localHosts() throws Exception {
        // Set on every test because stop() clears it. The runner's default applies only while the
        // property is absent.
        System.setProperty("app.api.url", "http://127.0.0.1:9");
        instances = File.createTempFile("ec2", ".txt");
        int port;
        // Binding to port 0 makes the OS pick a free port. The socket is closed before
        // Ec2Server.start so that the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Ec2Server.start(port, instances);
        // The server must be running before any test code reads this endpoint.
        System.setProperty("app.ec2.endpoint", "http://127.0.0.1:" + port);
    }

    @After
    public void stop() {
        // Undoes localHosts in the same order it was set up: server, then properties, then the
        // temp file.
        Ec2Server.stop();
        System.clearProperty("app.ec2.endpoint");
        System.clearProperty("app.api.url");
        instances.delete();
    }

    /**
     * Runs only the main-looper tasks that are already due, without advancing the clock or waiting
     * for background threads. Work that runs off the main thread needs waitFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the instance the three things filters can look at (type, one security group and a Name
     * tag), so each filter type has something to match.
     */
    private static Instance instance(String id, String type, String group, String name) {
        return new Instance().withInstanceId(id).withInstanceType(type)
                .withSecurityGroups(new GroupIdentifier().withGroupName(group).withGroupId("sg-" + group))
                .withTags(new Tag("Name", name));
    }

    /**
     * The assertions fix the filter rules. An empty list matches everything. Filters of the same
     * type are ORed and filters of different types are ANDed. Values take * and ? wildcards.
     */
    @Test
    public void filtersMatchWithAwsWildcards() {
        Instance web = instance("i-1", "t2.micro", "web", "web-1");
        Ec2Filter type = new Ec2Filter(null, Ec2Filter.FILTERTYPE_INSTANCE_TYPE, "t2.*");
        Ec2Filter otherType = new Ec2Filter(null, Ec2Filter.FILTERTYPE_INSTANCE_TYPE, "m5.large");
        Ec2Filter group = new Ec2Filter(null, Ec2Filter.FILTERTYPE_SECURITY_GROUP, "db");
        Ec2Filter tag = new Ec2Filter(null, Ec2Filter.FILTERTYPE_TAG_VALUE, "web-?");

        assertTrue(ProfileConnectTask.matches(web, Arrays.<Ec2Filter>asList()));
        assertTrue(ProfileConnectTask.matches(web, Arrays.asList(type)));
        assertTrue(ProfileConnectTask.matches(web, Arrays.asList(type, otherType))); // same key: either
        // Traced: t2.micro matches t2.*, but the instance's only group is "web", so the "db"
        // filter fails and the AND of the two keys fails.
        assertFalse(ProfileConnectTask.matches(web, Arrays.asList(type, group)));    // other key: both
        // "web-?" matches "web-1" because ? stands for exactly one character, so both keys pass.
        assertTrue(ProfileConnectTask.matches(web, Arrays.asList(type, tag)));
        assertFalse(ProfileConnectTask.matches(web, Arrays.asList(otherType)));
        assertEquals("web-1", ProfileConnectTask.getName(web));
    }

    /**
     * The server file lists a region plus three instances, each given with its region, id, type,
     * state, public name (or -), private IP, group and Name tag.
     */
    @Test
    public void profileImportsMatchingInstancesAndDropsVanishedOnes() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Files.write(instances.toPath(), Arrays.asList(
                "region eu-west-1",
                "instance eu-west-1 i-01 t2.micro running ec2-a.example.test 10.0.0.10 web Name=web-1",
                "instance eu-west-1 i-02 t3.small running - 10.0.0.11 db Name=db-1",
                "instance us-east-1 i-03 t2.micro running ec2-c.example.test 10.1.0.5 web Name=elsewhere"));
        User.getAccount(a); // makes the account (and its password) before anything is encrypted

        Ec2Profile profile = new Ec2Profile();
        profile.name = "test";
        profile.region = "eu-west-1";
        profile.key = Crypto.encrypt("AKIDEXAMPLE", User.getPassword(a));
        profile.secret = Crypto.encrypt("secret", User.getPassword(a));
        // The key and secret are stored encrypted with the account password; the connect task has
        // to decrypt them to call EC2.
        DB.createDao(Ec2Profile.class, a).create(profile);
        Ec2Mapping mapping = new Ec2Mapping();
        mapping.profile = profile;
        mapping.defaultPort = 2222;
        DB.createDao(Ec2Mapping.class, a).create(mapping);
        // Only t2.* instances pass. i-01 matches; i-02 is t3.small; i-03 is in us-east-1, outside
        // the profile's eu-west-1. That leaves one import.
        DB.createDao(Ec2Filter.class, a).create(new Ec2Filter(mapping, Ec2Filter.FILTERTYPE_INSTANCE_TYPE, "t2.*"));

        // A one-element array lets the anonymous tracker change the count. Each run is expected to
        // report exactly one finish.
        final int[] finished = {0};
        Ec2Link.TaskTracker tracker = new Ec2Link.TaskTracker(a) {
            @Override public void taskFinished() { finished[0]++; }
        };
        // run() is called directly on the test thread, so the rows are written by the time it
        // returns.
        new ProfileConnectTask(a, profile, tracker).run();
        assertEquals(1, finished[0]);

        List<Ec2Connection> imported = DB.createDao(Ec2Connection.class, a).queryForAll();
        assertEquals(1, imported.size());
        Ec2Connection web = imported.get(0);
        assertEquals("i-01", web.instanceId);
        assertEquals("web-1", web.nickname);
        assertEquals("ec2-a.example.test", web.address);
        // The port comes from the mapping's defaultPort, because the instance line gives none.
        assertEquals(2222, web.port);
        Ec2Profile stored = DB.createDao(Ec2Profile.class, a).queryForId(profile.id);
        assertEquals(1, stored.lastSyncItemCount);
        assertTrue(stored.lastSyncTime > 0);

        // The instance goes away: its connection goes too; a second run keeps ids of the rest
        Files.write(instances.toPath(), Arrays.asList(
                "instance eu-west-1 i-04 t2.nano running - 10.0.0.12 web Name=web-2"));
        mapping.privateIps = true;
        DB.createDao(Ec2Mapping.class, a).update(mapping);
        new ProfileConnectTask(a, stored, tracker).run();
        imported = DB.createDao(Ec2Connection.class, a).queryForAll();
        assertEquals(1, imported.size());
        assertEquals("i-04", imported.get(0).instanceId);
        assertEquals("10.0.0.12", imported.get(0).address);
    }

    /**
     * The key and secret are plain text rather than ciphertext, and no account is created first,
     * so decryption cannot succeed. The task is expected to disable the profile with a reason and
     * import nothing.
     */
    @Test
    public void unreadableCredentialsDisableTheProfile() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Ec2Profile profile = new Ec2Profile();
        profile.name = "broken";
        profile.region = "eu-west-1";
        profile.key = "not encrypted";
        profile.secret = "not encrypted";
        DB.createDao(Ec2Profile.class, a).create(profile);

        // This tracker overrides nothing, because finishes are not counted here.
        new ProfileConnectTask(a, profile, new Ec2Link.TaskTracker(a) {}).run();
        Ec2Profile stored = DB.createDao(Ec2Profile.class, a).queryForId(profile.id);
        assertFalse(stored.isEnabled);
        assertNotNull(stored.disabledReason);
        assertEquals(0, DB.createDao(Ec2Connection.class, a).queryForAll().size());
    }

    @Test
    public void undecryptableImportKeepsLocalRows() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Connection local = new Connection("192.0.2.1", 22);
        DB.createDao(Connection.class, a).create(local);

        User user = new User();
        JSONObject item = new JSONObject();
        item.put("_id", UUID.randomUUID().toString());
        item.put("modified", System.currentTimeMillis());
        item.put("_encrypted", true);
        item.put("data", "no key can read this");
        try {
            // The item is marked encrypted, but its data is not ciphertext. The whole import is
            // expected to throw Crypto.CryptoException, and the unrelated local row must survive.
            DB.importFromJson(new JSONArray().put(item), Connection.class, new CloudSyncContext(user, a), user, true, a);
            fail("an item no key can read must stop the import");
        } catch (Crypto.CryptoException expected) {
        }
        assertNotNull(DB.createDao(Connection.class, a).queryForId(local.id));

        // A newer copy of the local row that lacks its "_encrypted" flag fails alone; the row stays.
        JSONObject broken = new JSONObject().put("_id", local.id.toString()).put("modified", System.currentTimeMillis() + 60000);
        // The copy's modified time is 60 s ahead, so it counts as newer than the local row. It is
        // expected neither to throw nor to delete the row.
        DB.importFromJson(new JSONArray().put(broken), Connection.class, new CloudSyncContext(user, a), user, true, a);
        assertNotNull(DB.createDao(Connection.class, a).queryForId(local.id));
    }

    @Test
    public void teamMemberRowsOfferRemove() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Team team = new Team();
        team.name = "ops";
        DB.createDao(Team.class, a).create(team);
        TeamMembership m = new TeamMembership();
        m.team = team;
        m.email = "member@example.test";
        DB.createDao(TeamMembership.class, a).create(m);

        // The viewer is an unsaved User, and the only membership was added by email, with no user
        // set.
        TeamMemberListAdapter adapter = new TeamMemberListAdapter(new User(), team, null, a);
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, new ListView(a));
        // Rows for members are expected to show the right-hand option button, which is the remove
        // action.
        assertEquals(View.VISIBLE, row.findViewById(R.id.inviteBtnRightOption).getVisibility());
    }

    @Test
    public void screensOpen() {
        Activity profiles = Robolectric.buildActivity(Ec2ProfilesActivity.class).setup().get();
        idle();
        assertNotNull(profiles.findViewById(R.id.listview));
        // No signedIn call precedes this, so the sync screen opens with no session user.
        ManageCloudSyncActivity sync = Robolectric.buildActivity(ManageCloudSyncActivity.class).setup().get();
        idle();
        // Without a session the status card shows the error, not "loading"
        ManageCloudSyncFragment fragment = (ManageCloudSyncFragment) sync.getSupportFragmentManager().findFragmentById(R.id.cloudsync_container);
        assertNotNull(fragment.errorView.getParent());
    }

    @Test
    public void newPasswordReencryptsIdentitiesAndEc2Keys() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        User.getAccount(a);
        Ec2Profile profile = new Ec2Profile();
        profile.key = Crypto.encrypt("AKIDEXAMPLE", User.getPassword(a));
        DB.createDao(Ec2Profile.class, a).create(profile);
        // A thread-safe list is used because the password callback may come from another thread.
        // waitFor polls it from the test thread.
        final List<Boolean> changed = new java.util.concurrent.CopyOnWriteArrayList<>();
        // changePassword opens a dialog; answer then types the new password into it and confirms.
        User.changePassword(a, R.string.message_cloudsync_password_update, changed::add);
        answer(2131296637, "new-secret");
        waitFor("the new password", () -> !changed.isEmpty());
        // Exactly one callback is expected, and it must report success.
        assertEquals(Arrays.asList(true), changed);
        assertEquals("new-secret", User.getPassword(a));
        // The EC2 key saved under the old password must now decrypt with the new one.
        assertEquals("AKIDEXAMPLE", Crypto.decrypt(DB.createDao(Ec2Profile.class, a).queryForId(profile.id).key, "new-secret"));
    }

    @Test
    public void teamShareScreenLeavesOutInvitesFromUnknownUsers() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A signed-in user with a null session is enough for the invite list, which reads local
        // rows only.
        User me = AppHost.signedIn(a, "me@example.test", null);
        User inviter = new User();
        inviter.name = "Inviter";
        inviter.disabled = false;
        DB.createDao(User.class, a).create(inviter);
        for (User owner : Arrays.asList(inviter, new User())) { // the second came by sync: no User row here
            Team team = new Team();
            team.name = "team";
            DB.createDao(Team.class, a).create(team);
            TeamMembership invite = new TeamMembership();
            invite.team = team;
            invite.user = me;
            invite.owner = owner;
            DB.createDao(TeamMembership.class, a).create(invite);
        }
        TeamShareActivity share = Robolectric.buildActivity(TeamShareActivity.class).setup().visible().get();
        idle();
        ListView invites = null;
        // The pager's pages are scanned for the list backed by InviteListAdapter. If several
        // match, the last one wins.
        for (int i = 0; i < share.pager.getChildCount(); i++) {
            ListView list = share.pager.getChildAt(i).findViewById(R.id.listView);
            if (list != null && list.getAdapter() instanceof InviteListAdapter) invites = list;
        }
        // Of the two invites, only the one whose owner has a local User row is expected to be
        // listed, and it shows that owner's name.
        assertEquals(1, invites.getAdapter().getCount());
        assertEquals("Inviter", ((TextView) invites.getChildAt(0).findViewById(R.id.textMainText)).getText().toString());
    }

    /** A team as the team editor leaves it: the user owns it and is its accepted member. */
    private static Team team(Activity a, User me) throws Exception {
        Team team = new Team();
        team.name = "ops";
        team.owner = me;
        DB.createDao(Team.class, a).create(team);
        TeamMembership mine = new TeamMembership();
        mine.team = team;
        mine.user = me;
        mine.email = me.email;
        // Marked accepted so that the owner counts as a full member, like the team editor's own
        // row.
        mine.accepted = true;
        DB.createDao(TeamMembership.class, a).create(mine);
        return team;
    }

    /** Types into the latest dialog's field and taps OK, once its listeners are set. */
    private static void answer(int field, String text) {
        // Idling first lets the dialog finish showing and set its button listeners. Without this,
        // findViewById or the click could miss them.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again runs the work the OK handler posted, so callers can assert on its results
        // straight away.
        idle();
    }

    @Test
    public void teamEditorSavesTheTeamWithItsPasswordAndMembers() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        User me = AppHost.signedIn(a, "lead@example.test", null);
        ManageTeamActivity editor = Robolectric.buildActivity(ManageTeamActivity.class).setup().visible().get();
        idle();
        editor.teamNameField.setText("ops");
        editor.passwordButton.performClick();
        // "short" has five characters. Saving with it is expected to show the no_password toast
        // instead of finishing.
        answer(2131296637, "short");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals(editor.getString(R.string.no_password), ShadowToast.getTextOfLatestToast()); // under 6 characters
        editor.passwordButton.performClick();
        answer(2131296637, "team-secret");
        // Row 0 of the member selector is the empty add row; its last spinner entry starts the
        // new-member dialog.
        ItemSelectorRow<User> add = editor.memberSelector.getRow(0);
        add.spinner.setSelection(add.spinner.getCount() - 1); // "new member"
        answer(R.id.email_address, "bob@example.test");

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertTrue(editor.isFinishing());
        // The editor returns the saved team's UUID in the "id" extra of its result intent.
        Team team = DB.createDao(Team.class, a).queryForId((UUID) shadowOf(editor).getResultIntent().getExtras().get("id"));
        assertEquals("ops", team.name);
        // encryptionTest must decrypt, with the hash of the team password as key, to a fixed
        // marker string. This checks that the password was set.
        assertEquals("JuiceSSH", Crypto.decrypt(team.encryptionTest, Hasher.hash("team-secret")));
        List<TeamMembership> members = DB.createDao(TeamMembership.class, a).queryForEq("team_id", team);
        assertEquals(2, members.size());
        for (TeamMembership m : members) {
            // Only the editor's own membership is accepted; the invited email stays pending.
            assertEquals(m.email.equals(me.email), m.accepted);
            assertTrue(m.email.equals(me.email) || m.email.equals("bob@example.test"));
        }
    }

    @Test
    public void groupShareIsGatedAndTheShareScreenSharesTheGroupWithATeam() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        User me = AppHost.signedIn(a, "sharer@example.test", null);
        Team team = team(a, me);
        ConnectionGroup group = new ConnectionGroup("web");
        DB.createDao(ConnectionGroup.class, a).create(group);
        AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().visible().get();
        idle();
        int row = 0;
        while (!group.id.equals(book.pagerAdapter.getConnectionAdapter().getGroups().get(row).getKey().id)) row++;
        final long position = ExpandableListView.getPackedPositionForGroup(row);
        // The overridden getMenuInfo supplies the packed group position, as a long press on that
        // row would.
        book.onContextItemSelected(new RoboMenuItem(R.id.share) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ExpandableListView.ExpandableListContextMenuInfo(null, position, 0);
            }
        });
        // Without a purchase the gate opens the purchase screen, not the share editor
        assertEquals(PurchaseActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());

        // The share editor as the gate's pass branch starts it
        ManageShareActivity share = Robolectric.buildActivity(ManageShareActivity.class,
                new Intent(book, ManageShareActivity.class).putExtra("group_id", group.id)).setup().get();
        idle();
        ItemSelectorRow<Team> pick = share.itemSelector.getRow(0);
        // indexOf(team) + 1 is the spinner position the test uses to pick the team; idling lets
        // the selection handler run.
        pick.spinner.setSelection(share.itemSelector.indexOf(team) + 1);
        idle();
        share.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(share.isFinishing());
        // Saving must create exactly one Share that links the group to the chosen team.
        List<Share> shares = DB.createDao(Share.class, a).queryForEq("group_id", group);
        assertEquals(1, shares.size());
        assertEquals(team.id, shares.get(0).team.id);
    }

    @Test
    public void teamPageButtonInvitesAMemberByEmail() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Team team = team(a, AppHost.signedIn(a, "inviter@example.test", null));
        TeamShareActivity screen = Robolectric.buildActivity(TeamShareActivity.class).setup().visible().get();
        idle();
        // The pager's adapter exposes the teams in page order and the view of the page now shown.
        InviteListener pages = (InviteListener) screen.pager.getAdapter();
        int page = 0;
        while (!pages.teams.get(page).id.equals(team.id)) page++;
        // Uses page + 1 because the pager has one page before the team pages.
        screen.pager.setCurrentItem(page + 1);
        idle();
        pages.currentView.findViewById(R.id.fab).performClick();
        idle();
        Spinner users = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.user);
        // The last spinner entry starts a new invite by email rather than picking a known user.
        users.setSelection(users.getCount() - 1); // "add user"
        answer(R.id.email_address, "new@example.test");

        List<TeamMembership> invited = DB.createDao(TeamMembership.class, a).queryForEq("email", "new@example.test");
        assertEquals(1, invited.size());
        assertEquals(team.id, invited.get(0).team.id);
        // A fresh invite is stored unaccepted, keyed by the email typed in.
        assertFalse(invited.get(0).accepted);
    }

    /** A record as the API sends it: id, modification time, not encrypted. */
    private static JSONObject record() throws Exception {
        // Each call makes a new random UUID, so records never share an id. Other records point to
        // them through their "_id".
        return new JSONObject().put("_id", UUID.randomUUID().toString()).put("modified", System.currentTimeMillis()).put("_encrypted", false);
    }

    @Test
    public void invitePushShowsANoticeWhoseAcceptJoinsTheTeam() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User me = AppHost.signedIn(app, "guest@example.test", null);
        JSONObject team = record().put("name", "ops"), requestor = record().put("name", "Olga");
        // The membership points to the team and requestor by their ids, so the app has to resolve
        // those records from the same push.
        JSONObject membership = record().put("team", team.get("_id")).put("owner", requestor.get("_id")).put("email", me.email).put("accepted", false);
        // The receiver is expected to hand the push to the PushNotification service. The test then
        // takes that started intent and runs handleIntent synchronously.
        new PushNotificationReceiver().onReceive(app, new Intent(GcmRegistrar.ACTION_RECEIVE).putExtra("type", "1")
                .putExtra("team", team.toString()).putExtra("requestor", requestor.toString()).putExtra("membership", membership.toString()));
        Robolectric.buildIntentService(PushNotification.class, shadowOf(app).getNextStartedService()).create().handleIntent();

        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        // The content text is expected to be the requestor's name, the invite string and the team
        // name, joined with spaces.
        assertEquals("Olga " + app.getString(R.string.team_has_invited_you) + " ops", shadowOf(notice).getContentText().toString());
        // The notice's first action carries the accept intent, flagged with accepted=true.
        Intent accept = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        assertTrue(accept.getBooleanExtra("accepted", false));
        // Opening the screen with that intent is expected to accept the membership for the
        // signed-in user and to cancel the notice.
        Robolectric.buildActivity(TeamShareActivity.class, accept).setup();
        idle();
        TeamMembership joined = DB.createDao(TeamMembership.class, app).queryForId(UUID.fromString(membership.getString("_id")));
        assertTrue(joined.accepted);
        assertEquals(me.id, joined.user.id);
        assertFalse(shadowOf(notices).getAllNotifications().contains(notice));
    }

    @Test
    public void ec2ProfileEditorRefreshesRegionsAndSavesEncryptedKeys() throws Exception {
        // The server lists only these two regions, in an order that sorting must change.
        Files.write(instances.toPath(), Arrays.asList("region eu-test-2", "region ap-test-1"));
        ManageEc2ProfileActivity editor = Robolectric.buildActivity(ManageEc2ProfileActivity.class).setup().visible().get();
        idle();
        // Creates the account before the fields are left, because leaving a field encrypts its
        // text with the account password.
        User.getAccount(editor);
        ((EditText) editor.findViewById(R.id.editName)).setText("prod");
        EditText key = editor.findViewById(R.id.editKey), secret = editor.findViewById(R.id.editSecret);
        key.requestFocus();
        key.setText("AKIDEXAMPLE");
        secret.requestFocus(); // leaving a field encrypts it into the profile
        secret.setText("s3cret");
        // Moving focus away from the secret field is what encrypts it; without this step the
        // secret would not reach the profile.
        editor.findViewById(R.id.editName).requestFocus();

        editor.findViewById(R.id.refreshRegionsButton).performClick();
        // The region fetch runs off the main thread, so the test polls for the completion toast
        // rather than calling idle() once.
        waitFor("the regions", () -> editor.getString(R.string.ec2region_refresh_done).equals(ShadowToast.getTextOfLatestToast()));
        Spinner regions = editor.findViewById(R.id.regionSpinner);
        assertEquals(3, regions.getCount()); // the stand-in's two, sorted, and "custom"
        assertEquals("ap-test-1", regions.getItemAtPosition(0));
        // After sorting, position 1 is eu-test-2, which the saved profile is expected to keep.
        regions.setSelection(1);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(editor.isFinishing());
        Ec2Profile saved = DB.createDao(Ec2Profile.class, editor).queryForId(editor.profile.id);
        assertEquals("prod", saved.name);
        assertEquals("eu-test-2", saved.region);
        // Both credentials must decrypt with the account password that was created before they
        // were entered.
        assertEquals("AKIDEXAMPLE", Crypto.decrypt(saved.key, User.getPassword(editor)));
        assertEquals("s3cret", Crypto.decrypt(saved.secret, User.getPassword(editor)));
    }
}
