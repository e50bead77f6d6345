/*
 * Robolectric tests that drive the app's start-up, main screen, storage, PIN lock, settings,
 * snippets, log viewer, widget setup, book club screen and crash reporting through real
 * activities, services and dialogs under the custom runner. Each test builds its own activity or
 * service and acts on it through views, dialogs or menu items. It then checks the next started
 * intent, the stored preferences or the database rows the code wrote. The main looper is idled
 * after each step that posts work, so dialogs and fragments exist before they are looked up. The
 * widget test installs a shadow that records which widget ids were notified.
 */
package com.bridavel.juicessh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavel.AppSettings;
import com.bridavel.ConnectionWidgetFactory;
import com.bridavel.Crypto;
import com.bridavel.ErrorReporter;
import com.bridavel.FrequentlyUsedPagerAdapter;
import com.bridavel.Hasher;
import com.bridavel.Logger;
import com.bridavel.PinLockChangeListener;
import com.bridavel.PinPromptFactory;
import com.bridavel.ReportData;
import com.bridavel.SessionCache;
import com.bridavel.SettingsFragment;
import com.bridavel.juicessh.activities.BookclubActivity;
import com.bridavel.juicessh.activities.ChangelogActivity;
import com.bridavel.juicessh.activities.ConfigureWidgetActivity;
import com.bridavel.juicessh.activities.LockoutActivity;
import com.bridavel.juicessh.activities.LogViewerActivity;
import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.activities.ManageSnippetsActivity;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.activities.SettingsActivity;
import com.bridavel.juicessh.activities.SoftwareLicensesActivity;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.controllers.ApplicationClass;
import com.bridavel.juicessh.controllers.PinManager;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.views.ListviewSafeViewPager;
import com.bridavel.juicessh.widgets.ConnectionWidgetService;
import com.bridavel.util.QuickConnectPrompt;
import com.bridavel.util.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Start, home, database and settings pieces.
 * Run: mvn -B test -Dtest=CoreScreensTest
 */
@RunWith(AppHost.Runner.class)
public class CoreScreensTest {

    /** Nothing here may reach a real host: the API base URL points at a closed local port. */
    @Before
    public void localApi() {
        System.setProperty("app.api.url", "http://127.0.0.1:9");
    }

    /**
     * Removing the property after every test keeps the local URL override from reaching later
     * tests that run in the same JVM.
     */
    @After
    public void clearApi() {
        System.clearProperty("app.api.url");
    }

    /**
     * Robolectric keeps posted main-thread work queued until the looper is idled, so tests call
     * this after each step that shows a dialog or commits a fragment.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's part of a widget: records the widgets told that their data changed. */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgets extends ShadowAppWidgetManager {
        /**
         * Static so the test can read it after the activity has finished; nothing clears it, so
         * entries add up across any tests that install this shadow.
         */
        static final List<Integer> told = new ArrayList<>();

        /**
         * Replaces the framework call so the test sees which widget id the configuration screen
         * notified; the view id is ignored.
         */
        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            told.add(appWidgetId);
        }
    }

    /**
     * Scans every adapter row for the preference with the given key, casting each item to
     * Preference. A missing key throws an AssertionError instead of returning -1, so the test
     * fails at the lookup and not later at a click on a wrong row.
     */
    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) return i;
        throw new AssertionError("no preference " + key);
    }

    /**
     * The runner creates the application before the test, so the sign-in client and both jobs must
     * already exist. Each job must be persisted and repeat every 24 × 60 × 60 × 1000 = 86,400,000
     * ms.
     */
    @Test
    public void appStartBuildsSignInAndSchedulesTheDailyJobs() {
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        assertNotNull(app.getSignInClient());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (int id : new int[]{87253, 87254}) {
            JobInfo job = jobs.getPendingJob(id);
            assertNotNull("job " + id, job);
            assertTrue(job.isPersisted());
            assertEquals(24 * 60 * 60 * 1000L, job.getIntervalMillis());
        }
    }

    @Test
    public void cryptoRoundTripsAndRejectsWrongPassword() throws Exception {
        String enc = Crypto.encrypt("secret text", "pw1");
        assertNotNull(enc);
        assertNotEquals(enc, Crypto.encrypt("secret text", "pw1")); // random salt and IV
        assertEquals("secret text", Crypto.decrypt(enc, "pw1"));
        // A wrong password may either throw a CryptoException or decrypt to other text; the test
        // accepts both and only rejects getting the original plaintext back.
        try {
            String wrong = Crypto.decrypt(enc, "pw2");
            assertNotEquals("secret text", wrong);
        } catch (Crypto.CryptoException expected) {
        }
        // Null ciphertext must throw DecryptException; the fail() after the call catches a silent
        // return.
        try {
            Crypto.decrypt(null, "pw1");
            fail();
        } catch (Crypto.DecryptException expected) {
        }
        // Unlike decrypt, encrypt answers null input with null instead of throwing.
        assertNull(Crypto.encrypt(null, "pw1"));
        // Hasher is deterministic and yields 64 lowercase hex characters, which is 256 bits
        // written in hex.
        assertEquals(Hasher.hash("a"), Hasher.hash("a"));
        assertTrue(Hasher.hash("New User").matches("[0-9a-f]{64}"));
    }

    @Test
    public void accountAndDatabaseOpenWithTableConfig() throws Exception {
        // A plain activity is enough context; with no sign-in, getAccount gives the placeholder
        // account name and a password is already available.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("New User", User.getAccount(a));
        assertNotNull(User.getPassword(a));

        DAO<Snippet, UUID> dao = DB.createDao(Snippet.class, a);
        // Rows are counted first because the database may already hold snippets, so the check is
        // relative: N rows before means N + 1 after one create.
        int before = dao.queryForAll().size();
        Snippet s = new Snippet();
        s.name = "uptime";
        s.content = "uptime";
        dao.create(s);
        assertEquals(before + 1, dao.queryForAll().size());
        assertEquals("uptime", dao.queryForId(s.id).content);
    }

    @Test
    public void quickConnectBuildsTheConnectionUri() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener store the URI, because captured locals
        // must be effectively final.
        final Uri[] got = new Uri[1];
        QuickConnectPrompt p = new QuickConnectPrompt(a, new QuickConnectPrompt.QuickConnectPromptListener() {
            public void onConnect(Uri uri, boolean save) { got[0] = uri; }
            public void onCancel() { }
        });
        // The dialog is shown and the looper idled so its address field and type spinner exist
        // before they are set.
        p.show();
        idle();
        p.addressInput.setText("root@127.0.0.1:2222");
        p.typeSpinner.setSelection(1);
        assertEquals("mosh://root@127.0.0.1:2222", p.buildUri().toString());
        // An empty address gives null rather than a URI with only a scheme.
        p.addressInput.setText("");
        assertNull(p.buildUri());
        p.typeSpinner.setSelection(3);
        assertEquals("local://localhost", p.buildUri().toString());
    }

    @Test
    public void mainActivityShowsItsCards() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listview);
        StringBuilder titles = new StringBuilder();
        // Each card's view is built through the adapter, and the titles are joined with '|', so
        // each expected title is matched whole by its trailing separator.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list);
            titles.append(((TextView) card.findViewById(R.id.card_title)).getText()).append('|');
        }
        // Only containment is asserted, so these five cards must be present but others may be too.
        for (int title : new int[]{R.string.quick_connect, R.string.frequently_used_title, R.string.support_and_contact, R.string.settings, R.string.faq}) {
            assertTrue(titles.toString(), titles.toString().contains(main.getString(title) + "|"));
        }
    }

    @Test
    public void frequentlyUsedRowOpensTheTerminal() throws Exception {
        // Only create is run; that is enough for the pager to use the activity as a context and to
        // start activities from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // A telnet connection is saved and its use counter bumped once, making it the single
        // frequently used entry.
        Connection c = new Connection("127.0.0.1", 23);
        c.type = Connection.TYPE_TELNET;
        DB.createDao(Connection.class, main).create(c);
        ConnectionCounter.incrementCounter(c, main);

        // With three entries per page, one counted connection gives exactly one page that holds
        // one counter.
        FrequentlyUsedPagerAdapter pager = new FrequentlyUsedPagerAdapter(main, new ListviewSafeViewPager(main), 3);
        assertEquals(1, pager.getCount());
        assertEquals(1, pager.getCounters(0).size());
        assertEquals(c.id, pager.getCounters(0).get(0).connection.id);
        pager.openConnection(pager.getCounters(0).get(0).connection);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TerminalEmulatorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("telnet://" + c.id, started.getDataString());
    }

    @Test
    public void upgradeShowsTheChangelogOnce() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        User.getAccount(a);
        SessionCache cache = Session.getInstance().getTimeouts();
        // Stores 100 as the last-seen version code so it differs from the running version, which
        // is what makes initAppState start the changelog.
        cache.setVersionCode(a, 100);

        // The first call starts ChangelogActivity with 100 as previous_version and records the
        // current version code in the cache.
        AppSettings.initAppState(a);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangelogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(100, started.getIntExtra("previous_version", -1));
        assertEquals(AppSettings.getAppVersionCode(a), cache.getVersionCode(a));

        // The second call finds the stored code equal to the current one and starts nothing, so
        // the changelog appears once per upgrade.
        AppSettings.initAppState(a);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void settingsScreenListsItsPreferences() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The settings fragment sits in settings_container; the idle before this lookup makes sure
        // its commit has run.
        SettingsFragment f = (SettingsFragment) s.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertNotNull(f);
        assertNotNull(f.findPreference("pinlock:enabled"));
        Preference logout = f.findPreference("action:logout");
        assertNotNull(logout.getOnPreferenceClickListener());
        ListView list = f.getListView();
        // More than ten rows shows the whole preference list was inflated, not only the keys
        // looked up above.
        assertTrue(list.getAdapter().getCount() > 10);
    }

    @Test
    public void pinIsStoredAndChecked() {
        // An AppCompat activity is built because the PIN prompt is shown as a fragment and needs a
        // support fragment manager.
        androidx.fragment.app.FragmentActivity a = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        User.getAccount(a);
        User.storePin(a, "1234");
        assertEquals("1234", User.getPin(a));

        // result[0] counts correct entries and result[1] counts incorrect ones.
        final int[] result = new int[2];
        PinPromptFactory prompt = PinPromptFactory.newInstance(true, 1);
        prompt.setPinPromptListener(new PinManager.PinPromptListener() {
            public void onPinCorrect() { result[0]++; }
            public void onPinIncorrect() { result[1]++; }
            public void onCancel() { }
        });
        prompt.showPrompt(a);
        idle();
        assertTrue(prompt.isShowing());
        // A wrong PIN reports incorrect once and leaves the prompt open for another try.
        prompt.pinInput.setText("9999");
        prompt.checkPin();
        assertEquals(1, result[1]);
        assertTrue(prompt.isShowing());
        prompt.pinInput.setText("1234");
        prompt.checkPin();
        idle();
        assertEquals(1, result[0]);

        // Turning the lock on asks for a new PIN and stores it.
        assertFalse(new PinLockChangeListener(a).onPreferenceChange(new Preference(a), Boolean.TRUE));
        android.app.AlertDialog newPin = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) newPin.findViewById(R.id.input)).setText("4321");
        newPin.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("4321", User.getPin(a));
        assertTrue(Session.getInstance().getTimeouts().isPinlockEnabled(a));

        // With the lock on, the unlock check shows the PIN dialog.
        final boolean[] unlocked = {false};
        // Clears the static inProgress flag before this check, since it is shared across the
        // process and the earlier prompts in this test may have changed it.
        PinManager.inProgress.set(false);
        PinManager.checkPin(a, false, false, new PinManager.PinPromptSimpleListener() {
            public void onDialogShown(PinManager.PinPromptDialog dialog) { }
            public void onSuccess() { unlocked[0] = true; }
            public void onFailure() { }
        });
        idle();
        // The unlock prompt is added under the tag pinprompt; success is reported only after the
        // right PIN is checked, not when the dialog appears.
        PinPromptFactory unlock = (PinPromptFactory) a.getSupportFragmentManager().findFragmentByTag("pinprompt");
        assertNotNull(unlock);
        assertFalse(unlocked[0]);
        unlock.pinInput.setText("4321");
        unlock.checkPin();
        assertTrue(unlocked[0]);

        // Turning the lock off is accepted at once (true) and clears the enabled flag.
        assertTrue(new PinLockChangeListener(a).onPreferenceChange(new Preference(a), Boolean.FALSE));
        assertFalse(Session.getInstance().getTimeouts().isPinlockEnabled(a));
    }

    @Test
    public void simpleScreensStart() {
        LockoutActivity lockout = Robolectric.buildActivity(LockoutActivity.class).setup().get();
        assertNotNull(lockout.findViewById(R.id.time));

        SoftwareLicensesActivity licences = Robolectric.buildActivity(SoftwareLicensesActivity.class).setup().get();
        // The licences screen's text must mention ORMLite.
        assertTrue(((TextView) licences.findViewById(R.id.licenses_text)).getText().toString().contains("ORMLite"));
    }

    @Test
    public void snippetsAreBlockedInSettingsAndManagedOnTheirScreen() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        ListView prefs = ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container)).getListView();
        // Clears the intents started during setup so the next one read is the one caused by the
        // click.
        shadowOf(settings).clearNextStartedActivities();
        // Without a purchase, the snippets entry opens the purchase screen instead of the snippet
        // manager.
        prefs.performItemClick(null, position(prefs, "action:manageSnippets"), 0);
        assertEquals(PurchaseActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        ManageSnippetsActivity snippets = Robolectric.buildActivity(ManageSnippetsActivity.class).setup().get();
        idle();
        // The floating button opens the edit dialog; filling in the name and content and pressing
        // OK saves a new snippet.
        snippets.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.snippet_name_input)).setText("disk");
        ((EditText) edit.findViewById(R.id.snippet_content_input)).setText("df -h");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ListView list = snippets.listView;
        // The row is found by content because the list may hold other snippets; if the saved one
        // were missing, the loop would run past the adapter's end.
        int row = 0;
        while (!"df -h".equals(((Snippet) list.getAdapter().getItem(row)).content)) row++;
        // Copied into a final local so the anonymous menu item below can capture it.
        final int at = row;
        UUID id = ((Snippet) list.getAdapter().getItem(at)).id;
        assertEquals("disk", DB.createDao(Snippet.class, snippets).queryForId(id).name);

        View shown = list.getAdapter().getView(at, null, list);
        // Clicking the row reopens the dialog filled with that snippet, and saving updates the
        // same id rather than adding a row.
        list.performItemClick(shown, at, 0);
        idle();
        edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("df -h", ((EditText) edit.findViewById(R.id.snippet_content_input)).getText().toString());
        ((EditText) edit.findViewById(R.id.snippet_content_input)).setText("df -i");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("df -i", DB.createDao(Snippet.class, snippets).queryForId(id).content);

        // Context-menu info normally comes from a long press; this menu item supplies it directly
        // and points at the row, so delete acts on that snippet.
        snippets.onContextItemSelected(new RoboMenuItem(R.id.context_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(shown, at, 0);
            }
        });
        assertNull(DB.createDao(Snippet.class, snippets).queryForId(id));
        // The deleted snippet is gone from the list's adapter as well as from the database.
        for (int i = 0; i < list.getAdapter().getCount(); i++) assertNotEquals(id, ((Snippet) list.getAdapter().getItem(i)).id);
    }

    @Test
    public void versionLongPressShowsTheLogAndSendsItByMail() {
        // A known line is logged first so the viewer and the mail body can both be checked for it.
        Logger.error("CoreScreensTest", "a line to send");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        ListView prefs = ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container)).getListView();
        shadowOf(settings).clearNextStartedActivities();
        // The long press on the version row must be reported as handled and must open the log
        // viewer.
        assertTrue(prefs.getOnItemLongClickListener().onItemLongClick(prefs, null, position(prefs, "action:version"), 0));
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(LogViewerActivity.class.getName(), started.getComponent().getClassName());

        // The viewer is built from the exact intent the settings screen started, so it gets the
        // same extras.
        LogViewerActivity logs = Robolectric.buildActivity(LogViewerActivity.class, started).setup().get();
        idle();
        assertTrue(logs.logText.getText().toString().contains("a line to send"));
        shadowOf(logs).clickMenuItem(R.id.sendlogs);
        // Sending logs starts a chooser; the real send intent is wrapped in its EXTRA_INTENT and
        // carries the default address and the log text.
        Intent mail = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(logs.getString(R.string.default_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("a line to send"));
    }

    @Test
    @Config(shadows = LauncherWidgets.class)
    public void widgetConfigurationStoresTheChoiceAndTellsTheWidget() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A group with one member, so the widget's rows for that group should come to exactly one
        // connection.
        ConnectionGroup group = new ConnectionGroup("widget group");
        DB.createDao(ConnectionGroup.class, app).create(group);
        Connection member = new Connection("member.example", 22);
        DB.createDao(Connection.class, app).create(member);
        ConnectionGroupMembership membership = new ConnectionGroupMembership();
        membership.group = group;
        membership.connection = member;
        DB.createDao(ConnectionGroupMembership.class, app).create(membership);
        // The widget's settings live in a file named after the package plus _widget-77, where 77
        // is the widget id used throughout.
        SharedPreferences widget = app.getSharedPreferences(app.getPackageName() + "_widget-77", Context.MODE_PRIVATE);
        widget.edit().putString("widget:group", "-3").commit(); // the widget showed port forwards before
        // The service returns the row factory for widget 77, which reads that same settings file.
        ConnectionWidgetFactory rows = (ConnectionWidgetFactory) Robolectric.buildService(ConnectionWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 77));
        rows.loadConnections(); // the rows behind the widget's purchase gate
        Intent placed = new Intent(app, ConfigureWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 77);
        ActivityController<ConfigureWidgetActivity> c = Robolectric.buildActivity(ConfigureWidgetActivity.class, placed).setup();
        idle();
        ConfigureWidgetActivity.WidgetConfigFragment f = (ConfigureWidgetActivity.WidgetConfigFragment)
                c.get().getSupportFragmentManager().findFragmentById(R.id.configure_widget_holder);
        ListView list = f.getListView();
        // The group is chosen by the index of its id among the list preference's values. The first
        // update-frequency entry is then picked, which stores 3600.
        list.performItemClick(null, position(list, "widget:group"), 0);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(f.groupPreference.findIndexOfValue(group.id.toString()));
        list.performItemClick(null, position(list, "widget:update_frequency"), 0);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(f.groupPreference.getSummary().toString().contains("widget group"));

        // Saving finishes the activity; the result code and intent are read after pause.
        shadowOf(c.get()).clickMenuItem(R.id.widget_save);
        assertTrue(c.get().isFinishing());
        c.pause();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(77, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Exactly one data-changed notice was sent, and it was for widget 77.
        assertEquals(Arrays.asList(77), LauncherWidgets.told);
        assertEquals(group.id.toString(), widget.getString("widget:group", null));
        assertEquals("3600", widget.getString("widget:update_frequency", null));
        // Reloading after the save reads the newly stored group and returns its one member.
        rows.loadConnections();
        assertEquals(1, rows.getCount());
    }

    @Test
    public void bookclubConfirmGoesHome() {
        BookclubActivity b = Robolectric.buildActivity(BookclubActivity.class).setup().get();
        // Do-not-show-again is ticked on the confirm dialog first; the confirm menu item then
        // returns to the main screen.
        BookclubActivity.createConfirmDialog(b).setDontShowAgain(true);
        shadowOf(b).clickMenuItem(R.id.confirm);
        Intent started = shadowOf(b).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void restartAfterACrashReportsIt() {
        // Extras shaped like those of a restart after a crash; given them, MainActivity shows a
        // dialog and writes the message to the log.
        Intent crash = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("stacktrace", "java.lang.IllegalStateException: kaboom\n\tat X.y(X.java:3)")
                .putExtra("message", "kaboom").putExtra("file", "X.java").putExtra("line", 3)
                .putExtra("method", "y").putExtra("class", "X").putExtra("version", 130)
                .putExtra("android", 35).putExtra("device", "robolectric");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, crash).create().get();
        assertNotNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        boolean found = false;
        // All log entries are scanned because other lines may come before the crash line; found
        // stays true once any line matches.
        for (String line : Logger.getEntries(main)) found |= line.contains("kaboom");
        assertTrue(found);
    }

    @Test
    public void crashReportIsWrittenToTheLog() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ReportData data = new ReportData();
        data.put("message", "boom");
        data.putInt("line", 12);
        // The test only checks that the report's message reaches the local log.
        ErrorReporter.sendReport(a, data);
        boolean found = false;
        for (String line : Logger.getEntries(a)) found |= line.contains("boom");
        assertTrue(found);
    }
}
