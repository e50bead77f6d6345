package com.bridavel.juicessh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.bridavel.BackspaceAdapter;
import com.bridavel.ChainLauncher;
import com.bridavel.ConnectionSession;
import com.bridavel.Crypto;
import com.bridavel.TestSshd;
import com.bridavel.ConnectionSpinnerAdapter;
import com.bridavel.ItemSelector;
import com.bridavel.ItemSelectorRow;
import com.bridavel.PortForwardAdapter;
import com.bridavel.ProtocolAdapter;
import com.bridavel.SnippetAdapter;
import com.bridavel.TabPagerAdapter;
import com.bridavel.util.PrivateKeyPrompt;
import com.bridavel.juicessh.activities.AddressBookActivity;
import com.bridavel.juicessh.activities.ManageConnectionActivity;
import com.bridavel.juicessh.activities.ManageGroupActivity;
import com.bridavel.juicessh.activities.ManageIdentityActivity;
import com.bridavel.juicessh.activities.ManagePortForwardActivity;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.Host;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Address book and its editors.
 * Run: mvn -B test -Dtest=AddressBookTest
 */
@RunWith(AppHost.Runner.class)
public class AddressBookTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectionGroup group(String name, UUID id) {
        ConnectionGroup g = new ConnectionGroup(name);
        g.id = id;
        return g;
    }

    @Test
    public void itemSelectorKeepsChoicesAcrossNewItemLists() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ItemSelector<ConnectionGroup> selector = new ItemSelector<ConnectionGroup>(a);
        a.setContentView(selector);
        ConnectionGroup g1 = group("one", UUID.randomUUID()), g2 = group("two", UUID.randomUUID());

        selector.setItems(Arrays.asList(g1, g2), Arrays.asList(g2));
        idle();
        assertEquals(Arrays.asList(g2), selector.getSelectedItems());
        assertEquals(2, selector.rowContainer.getChildCount()); // chosen row + empty row

        // A fresh list with other instances of the same rows keeps the choice (matched by id)
        ConnectionGroup g2copy = group("two", g2.id), g3 = group("three", UUID.randomUUID());
        selector.setItems(Arrays.asList(g1, g2copy, g3));
        idle();
        assertEquals(1, selector.getSelectedItems().size());
        assertSame(g2copy, selector.getSelectedItems().get(0));

        // Choosing in the last row adds a new empty row
        ItemSelectorRow<ConnectionGroup> last = selector.getRow(selector.rowContainer.getChildCount() - 1);
        last.selectItem(g3);
        idle();
        assertEquals(3, selector.rowContainer.getChildCount());
        assertEquals(Arrays.asList(g2copy, g3), selector.getSelectedItems());

        // Setting a row back to "none" removes it
        selector.getRow(0).spinner.setSelection(0);
        idle();
        assertEquals(Arrays.asList(g3), selector.getSelectedItems());
    }

    @Test
    public void itemSelectorAddEntryReachesEitherListenerForm() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ItemSelector<ConnectionGroup> selector = new ItemSelector<ConnectionGroup>(a);
        selector.setItems(new ArrayList<ConnectionGroup>(Arrays.asList(group("one", UUID.randomUUID()))));
        final List<View> clicked = new ArrayList<View>();

        selector.setOnAddClickListener(new ItemSelector.ItemSelectorListener() {
            @Override
            public void onAddClick(View v) {
                clicked.add(v);
            }
        });
        ItemSelectorRow<ConnectionGroup> row = selector.getRow(0);
        selector.onRowSelected(row, 2);
        selector.setOnAddClickListener(new ItemSelector.ItemSelectorListener() {
            @Override
            public void onAddClicked(View v) {
                clicked.add(v);
            }
        });
        selector.onRowSelected(row, 2);
        assertEquals(Arrays.<View>asList(row, row), clicked);
    }

    @Test
    public void spinnerAdaptersMapPositions() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ProtocolAdapter protocols = new ProtocolAdapter(a);
        assertEquals(4, protocols.getCount());
        assertEquals(3, protocols.getPosition(Connection.TYPE_TELNET));
        assertEquals(Connection.TYPE_MOSH, protocols.getItemId(1));
        protocols.removeItem(protocols.getItem(protocols.getPosition(Connection.TYPE_LOCAL)));
        assertEquals(3, protocols.getCount());
        assertEquals(-1, protocols.getPosition(Connection.TYPE_LOCAL));
        assertEquals(2, new BackspaceAdapter(a).getCount());

        Connection ssh = new Connection("ssh.example", 22);
        Connection other = new Connection("other.example", 22);
        Connection telnet = new Connection("telnet.example", 23);
        telnet.type = Connection.TYPE_TELNET;
        DB.createDao(Connection.class, a).create(ssh);
        DB.createDao(Connection.class, a).create(other);
        DB.createDao(Connection.class, a).create(telnet);
        ConnectionSpinnerAdapter via = new ConnectionSpinnerAdapter(a, other, true);
        assertNull(via.getItem(0));
        assertEquals(2, via.getCount()); // none + ssh; other is excluded, telnet cannot carry
        assertEquals(1, via.getPosition(DB.createDao(Connection.class, a).queryForId(ssh.id)));
        assertEquals(-1, via.getPosition(telnet));

        Snippet snippet = new Snippet("s", "uptime");
        DB.createDao(Snippet.class, a).create(snippet);
        SnippetAdapter snippets = new SnippetAdapter(a);
        assertNull(snippets.getItem(0));
        assertEquals(1, snippets.getPosition(snippet));
    }

    @Test
    public void addressBookListsConnectionsByGroupAndOpensThem() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectionGroup g = new ConnectionGroup("servers");
        DB.createDao(ConnectionGroup.class, host).create(g);
        Connection grouped = new Connection("grouped.example", 22);
        Connection loose = new Connection("loose.example", 22);
        loose.type = Connection.TYPE_MOSH;
        DB.createDao(Connection.class, host).create(grouped);
        DB.createDao(Connection.class, host).create(loose);
        ConnectionGroupMembership m = new ConnectionGroupMembership();
        m.group = g;
        m.connection = grouped;
        DB.createDao(ConnectionGroupMembership.class, host).create(m);
        PortForward pf = new PortForward();
        pf.name = "web";
        pf.connection = grouped;
        DB.createDao(PortForward.class, host).create(pf);

        AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().visible().get();
        idle();
        TabPagerAdapter pages = book.pagerAdapter;
        assertEquals(1, book.pager.getCurrentItem());

        List<java.util.Map.Entry<ConnectionGroup, List<Connection>>> groups = pages.getConnectionAdapter().getGroups();
        assertEquals(2, groups.size());
        assertEquals(g.id, groups.get(0).getKey().id);
        assertEquals(grouped.id, groups.get(0).getValue().get(0).id);
        assertNull(groups.get(1).getKey()); // "no group" comes last
        assertEquals(loose.id, groups.get(1).getValue().get(0).id);

        ExpandableListView list = (ExpandableListView) pages.pages[pages.getPageIndex(1)];
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Intent started = shadowOf(book).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TerminalEmulatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("mosh://" + loose.id, started.getDataString());

        PortForwardAdapter forwards = pages.getPortForwardAdapter();
        assertEquals(1, forwards.getCount());
    }

    /** The row on screen at that list position. */
    private static View shown(AbsListView list, int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a list row as the user does; returns the context menu the screen shows. */
    private static AlertDialog longPress(AbsListView list, int position) {
        assertTrue(list.showContextMenuForChild(shown(list, position)));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The position of an item in a shown context menu. */
    private static int item(AlertDialog menu, int id) {
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == id) return i;
        throw new AssertionError("no menu item " + id);
    }

    /** Asserts the item is the blocked "(Pro)" entry with that title. */
    private static void assertPro(AlertDialog menu, int id, String title) {
        MenuItem pro = (MenuItem) menu.getListView().getAdapter().getItem(item(menu, id));
        assertEquals(title + " (" + menu.getContext().getString(R.string.pro) + ")", pro.getTitle().toString());
        assertFalse(pro.isEnabled());
    }

    /** Taps an item of a shown context menu. */
    private static void choose(AlertDialog menu, int id) {
        menu.getListView().performItemClick(null, item(menu, id), 0);
        idle();
    }

    private static int connectionRow(AddressBookActivity book, UUID id) {
        List<java.util.Map.Entry<ConnectionGroup, List<Connection>>> groups = book.pagerAdapter.getConnectionAdapter().getGroups();
        ExpandableListView list = (ExpandableListView) book.pagerAdapter.pages[book.pagerAdapter.getPageIndex(1)];
        for (int g = 0; g < groups.size(); g++)
            for (int c = 0; c < groups.get(g).getValue().size(); c++)
                if (groups.get(g).getValue().get(c).id.equals(id))
                    return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        return -1;
    }

    @Test
    public void connectionActionsClearTheKeyDuplicateAndDeleteWithProItemsGated() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Connection conn = new Connection("j9.example", 22);
        DB.createDao(Connection.class, host).create(conn);
        ConnectionCounter.incrementCounter(conn, host);
        Host key = new Host();
        key.hostname = "j9.example";
        DB.createDao(Host.class, host).create(key);

        ActivityController<AddressBookActivity> c = Robolectric.buildActivity(AddressBookActivity.class).setup().visible();
        AddressBookActivity book = c.get();
        idle();
        ExpandableListView list = (ExpandableListView) book.pagerAdapter.pages[book.pagerAdapter.getPageIndex(1)];
        AlertDialog menu = longPress(list, connectionRow(book, conn.id));
        assertPro(menu, R.id.share, book.getString(R.string.share));
        assertPro(menu, R.id.shortcut, book.getString(R.string.create_shortcut));
        choose(menu, R.id.clear_key);
        assertTrue(DB.createDao(Host.class, book).queryForEq("hostname", "j9.example").isEmpty());
        assertTrue(DB.createDao(ConnectionCounter.class, book).queryForEq("connection_id", conn.id).isEmpty());

        choose(longPress(list, connectionRow(book, conn.id)), R.id.duplicate);
        Intent editor = shadowOf(book).getNextStartedActivity();
        UUID copy = (UUID) editor.getSerializableExtra("connection_id");
        assertEquals(ManageConnectionActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Copy of j9.example", DB.createDao(Connection.class, book).queryForId(copy).nickname);
        assertEquals("j9.example", DB.createDao(Connection.class, book).queryForId(conn.id).address);

        c.pause().resume(); // back from the editor
        idle();
        choose(longPress(list, connectionRow(book, conn.id)), R.id.delete);
        assertNull(DB.createDao(Connection.class, book).queryForId(conn.id));
        assertEquals(-1, connectionRow(book, conn.id));
        assertTrue(connectionRow(book, copy) >= 0);
        DB.createDao(Connection.class, book).deleteById(copy); // the other tests count rows
    }

    private static int forwardRow(AddressBookActivity book, UUID id) {
        PortForwardAdapter forwards = book.pagerAdapter.getPortForwardAdapter();
        for (int i = 0; i < forwards.getCount(); i++)
            if (forwards.getItem(i).id.equals(id)) return i;
        return -1;
    }

    @Test
    public void portForwardStateMarksTheRowAndItsActionsEditDuplicateAndDelete() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PortForward pf = new PortForward();
        pf.name = "j35";
        DB.createDao(PortForward.class, host).create(pf);

        ActivityController<AddressBookActivity> c = Robolectric.buildActivity(AddressBookActivity.class).setup().visible();
        AddressBookActivity book = c.get();
        book.pager.setCurrentItem(book.pagerAdapter.getPageIndex(0));
        idle();
        ListView list = (ListView) book.pagerAdapter.pages[book.pagerAdapter.getPageIndex(0)];
        ChainLauncher.updateStatus(book, null, pf, ConnectionSession.STATE_CONNECTED);
        idle();
        assertEquals(View.VISIBLE, shown(list, forwardRow(book, pf.id)).findViewById(R.id.icon).getVisibility());
        ChainLauncher.updateStatus(book, null, pf, ConnectionSession.STATE_DISCONNECTED);
        idle();
        assertEquals(View.INVISIBLE, shown(list, forwardRow(book, pf.id)).findViewById(R.id.icon).getVisibility());

        AlertDialog menu = longPress(list, forwardRow(book, pf.id));
        assertPro(menu, R.id.shortcut, book.getString(R.string.create_shortcut));
        choose(menu, R.id.edit);
        Intent editor = shadowOf(book).getNextStartedActivity();
        assertEquals(ManagePortForwardActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(pf.id, editor.getSerializableExtra("id"));

        choose(longPress(list, forwardRow(book, pf.id)), R.id.duplicate);
        UUID copy = (UUID) shadowOf(book).getNextStartedActivity().getSerializableExtra("id");
        assertEquals("Copy of j35", DB.createDao(PortForward.class, book).queryForId(copy).name);

        c.pause().resume(); // back from the editor
        idle();
        choose(longPress(list, forwardRow(book, pf.id)), R.id.delete);
        assertNull(DB.createDao(PortForward.class, book).queryForId(pf.id));
        assertEquals(-1, forwardRow(book, pf.id));
        assertTrue(forwardRow(book, copy) >= 0);
        DB.createDao(PortForward.class, book).deleteById(copy); // the other tests count rows
    }

    @Test
    public void exportPublicKeySharesTheKeyLine() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        User.getAccount(host);
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("key");
        TestSshd.run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + "/id");
        Identity identity = new Identity("root");
        identity.privatekey = Crypto.encrypt(new String(java.nio.file.Files.readAllBytes(dir.resolve("id"))), User.getPassword(host));
        identity.privatekeyPassword = ""; // as the identity editor stores a key without a passphrase
        DB.createDao(Identity.class, host).create(identity);

        AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().visible().get();
        book.pager.setCurrentItem(book.pagerAdapter.getPageIndex(2));
        idle();
        int row = 0;
        while (!book.pagerAdapter.getIdentityAdapter().getItem(row).id.equals(identity.id)) row++;
        final int position = row;
        book.onContextItemSelected(new RoboMenuItem(R.id.export_public) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        final Intent[] chooser = {null};
        AppHost.waitFor("the share", () -> (chooser[0] = shadowOf(book).getNextStartedActivity()) != null);
        String shared = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String[] expected = TestSshd.run("ssh-keygen", "-y", "-f", dir + "/id").split(" ");
        assertTrue(shared, shared.startsWith(expected[0] + " " + expected[1].trim()));
    }

    @Test
    public void identityEditorReturnsTheSavedIdentityId() {
        ActivityController<ManageIdentityActivity> c = Robolectric.buildActivity(ManageIdentityActivity.class).setup();
        idle();
        ManageIdentityActivity activity = c.get();
        ((EditText) activity.findViewById(R.id.username)).setText("root");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getExtras().get("identity_id"));
    }

    @Test
    public void identityEditorSavesAfterRecreation() {
        ActivityController<ManageIdentityActivity> c = Robolectric.buildActivity(ManageIdentityActivity.class).setup();
        idle();
        c.recreate();
        idle();
        ManageIdentityActivity activity = c.get();
        assertNotNull(activity.identityFragment);
        ((EditText) activity.findViewById(R.id.username)).setText("root");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void privateKeyPromptImportsAKeyFile() throws Exception {
        androidx.fragment.app.FragmentActivity a = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        java.io.File keyFile = java.io.File.createTempFile("key", ".pem");
        java.nio.file.Files.write(keyFile.toPath(), "-----BEGIN OPENSSH PRIVATE KEY-----\nabc\n-----END OPENSSH PRIVATE KEY-----\n".getBytes("UTF-8"));
        final List<String> keys = new ArrayList<String>();
        PrivateKeyPrompt prompt = new PrivateKeyPrompt(new androidx.fragment.app.Fragment(), a, false, new PrivateKeyPrompt.PrivateKeyPromptListener() {
            @Override
            public void onPrivateKeyEntered(String key) {
                keys.add(key);
            }

            @Override
            public void onCancel() {
            }
        });
        prompt.importKeyFromUri(android.net.Uri.fromFile(keyFile));
        assertEquals(1, keys.size());
        assertTrue(keys.get(0).startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"));
        assertTrue(keys.get(0).endsWith("-----END OPENSSH PRIVATE KEY-----"));
    }

    @Test
    public void cancelledChildEditorLeavesTheParentOpen() {
        ManageGroupActivity groupEditor = Robolectric.buildActivity(ManageGroupActivity.class).setup().get();
        idle();
        groupEditor.pendingItem = groupEditor.itemSelector.getRow(0);
        groupEditor.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(groupEditor.isFinishing());

        // A recreated editor no longer holds the row that asked; the cancel still leaves it open.
        ManageGroupActivity recreated = Robolectric.buildActivity(ManageGroupActivity.class).setup().recreate().get();
        recreated.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(recreated.isFinishing());
    }
}
