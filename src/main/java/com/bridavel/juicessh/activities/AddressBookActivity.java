/*
 * Runs the address book screen: a three-page ViewPager whose pages list port forwards, connections
 * sorted into expandable groups, and identities. Changing page rebuilds the options menu for that
 * page. A long press builds a context menu in onCreateContextMenu, and onContextItemSelected then
 * acts on the choice. It deletes rows through ORMLite DAOs, duplicates rows in place, pins
 * launcher shortcuts, or starts manage activities for a result. onActivityResult finishes a flow
 * where an identity was picked for a connection. A local broadcast receiver, registered in
 * onPinCancelled and unregistered in onPause, passes port forward state changes into the port
 * forward list.
 */
package com.bridavel.juicessh.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.Dao;
import com.bridavel.AppSettings;
import com.bridavel.ChainLauncher;
import com.bridavel.ConnectionSession;
import com.bridavel.Crypto;
import com.bridavel.KeyValidator;
import com.bridavel.Logger;
import com.bridavel.PortForwardAdapter;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.TabPagerAdapter;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.ConnectionIdentity;
import com.bridavel.juicessh.models.Host;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Share;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;
import com.bridavel.util.NewGroupPrompt;
import com.bridavel.util.SessionedFragmentActivity;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Pages are addressed by logical index through pagerAdapter.getPageIndex. Logical 0 is the port
 * forward page, 1 is the connection page and 2 is the identity page, judging by which adapter each
 * context-menu branch reads for that index.
 */
public class AddressBookActivity extends SessionedFragmentActivity {

    /**
     * Built once in setupContent. The same instance is passed both to registerReceiver in
     * onPinCancelled and to unregisterReceiver in onPause, so the two calls match as long as this
     * field is not replaced in between.
     */
    public ChainLauncher stateReceiver;

    /**
     * Owns the connection, identity and port forward adapters. Each edit below refreshes or
     * invalidates the matching adapter through this field so the visible list follows the
     * database.
     */
    public TabPagerAdapter pagerAdapter;
    /**
     * Kept so the context menu handlers can tell which page is showing from getCurrentItem.
     */
    public ViewPager pager;

    /**
     * Captured in onCreateOptionsMenu so the page listener can clear and refill it. It stays null
     * until the system first builds the options menu, and page changes before that leave the menu
     * alone.
     */
    public Menu optionsMenu;

    /**
     * Inflates the layout and attaches the pager and its adapter. It opens on the connections
     * page, installs the listener that swaps the options menu, and creates the state receiver
     * without registering it; registration is left to onPinCancelled.
     */
    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_addressbook);

        this.pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        // getPageIndex turns logical page 1 into an adapter position, so the screen starts on the
        // page whose context menus treat rows as connection groups.
        pager.setCurrentItem(pagerAdapter.getPageIndex(1));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // With no menu captured yet there is nothing to rebuild.
                if(optionsMenu == null)
                    return;

                // Clearing, then calling the superclass version rather than this class's override,
                // leaves only the base items. It avoids the connections menu that
                // onCreateOptionsMenu always adds, so each page contributes just its own items.
                optionsMenu.clear();
                AddressBookActivity.super.onCreateOptionsMenu(optionsMenu);

                // The switch uses the raw position, not getPageIndex. Positions 0, 1 and 2 pick
                // the port forward, connection and identity menus; any other position keeps only
                // the base items.
                switch(page) {
                    case 0:
                        // When login is required, the port forward items appear only once a
                        // session resolves and PurchaseVerifier reports an active purchase. The
                        // inflate happens inside the callback, into the same optionsMenu, whenever
                        // ensureSession calls back. An error adds nothing.
                        if(AppSettings.getInstance().isLoginRequired()) {
                            SessionManager.ensureSession(AddressBookActivity.this, new SessionManager.SessionCallback() {
                                @Override
                                public void onSuccess(User user) {
                                    super.onSuccess(user);
                                    if(PurchaseVerifier.hasActivePurchase(user)) {
                                        getMenuInflater().inflate(R.menu.addressbook_portforward, optionsMenu);
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    super.onError(error);
                                }
                            });
                        } else {
                            // Without required login the port forward items are shown with no
                            // purchase check.
                            getMenuInflater().inflate(R.menu.addressbook_portforward, optionsMenu);
                        }
                        break;
                    case 1:
                        getMenuInflater().inflate(R.menu.addressbook, optionsMenu);
                        break;
                    case 2:
                        getMenuInflater().inflate(R.menu.addressbook_identities, optionsMenu);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Created last, so a non-null receiver exists before onPinCancelled can register it or
        // onPause can unregister it.
        stateReceiver = this.createStateReceiver();
    }

    /**
     * Reloads all three lists and starts listening for connection state broadcasts. This is the
     * only place in the class that registers stateReceiver; onPause is the matching unregister.
     */
    @Override
    public void onPinCancelled() {
        // The connection list is reloaded through refresh(), while the identity and port forward
        // adapters are only invalidated so their views redraw.
        pagerAdapter.getConnectionAdapter().refresh();
        pagerAdapter.getIdentityAdapter().notifyDataSetInvalidated();
        pagerAdapter.getPortForwardAdapter().notifyDataSetInvalidated();

        // Broadcasts with this action carry the extras read by the receiver from
        // createStateReceiver, a state int and optionally a portforward_id.
        LocalBroadcastManager.getInstance(AddressBookActivity.this).registerReceiver(stateReceiver, new IntentFilter("com.bridavel.juicessh.connection.state"));
    }

    /**
     * Only request code 45839 gets any handling. Every other code, including the 2, 3, 4, 5 and 1
     * used by launches in this class, is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        Logger.info("AddressBookActivity", "Processing activity result");

        switch(requestCode) {
            // An identity was picked for a connection that asked for one
            case 45839: {
                // A cancelled or failed pick leaves the connection as it was.
                if(resultCode != RESULT_OK)
                    break;

                // getExtras is called outside the try. A null bundle fails at the first
                // containsKey below, inside the try, and ends in the NullPointerException handler.
                Bundle bundle = returnedIntent.getExtras();
                try {
                    // Both the connection id and the identity id are needed; if either is missing
                    // the result is dropped.
                    if (!bundle.containsKey("requesting_connection_id") || !bundle.containsKey("identity_id"))
                        break;

                    try {
                        // The ids come back as Serializable extras and are cast straight to UUID.
                        UUID connectionID = (UUID) bundle.get("requesting_connection_id");
                        Dao<Connection, UUID> connDao = DB.createDao(Connection.class, this);
                        Connection conn = connDao.queryForId(connectionID);

                        UUID identityID = (UUID) bundle.get("identity_id");
                        Dao<Identity, UUID> identityDao = DB.createDao(Identity.class, this);
                        Identity identity = identityDao.queryForId(identityID);

                        // Either row may have been deleted since the pick. The identity is stored
                        // only when both still exist, but the resume steps below run either way.
                        if(conn != null && identity != null) {
                            Logger.info("AddressBookActivity", "Setting identity for connection");
                            conn.setIdentity(identity,this);
                        }

                        // An endpoint_portforward_id takes priority. The port forward is toggled
                        // and the terminal path is never reached for that result.
                        if(bundle.containsKey("endpoint_portforward_id")) {
                            Logger.info("AddressBookActivity", "Resuming Portforward connection");

                            UUID portForwardID = (UUID) bundle.get("endpoint_portforward_id");

                            Dao<PortForward, UUID> portForwardDao = DB.createDao(PortForward.class, this);
                            PortForward portforward = portForwardDao.queryForId(portForwardID);

                            portforward.toggle(this, null);

                            break;
                        }

                        // With neither endpoint key present, storing the identity is the whole
                        // effect.
                        if(!bundle.containsKey("endpoint_connection_id"))
                            break;

                        Logger.info("AddressBookActivity", "Resuming Portforward connection");
                        UUID endpointID = (UUID) bundle.get("endpoint_connection_id");

                        Dao<Connection, UUID> endpointDao = DB.createDao(Connection.class, this);
                        Connection endpointConn = endpointDao.queryForId(endpointID);

                        Intent terminalIntent = new Intent(this, TerminalEmulatorActivity.class);
                        // CLEAR_TOP with SINGLE_TOP means that if a TerminalEmulatorActivity is
                        // already in the task, the activities above it are finished and it
                        // receives this intent through onNewIntent instead of a second instance
                        // being started.
                        terminalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        switch(endpointConn.type) {
                            case 1:
                                terminalIntent.setData(Uri.parse("mosh://"+endpointConn.id.toString()));
                                break;
                            case 3:
                                terminalIntent.setData(Uri.parse("telnet://"+endpointConn.id.toString()));
                                break;
                            case 2:
                                terminalIntent.setData(Uri.parse("local://"+endpointConn.id.toString()));
                                break;
                            default:
                                terminalIntent.setData(Uri.parse("ssh://"+endpointConn.id.toString()));
                                break;
                        }
                        // The shortcut intents below set the same background extra to false.
                        terminalIntent.putExtra("background", false);
                        startActivity(terminalIntent);
                    } catch (SQLException e) {

                    }
                    break;
                } catch (NullPointerException e) {
                    // Reached for a missing extras bundle and for any row lookup above that
                    // returned null, such as an unknown port forward or endpoint id.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Dispatches on the kind of menu info. Expandable info means the connections page, with its
     * group headers and connection rows. Plain adapter info means the identity or port forward
     * page, picked from the pager's current position. Returns true when the item was handled and
     * false when it failed or did not apply.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info;
        // isAssignableFrom on the runtime class acts as an instanceof test. The same test at the
        // bottom sends list-page menus to the second block.
        if(ExpandableListView.ExpandableListContextMenuInfo.class.isAssignableFrom(item.getMenuInfo().getClass())) {
            info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

            // The packed position records whether a group header (type 0) or a child row was
            // pressed, along with the group and child indexes. For a group header the child index
            // is -1.
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
            Connection conn;

            switch (type) {
                case 0:
                    // The last group is never edited or deleted here, and onCreateContextMenu
                    // gives it no items to begin with.
                    if(group == this.pagerAdapter.getConnectionAdapter().getGroupCount()-1)
                        return false;

                    // getGroups() pairs each ConnectionGroup key with its list of connections; the
                    // key is the group acted on.
                    final ConnectionGroup connectionGroup = this.pagerAdapter.getConnectionAdapter().getGroups().get(group).getKey();
                    switch (item.getItemId()) {
                        case R.id.delete:
                            try {
                                // Shares and memberships that point at the group are deleted
                                // before the group row itself. The connections in the group are
                                // kept.
                                Dao<Share, UUID> shareDao = DB.createDao(Share.class, this);
                                List<Share> shares = shareDao.queryForEq("group_id", connectionGroup);
                                shareDao = DB.createDao(Share.class, this);
                                shareDao.delete(shares);
                                Dao<ConnectionGroupMembership, UUID> membershipDao = DB.createDao(ConnectionGroupMembership.class, this);
                                List<ConnectionGroupMembership> memberships = membershipDao.queryForEq("group_id", connectionGroup);
                                membershipDao = DB.createDao(ConnectionGroupMembership.class, this);
                                membershipDao.delete(memberships);
                                Dao<ConnectionGroup, UUID> groupDao = DB.createDao(ConnectionGroup.class, this);
                                groupDao.delete(connectionGroup);

                                // The reload makes the removed group disappear. The deletes are
                                // separate calls, so if an SQLException ends the method with
                                // false, those that already ran stay done.
                                this.pagerAdapter.getConnectionAdapter().refresh();
                            } catch (SQLException e) {
                                return false;
                            }
                            return true;

                        case R.id.edit:
                            Intent manageIntent = new Intent(this, ManageGroupActivity.class);
                            manageIntent.putExtra("group_id", connectionGroup.id);
                            // ManageGroupActivity gets the group by its id and the method returns
                            // at once.
                            this.startActivityForResult(manageIntent, 3);
                            return true;
                        case R.id.share:
                            // The item returns true right away. ensureSession's callback later
                            // opens ManageShareActivity for paying users and PurchaseActivity for
                            // the rest, which is why connectionGroup is final.
                            SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
                                @Override
                                public void onSuccess(User user) {
                                    super.onSuccess(user);
                                    if(PurchaseVerifier.hasActivePurchase(user)) {
                                        Intent intent = new Intent(AddressBookActivity.this, ManageShareActivity.class);
                                        intent.putExtra("group_id", connectionGroup.id);
                                        AddressBookActivity.this.startActivityForResult(intent, 1);
                                    } else {
                                        Intent intent = new Intent(AddressBookActivity.this, PurchaseActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            });
                            return true;
                        default:
                            return true;
                    }
                case 1:
                    try {
                        // Child rows are connections. A position that no longer matches the
                        // adapter's lists throws here, and the item is declined with false.
                        conn = this.pagerAdapter.getConnectionAdapter().getGroups().get(group).getValue().get(child);
                    } catch(IndexOutOfBoundsException | NullPointerException e) {
                        return false;
                    }

                    switch (item.getItemId()) {
                        case R.id.delete:
                            // Ec2Connection rows can't be deleted, edited or duplicated from this
                            // menu; each such attempt shows a toast and returns false.
                            if(Ec2Connection.class.isAssignableFrom(conn.getClass())) {
                                Toast.makeText(this, this.getString(R.string.cant_edit_ec2), Toast.LENGTH_LONG).show();
                                return false;
                            }
                            try {
                                // Group memberships, counters and identity links for the
                                // connection are removed first, and the connection row last, so no
                                // link rows are left naming a missing connection.
                                Dao<ConnectionGroupMembership, UUID> memberDao = DB.createDao(ConnectionGroupMembership.class, this);
                                List<ConnectionGroupMembership> memberships = memberDao.queryForEq("connection_id", conn.id);
                                memberDao = DB.createDao(ConnectionGroupMembership.class, this);
                                memberDao.delete(memberships);

                                Dao<ConnectionCounter, UUID> counterDao = DB.createDao(ConnectionCounter.class, this);
                                List<ConnectionCounter> counters = counterDao.queryForEq("connection_id", conn.id);
                                counterDao = DB.createDao(ConnectionCounter.class, this);
                                counterDao.delete(counters);

                                Dao<ConnectionIdentity, UUID> connIdentityDao = DB.createDao(ConnectionIdentity.class, this);
                                List<ConnectionIdentity> connectionIdentities = connIdentityDao.queryForEq("connection_id", conn.id);
                                connIdentityDao = DB.createDao(ConnectionIdentity.class, this);
                                connIdentityDao.delete(connectionIdentities);

                                Dao<Connection, UUID> connectionDao = DB.createDao(Connection.class, this);
                                connectionDao.delete(conn);

                                this.pagerAdapter.getConnectionAdapter().refresh();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                return false;
                            }
                            return true;
                        case R.id.edit:
                            if(Ec2Connection.class.isAssignableFrom(conn.getClass())) {
                                Toast.makeText(this, this.getString(R.string.cant_edit_ec2), Toast.LENGTH_LONG).show();
                                return false;
                            }
                            Intent manageIntent = new Intent(this, ManageConnectionActivity.class);
                            manageIntent.putExtra("connection_id", conn.id);
                            // Add and edit of connections both use request code 5.
                            this.startActivityForResult(manageIntent, 5);
                            return true;
                        case R.id.duplicate:
                            if(Ec2Connection.class.isAssignableFrom(conn.getClass())) {
                                Toast.makeText(this, this.getString(R.string.cant_duplicate_ec2), Toast.LENGTH_LONG).show();
                                return false;
                            }
                            // Duplication reuses the loaded object. A fresh random UUID means
                            // createIfNotExists inserts a new row and leaves the original row
                            // unchanged, and the copy then opens for editing. Only the connection
                            // row is copied; its memberships, counters and identity links are not.
                            conn.id = UUID.randomUUID();
                            // The current display name is passed as the one format argument to the
                            // copy_of_connection string.
                            conn.nickname = String.format(this.getString(R.string.copy_of_connection), conn.getDisplayName());

                            try {
                                Dao<Connection, UUID> connectionDao = DB.createDao(Connection.class, this);
                                connectionDao.createIfNotExists(conn);

                                manageIntent = new Intent(this, ManageConnectionActivity.class);
                                manageIntent.putExtra("connection_id", conn.id);
                                this.startActivityForResult(manageIntent, 5);
                            } catch (SQLException e) {
                                Logger.error("AddressBookActivity", "Unable to duplicate connection: "+e.getMessage());
                            }

                            return true;
                        case R.id.clear_key:
                            // Clears two things, the connection's counter rows and stored Host
                            // rows. Each has its own try, so a failure in the first still lets the
                            // second run, and the item always reports true.
                            Logger.info("AddressBookActivity", "Clearing connection counters");
                            try {
                                Dao<ConnectionCounter,UUID> statsDao = DB.createDao(ConnectionCounter.class, this);
                                List<ConnectionCounter> counters = statsDao.queryForEq("connection_id", conn.id);

                                statsDao = DB.createDao(ConnectionCounter.class, this);
                                statsDao.delete(counters);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            Logger.info("AddressBookActivity", "Clearing host key and fingerprint");
                            try {
                                Dao<Host,UUID> hostDao = DB.createDao(Host.class, this);
                                // Host rows are matched on hostname equal to this connection's
                                // address, so every connection sharing that address loses the same
                                // stored entries.
                                List<Host> hosts = hostDao.queryForEq("hostname", conn.address);

                                hostDao = DB.createDao(Host.class, this);
                                hostDao.delete(hosts);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            return true;

                        case R.id.shortcut:
                            final Intent shortcutIntent = new Intent(this, TerminalEmulatorActivity.class);
                            shortcutIntent.setAction(Intent.ACTION_MAIN);
                            // NEW_TASK together with MULTIPLE_TASK makes every launch from the
                            // shortcut start in a new task.
                            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                            // Same type-to-scheme mapping as the terminal launch in
                            // onActivityResult.
                            switch(conn.type) {
                                case 1:
                                    shortcutIntent.setData(Uri.parse("mosh://"+conn.id.toString()));
                                    break;
                                case 3:
                                    shortcutIntent.setData(Uri.parse("telnet://"+conn.id.toString()));
                                    break;
                                case 2:
                                    shortcutIntent.setData(Uri.parse("local://"+conn.id.toString()));
                                    break;
                                default:
                                    shortcutIntent.setData(Uri.parse("ssh://"+conn.id.toString()));
                                    break;
                            }
                            shortcutIntent.putExtra("background", false);

                            // Pinned shortcuts through ShortcutManager are an Android API 26
                            // feature. When the launcher can't pin, a toast is shown instead.
                            ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
                            if (shortcutManager.isRequestPinShortcutSupported()) {
                                // The display name is both the shortcut id and its label, so
                                // shortcut ids are only as distinct as display names.
                                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(this, conn.getDisplayName())
                                        .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                                        .setIntent(shortcutIntent)
                                        .setShortLabel(conn.getDisplayName())
                                        .build();

                                // The result intent, wrapped in a broadcast PendingIntent, is what
                                // the system sends back once the user accepts the pin.
                                Intent pinnedShortcutCallbackIntent = shortcutManager
                                        .createShortcutResultIntent(pinShortcutInfo);
                                PendingIntent successCallback = PendingIntent
                                        .getBroadcast(this, 0, pinnedShortcutCallbackIntent, 0);

                                shortcutManager.requestPinShortcut(pinShortcutInfo,
                                        successCallback.getIntentSender());
                                // This break leaves only the inner switch. The break after the
                                // switch then exits the outer one, and expandable info fails the
                                // adapter-info test below, so the method ends with false.
                                break;
                            }
                            Toast.makeText(this, this.getString(R.string.shortcut_unsuppored), Toast.LENGTH_SHORT).show();
                            break;

                        case R.id.share:
                            // Paying users only get the coming_soon toast; everyone else is sent
                            // to PurchaseActivity.
                            SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
                                @Override
                                public void onSuccess(User user) {
                                    super.onSuccess(user);
                                    if(PurchaseVerifier.hasActivePurchase(user)) {
                                        Toast.makeText(AddressBookActivity.this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent intent = new Intent(AddressBookActivity.this, PurchaseActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            });
                            return true;
                        default:
                            return true;
                    }
                    break;
            }

        }

        // Identity and port forward lists report plain AdapterContextMenuInfo, whose position
        // indexes the page's adapter.
        if (AdapterView.AdapterContextMenuInfo.class.isAssignableFrom(item.getMenuInfo().getClass())) {
            AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();

            if (this.pager.getCurrentItem() == this.pagerAdapter
                    .getPageIndex(2)) {
                // The adapter's object is used directly for export, edit and delete.
                final Identity i = this.pagerAdapter.getIdentityAdapter()
                        .getItem(amenuInfo.position);

                switch (item.getItemId()) {

                    case R.id.export_private:
                        // An identity without a private key has nothing to export; both export
                        // items stop here with false.
                        if (!i.hasPrivateKey()) {
                            Toast.makeText(this,
                                    getString(R.string.password_auth_selected),
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        try {
                            // Stored keys are encrypted with the user's password. The decrypted
                            // key text is handed as plain text to whichever app the user picks in
                            // the chooser.
                            String privateKey = Crypto.decrypt(i.privatekey,
                                    User.getPassword(AddressBookActivity.this));

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    this.getString(R.string.private_key_shared_from));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, privateKey);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent,
                                    getResources().getString(R.string.send_to)));
                            return true;
                        } catch (Crypto.CryptoException e) {
                            Toast.makeText(AddressBookActivity.this,
                                    R.string.unable_to_export_key,
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }

                    case R.id.export_public:
                        if (!i.hasPrivateKey()) {
                            Toast.makeText(this,
                                    getString(R.string.password_auth_selected),
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        try {
                            // The public key is derived from the decrypted private key and its
                            // decrypted password. The result arrives through the listener, so true
                            // is returned before the share sheet opens, and onFailure only logs
                            // and toasts.
                            KeyValidator.getPublicKey(this, Crypto.decrypt(
                                    i.privatekey, User.getPassword(this)),
                                    Crypto.decrypt(i.privatekeyPassword,
                                            User.getPassword(this)),
                                    new KeyValidator.SnippetListener() {

                                        @Override
                                        public void onSuccess(
                                                String publicKey) {
                                            super.onSuccess(publicKey);
                                            Intent sendIntent = new Intent();
                                            sendIntent
                                                    .setAction(Intent.ACTION_SEND);
                                            sendIntent
                                                    .putExtra(
                                                            Intent.EXTRA_SUBJECT,
                                                            getString(R.string.public_key_shared_from));
                                            sendIntent.putExtra(
                                                    Intent.EXTRA_TEXT, publicKey);
                                            sendIntent.setType("text/plain");
                                            startActivity(Intent.createChooser(
                                                    sendIntent,
                                                    getResources().getString(
                                                            R.string.send_to)));
                                        }

                                        @Override
                                        public void onFailure() {
                                            super.onFailure();
                                            Logger.error("AddressBookActivity",
                                                    "Failed to export public key for invalid private key");
                                            Toast.makeText(AddressBookActivity.this,
                                                    getString(R.string.unable_to_export_key),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            return true;
                        } catch (Crypto.CryptoException e) {
                            Logger.error("AddressBookActivity",
                                    "Unable to export public key: "
                                            + e.getMessage());
                            Toast.makeText(AddressBookActivity.this,
                                    R.string.unable_to_export_key,
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }

                    case R.id.edit:
                        Intent manageIntent = new Intent(this,
                                ManageIdentityActivity.class);
                        manageIntent.putExtra("identity_id", i.id);
                        // Editing and adding identities both use request code 2.
                        this.startActivityForResult(manageIntent, 2);
                        return true;
                    case R.id.delete:
                        try {
                            // Connection links to the identity are removed first, then its snippet
                            // when reload() returns non-null, then the identity row. The list is
                            // only invalidated once all of these succeed.
                            Dao<ConnectionIdentity, UUID> connIdentityDao = DB
                                    .createDao(ConnectionIdentity.class, this);
                            List<ConnectionIdentity> connectionIdentities = connIdentityDao
                                    .queryForEq("identity_id", i);

                            connIdentityDao = DB.createDao(
                                    ConnectionIdentity.class, this);
                            connIdentityDao.delete(connectionIdentities);

                            if (i.snippet != null
                                    && i.snippet.reload() != null) {
                                Dao<Snippet, UUID> snippetDao = DB
                                        .createDao(Snippet.class, this);
                                snippetDao.delete(i.snippet);
                            }

                            Dao<Identity, UUID> idenEntityDao = DB
                                    .createDao(Identity.class, this);
                            idenEntityDao.delete(i);

                            this.pagerAdapter.getIdentityAdapter()
                                    .notifyDataSetInvalidated();
                        } catch (SQLException e) {
                            return false;
                        }
                        return true;
                }

                // Items the identity page does not know still report true.
                return true;
            } else if (this.pager.getCurrentItem() == this.pagerAdapter
                    .getPageIndex(0)) {
                // Position-based lookup in the port forward adapter, matching the identity page.
                final PortForward portForward = this.pagerAdapter
                        .getPortForwardAdapter().getItem(amenuInfo.position);

                switch (item.getItemId()) {
                    case R.id.delete:
                        try {
                            Dao<PortForward, UUID> pfDao = DB.createDao(
                                    PortForward.class, this);
                            // Only the port forward row is deleted; no related rows are touched.
                            pfDao.delete(portForward);
                            this.pagerAdapter
                                    .getPortForwardAdapter()
                                    .notifyDataSetInvalidated();
                        } catch (SQLException e) {
                            return false;
                        }

                        return true;

                    case R.id.edit:
                        Intent manageIntent = new Intent(this,
                                ManagePortForwardActivity.class);
                        manageIntent.putExtra("id", portForward.id);
                        this.startActivityForResult(manageIntent, 4);
                        return true;

                    case R.id.shortcut:
                        final Intent shortcutIntent = new Intent(this,
                                TerminalEmulatorActivity.class);
                        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        shortcutIntent.setAction(Intent.ACTION_MAIN);
                        shortcutIntent.setData(Uri
                                .parse("ssh-forward://"
                                        + portForward.id.toString()));

                        ShortcutManager shortcutManager = this
                                .getSystemService(ShortcutManager.class);
                        if (shortcutManager.isRequestPinShortcutSupported()) {
                            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(
                                    this, portForward.name)
                                            .setIcon(
                                                    Icon.createWithResource(
                                                            this,
                                                            R.mipmap.ic_launcher))
                                            .setIntent(shortcutIntent)
                                            .setShortLabel(portForward.name)
                                            .build();

                            Intent pinnedShortcutCallbackIntent = shortcutManager
                                    .createShortcutResultIntent(pinShortcutInfo);
                            PendingIntent successCallback = PendingIntent
                                    .getBroadcast(
                                            this,
                                            0,
                                            pinnedShortcutCallbackIntent,
                                            0);

                            shortcutManager.requestPinShortcut(
                                    pinShortcutInfo,
                                    successCallback.getIntentSender());
                        } else {
                            Toast.makeText(this,
                                    R.string.shortcut_unsuppored,
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Unlike the connection shortcut, this returns true whether or not pinning
                        // was supported.
                        return true;

                    case R.id.duplicate:
                        // Same in-place duplication as for connections: a new UUID and a formatted
                        // name, inserted through createIfNotExists, then opened for editing under
                        // request code 4. An SQLException is only logged and the item still
                        // reports true.
                        portForward.id = UUID.randomUUID();
                        portForward.name = String.format(this.getString(R.string.copy_of_connection), portForward.name);

                        try {
                            Dao<PortForward,UUID> pfDao = DB.createDao(PortForward.class, this);
                            pfDao.createIfNotExists(portForward);

                            manageIntent = new Intent(this, ManagePortForwardActivity.class);
                            manageIntent.putExtra("id", portForward.id);
                            this.startActivityForResult(manageIntent, 4);
                        } catch (SQLException e) {
                            Logger.error("AddressBookActivity", "Unable to duplicate port forward: "+e.getMessage());
                        }

                        return true;

                    default:
                        return true;
                }
            }
        }

        // Reached when the menu info matches neither type, when adapter info arrives while the
        // pager is on the connections page, or after the connection shortcut branch.
        return false;
    }

    /**
     * Builds the menu for the page under the pressed view. Paid items start disabled with the pro
     * string appended in parentheses. A session callback re-enables and renames them once
     * PurchaseVerifier confirms a purchase, editing the menu object passed in here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater inflater = this.getMenuInflater();
        ViewPager pager = (ViewPager) view.getRootView().findViewById(
                R.id.pager);

        if (pager.getCurrentItem() == this.pagerAdapter.getPageIndex(1)) {

            // On the connections page menuInfo is cast to expandable info without a check.
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int type = ExpandableListView
                    .getPackedPositionType(info.packedPosition);

            switch (type) {
                case 0:
                    // The last group gets no items, matching the false that onContextItemSelected
                    // returns for it.
                    if(group != this.pagerAdapter.getConnectionAdapter().getGroupCount()-1) {
                        menu.setHeaderTitle(getString(R.string.manage_group));
                        inflater.inflate(R.menu.addressbook_edit_group, menu);

                        // The getItem(1) calls below are guarded by the same isShareEnabled check,
                        // so they only run while the share item is still in the menu. Index 1
                        // names whatever item sits second in addressbook_edit_group.
                        if(!AppSettings.getInstance().isShareEnabled()) {
                            menu.removeItem(R.id.share);
                        }

                        String paidStr = " (" + getString(R.string.pro) + ")";

                        // Paid items stay disabled until the purchase has been confirmed
                        if(AppSettings.getInstance().isShareEnabled()
                                && AppSettings.getInstance().isSharePurchased()) {
                            menu.getItem(1).setTitle(this.getString(R.string.share)+paidStr);
                            menu.getItem(1).setEnabled(false);
                        }

                        // Unlike the other callbacks in this class, this one skips super.onSuccess
                        // and only unlocks share when the purchase, share-enabled and
                        // share-purchased checks all pass.
                        SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
                            @Override
                            public void onSuccess(User user) {
                                if(PurchaseVerifier.hasActivePurchase(user)
                                        && AppSettings.getInstance().isShareEnabled()
                                        && AppSettings.getInstance().isSharePurchased()) {
                                    menu.getItem(1).setTitle(AddressBookActivity.this.getString(R.string.share));
                                    menu.getItem(1).setEnabled(true);
                                }
                            }
                        });
                    }

                    break;

                case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                    menu.setHeaderTitle(getString(R.string.manage_connection));
                    inflater.inflate(R.menu.addressbook_edit_connection, menu);

                    String paidStr = " (" + getString(R.string.pro) + ")";

                    // getItem(2) and getItem(4) below address items by position in
                    // addressbook_edit_connection as it stands after these removals.
                    if (!AppSettings.getInstance().isShareEnabled()) {
                        menu.removeItem(R.id.share);
                    }

                    // The connection shortcut item follows the port forward team setting, not a
                    // separate shortcut setting.
                    if (!AppSettings.getInstance().isPortForwardEnabledForTeams()) {
                        menu.removeItem(R.id.shortcut);
                    }

                    // Paid items stay disabled until the purchase has been confirmed
                    if (AppSettings.getInstance().isShareEnabled() && AppSettings.getInstance().isSharePurchased()) {
                        menu.getItem(2).setTitle(this.getString(R.string.share) + paidStr);
                        menu.getItem(2).setEnabled(false);
                    }

                    if(AppSettings.getInstance().isPortForwardEnabledForTeams() && AppSettings.getInstance().isPortForwardPurchased()) {
                        menu.getItem(4).setTitle(this.getString(R.string.create_shortcut)+paidStr);
                        menu.getItem(4).setEnabled(false);
                    }

                    // The share and shortcut items are unlocked separately, each only when its own
                    // enabled and purchased settings are true as well as the purchase check.
                    SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
                        @Override
                        public void onSuccess(User user) {
                            if(PurchaseVerifier.hasActivePurchase(user)) {
                                if(AppSettings.getInstance().isShareEnabled()  && AppSettings.getInstance().isSharePurchased()) {
                                    menu.getItem(2).setTitle(AddressBookActivity.this.getString(R.string.share));
                                    menu.getItem(2).setEnabled(true);
                                }

                                if(AppSettings.getInstance().isPortForwardEnabledForTeams()
                                        && AppSettings.getInstance().isPortForwardPurchased()) {
                                    menu.getItem(4).setTitle(AddressBookActivity.this.getString(R.string.create_shortcut));
                                    menu.getItem(4).setEnabled(true);
                                }
                            }
                        }
                    });
                    break;
            }

        } else if (pager.getCurrentItem() == this.pagerAdapter.getPageIndex(2)) {
            // Identity items carry no paid gating.
            menu.setHeaderTitle(getString(R.string.manage_identity));
            inflater.inflate(R.menu.addressbook_edit_key, menu);

        } else if (pager.getCurrentItem() == this.pagerAdapter.getPageIndex(0)) {
            menu.setHeaderTitle(getString(R.string.manage_portforward));
            // Here the shortcut is item 2, locked and unlocked under the same settings as the
            // connection shortcut.
            inflater.inflate(R.menu.addressbook_edit_portforward, menu);
            String paidStr = " (" + getString(R.string.pro) + ")";

            if(!AppSettings.getInstance().isPortForwardEnabledForTeams()) {
                menu.removeItem(R.id.shortcut);
            }

            if(AppSettings.getInstance().isPortForwardEnabledForTeams() && AppSettings.getInstance().isPortForwardPurchased()) {
                menu.getItem(2).setTitle(this.getString(R.string.create_shortcut)+paidStr);
                menu.getItem(2).setEnabled(false);
            }

            SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
                @Override
                public void onSuccess(User user) {
                    if(PurchaseVerifier.hasActivePurchase(user)) {
                        if(AppSettings.getInstance().isPortForwardEnabledForTeams()
                                && AppSettings.getInstance().isPortForwardPurchased()) {
                            menu.getItem(2).setTitle(AddressBookActivity.this.getString(R.string.create_shortcut));
                            menu.getItem(2).setEnabled(true);
                        }
                    }
                }
            });
        }

    }

    /**
     * Stores the menu for the page listener and always adds the connections menu, whatever page is
     * showing, until the next page change replaces it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.addressbook, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each add action reuses the request code of the matching edit action: 5 for
            // connections, 2 for identities, 4 for port forwards.
            case R.id.action_add_connection:
                Intent manageIntent = new Intent(this, ManageConnectionActivity.class);
                this.startActivityForResult(manageIntent, 5);
                return true;

            case R.id.action_add_group:
                // The group row is created as soon as a name is entered. A save failure logs,
                // shows the snippet_failed toast and returns before the pager is notified.
                NewGroupPrompt prompt = new NewGroupPrompt(AddressBookActivity.this, new NewGroupPrompt.PromptListener() {
                    @Override
                    public void onNameEntered(String name) {
                        ConnectionGroup connectionGroup = new ConnectionGroup(name);
                        try {
                            Dao<ConnectionGroup, UUID> groupDao = DB.createDao(ConnectionGroup.class, AddressBookActivity.this);
                            groupDao.create(connectionGroup);

                            AddressBookActivity.this.pagerAdapter.getConnectionAdapter().refresh();
                        } catch (SQLException e) {
                            Logger.error("AddressBookActivity", "Could not save connection group");
                            e.printStackTrace();
                            Toast.makeText(AddressBookActivity.this, AddressBookActivity.this.getString(R.string.snippet_failed), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Runs only after a successful insert and connection list refresh.
                        AddressBookActivity.this.pagerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                prompt.setNameRequired(true);
                // A dialog shown on a finishing activity has no usable window, so the prompt is
                // skipped then; either way the item reports true.
                if (!isFinishing()) {
                    prompt.show();
                }
                return true;

            case R.id.action_add_identity:
                Intent addIdentityIntent = new Intent(this, ManageIdentityActivity.class);
                this.startActivityForResult(addIdentityIntent, 2);
                return true;

            case R.id.action_add_portforward:
                this.startActivityForResult(new Intent(this, ManagePortForwardActivity.class), 4);
                return true;

            default:
                return super.onOptionsItemSelected(item);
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

    /**
     * Undoes the registration from onPinCancelled. An IllegalArgumentException from unregistering
     * is printed and the pause carries on.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands back the existing receiver when there is one, so repeated calls give the same
     * instance. Otherwise it builds one that forwards port forward state broadcasts to
     * handlePortForwardState.
     */
    public final ChainLauncher createStateReceiver() {
        if(this.stateReceiver != null)
            return this.stateReceiver;

        return new ChainLauncher() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Bundle bundle = intent.getExtras();
                    // getInt gives 0 when the state extra is missing, and a null extras bundle is
                    // absorbed by the empty NullPointerException catch.
                    int state = bundle.getInt("state");

                    // Only broadcasts that carry portforward_id are acted on; the rest are
                    // ignored.
                    if(bundle.containsKey("portforward_id")) {
                        handlePortForwardState((UUID) bundle.get("portforward_id"), state);

                        return;
                    }
                } catch(NullPointerException e) { }
            }
        };
    }

    /**
     * Runs on the main thread, where LocalBroadcastManager delivers, and sets the adapter's active
     * flag for the id. A broadcast with no state extra reads 0 and counts as inactive unless
     * STATE_CONNECTED is itself 0.
     */
    public final void handlePortForwardState(UUID portForwardID, int state) {
        PortForwardAdapter pfAdapter = pagerAdapter.getPortForwardAdapter();
        Logger.info("AddressBookActivity", "Got PortForward State Change: " + state);
        // Only the connected state marks the port forward as active
        if(state == ConnectionSession.STATE_CONNECTED) {
            pfAdapter.setActive(portForwardID, true);
        } else {
            pfAdapter.setActive(portForwardID, false);
        }
    }
}
