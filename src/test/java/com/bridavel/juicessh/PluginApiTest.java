/*
 * Exercises the plug-in service's binder and the plug-in content provider without opening a
 * session. setUp creates the default account and gets the service's interface straight from onBind
 * before each test, so the calls run in-process. The provider test checks two gates in turn:
 * plug-ins switched off, where calls return null and nothing starts, and no purchase, where each
 * call also opens the purchase screen.
 */
package com.bridavel.juicessh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.bridavel.AppSettings;
import com.bridavel.ConnectionsContract;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.pluginlibrary.IConnectionPluginService;
import com.bridavel.juicessh.pluginlibrary.listeners.IPingListener;
import com.bridavel.juicessh.providers.PluginContentProvider;
import com.bridavel.juicessh.services.ConnectionPluginService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The plug-in API calls that need no session: the ping and sendCommand's log line
 * through the connection plug-in service's binder, and the content provider's gates through
 * the content URI a plug-in queries.
 */
@RunWith(AppHost.Runner.class)
public class PluginApiTest {

    private Application app;
    private IConnectionPluginService plugin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        User.getAccount(app);
        // onBind is called with null, and the binder it returns is cast directly to the service
        // interface because the caller is in the same process.
        plugin = (IConnectionPluginService) Robolectric.buildService(ConnectionPluginService.class).create().get().onBind(null);
    }

    @Test
    public void pingAnswersAtOnce() throws Exception {
        final boolean[] pinged = {false};
        // Setting the listener pings it straight away, so the flag is already true when the call
        // returns.
        plugin.setPingListener(new IPingListener.Stub() {
            public void onPing() { pinged[0] = true; }
            public IBinder asBinder() { return this; }
        });
        assertTrue(pinged[0]);
    }

    @Test
    public void sendCommandLogsOneLine() throws Exception {
        Connection c = new Connection("plugin.example.org", 22);
        c.nickname = "plugged";
        DB.createDao(Connection.class, app).create(c);
        // Sending a command by connection id writes exactly one plug-in log row, which names the
        // connection by its nickname.
        plugin.sendCommand(c.id.toString());
        assertEquals(1, DB.createDao(PluginLog.class, app).queryForEq("message", "Opened a session to plugged").size());
    }

    @Test
    public void contentProviderRefusesWithPluginsOffAndAsksForThePurchase() throws Exception {
        Robolectric.setupContentProvider(PluginContentProvider.class, "com.bridavel.juicessh.api.v1");
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("address", "provider.example.org");
        // Replaces the static settings instance only for the try block; the finally resets it to
        // null so the later calls use the default settings again.
        AppSettings.instance = new AppSettings() { // a build with plug-ins off
            public boolean isPluginsEnabled() { return false; }
        };
        try {
            assertNull(resolver.query(ConnectionsContract.contentUri, null, null, null, null));
            assertNull(resolver.insert(ConnectionsContract.contentUri, values));
            // With plug-ins off, both calls return null and no activity is started.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            AppSettings.instance = null;
        }
        // The plug-in API is paid: without a purchase each call opens the purchase screen instead.
        assertNull(resolver.query(ConnectionsContract.contentUri, null, null, null, null));
        assertNull(resolver.insert(ConnectionsContract.contentUri, values));
        // Both refused calls, query and insert, each start one purchase screen flagged as launched
        // from a plug-in.
        for (int i = 0; i < 2; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("LAUNCHED_FROM_PLUGIN", false));
        }
        // The refused insert stored no row.
        assertEquals(0, DB.createDao(Connection.class, app).queryForEq("address", "provider.example.org").size());
    }
}
