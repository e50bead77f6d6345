package com.bridavel.juicessh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.bridavel.CloudSyncContext;
import com.bridavel.Crypto;
import com.bridavel.InviteListAdapter;
import com.bridavel.InviteListAdapter2;
import com.bridavel.ProfileConnectTask;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.activities.Ec2ProfilesActivity;
import com.bridavel.juicessh.activities.ManageCloudSyncActivity;
import com.bridavel.juicessh.activities.TeamShareActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.fragments.ManageCloudSyncFragment;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;
import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.juicessh.services.Ec2Link;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.ec2.Ec2Server;

/**
 * Cloud sync, team share and EC2 link pieces (jobs J56, J58, J59, J60, J65, J66, J68, J76).
 * Run: mvn -B test -Dtest=CloudEc2Test
 */
@RunWith(AppHost.Runner.class)
public class CloudEc2Test {

    private File instances;

    /** Nothing here may reach a real host: the API points at a closed local port. */
    @Before
    public void localHosts() throws Exception {
        System.setProperty("app.api.url", "http://127.0.0.1:9");
        instances = File.createTempFile("ec2", ".txt");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Ec2Server.start(port, instances);
        System.setProperty("app.ec2.endpoint", "http://127.0.0.1:" + port);
    }

    @After
    public void stop() {
        Ec2Server.stop();
        System.clearProperty("app.ec2.endpoint");
        System.clearProperty("app.api.url");
        instances.delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Instance instance(String id, String type, String group, String name) {
        return new Instance().withInstanceId(id).withInstanceType(type)
                .withSecurityGroups(new GroupIdentifier().withGroupName(group).withGroupId("sg-" + group))
                .withTags(new Tag("Name", name));
    }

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
        assertFalse(ProfileConnectTask.matches(web, Arrays.asList(type, group)));    // other key: both
        assertTrue(ProfileConnectTask.matches(web, Arrays.asList(type, tag)));
        assertFalse(ProfileConnectTask.matches(web, Arrays.asList(otherType)));
        assertEquals("web-1", ProfileConnectTask.getName(web));
    }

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
        DB.createDao(Ec2Profile.class, a).create(profile);
        Ec2Mapping mapping = new Ec2Mapping();
        mapping.profile = profile;
        mapping.defaultPort = 2222;
        DB.createDao(Ec2Mapping.class, a).create(mapping);
        DB.createDao(Ec2Filter.class, a).create(new Ec2Filter(mapping, Ec2Filter.FILTERTYPE_INSTANCE_TYPE, "t2.*"));

        final int[] finished = {0};
        Ec2Link.TaskTracker tracker = new Ec2Link.TaskTracker(a) {
            @Override public void taskFinished() { finished[0]++; }
        };
        new ProfileConnectTask(a, profile, tracker).run();
        assertEquals(1, finished[0]);

        List<Ec2Connection> imported = DB.createDao(Ec2Connection.class, a).queryForAll();
        assertEquals(1, imported.size());
        Ec2Connection web = imported.get(0);
        assertEquals("i-01", web.instanceId);
        assertEquals("web-1", web.nickname);
        assertEquals("ec2-a.example.test", web.address);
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

    @Test
    public void unreadableCredentialsDisableTheProfile() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Ec2Profile profile = new Ec2Profile();
        profile.name = "broken";
        profile.region = "eu-west-1";
        profile.key = "not encrypted";
        profile.secret = "not encrypted";
        DB.createDao(Ec2Profile.class, a).create(profile);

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
            DB.importFromJson(new JSONArray().put(item), Connection.class, new CloudSyncContext(user, a), user, true, a);
            fail("an item no key can read must stop the import");
        } catch (Crypto.CryptoException expected) {
        }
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

        InviteListAdapter2 adapter = new InviteListAdapter2(new User(), team, null, a);
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, new ListView(a));
        assertEquals(View.VISIBLE, row.findViewById(R.id.inviteBtnRightOption).getVisibility());
    }

    @Test
    public void screensOpen() {
        Activity profiles = Robolectric.buildActivity(Ec2ProfilesActivity.class).setup().get();
        idle();
        assertNotNull(profiles.findViewById(R.id.listview));
        ManageCloudSyncActivity sync = Robolectric.buildActivity(ManageCloudSyncActivity.class).setup().get();
        idle();
        // Without a session the status card shows the error, not "loading" (J59)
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
        final List<Boolean> changed = new java.util.concurrent.CopyOnWriteArrayList<>();
        User.changePassword(a, R.string.message_cloudsync_password_update, changed::add);
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(2131296637)).setText("new-secret");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && changed.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(Arrays.asList(true), changed);
        assertEquals("new-secret", User.getPassword(a));
        assertEquals("AKIDEXAMPLE", Crypto.decrypt(DB.createDao(Ec2Profile.class, a).queryForId(profile.id).key, "new-secret"));
    }

    @Test
    public void teamShareScreenLeavesOutInvitesFromUnknownUsers() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        User.setAccount("me@example.test", a);
        User me = new User();
        me.name = "Me";
        me.email = "me@example.test";
        me.disabled = false;
        me.sessionExpires = System.currentTimeMillis() / 1000 + 3600;
        DB.createDao(User.class, a).create(me);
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
        SessionManager.currentUser = me;
        try {
            TeamShareActivity share = Robolectric.buildActivity(TeamShareActivity.class).setup().visible().get();
            idle();
            ListView invites = null;
            for (int i = 0; i < share.pager.getChildCount(); i++) {
                ListView list = share.pager.getChildAt(i).findViewById(R.id.listView);
                if (list != null && list.getAdapter() instanceof InviteListAdapter) invites = list;
            }
            assertEquals(1, invites.getAdapter().getCount());
            assertEquals("Inviter", ((TextView) invites.getChildAt(0).findViewById(R.id.textMainText)).getText().toString());
        } finally {
            SessionManager.currentUser = null;
        }
    }
}
