package com.bridavel.juicessh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bridavel.juicessh.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavel.BaseTransport;
import com.bridavel.ConnectionSession;
import com.bridavel.Crypto;
import com.bridavel.FinalSshTransport;
import com.bridavel.GetsController;
import com.bridavel.LocalTransport;
import com.bridavel.MoshTransport;
import com.bridavel.SettingsFragment;
import com.bridavel.SshForwardTransport;
import com.bridavel.SshLocalPortForward;
import com.bridavel.TelnetTransport;
import com.bridavel.TestSshd;
import com.bridavel.juicessh.activities.AddressBookActivity;
import com.bridavel.juicessh.activities.SettingsActivity;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.connections.ConnectionManagerService;
import com.bridavel.juicessh.connections.transports.TerminalSessionProvider;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.pluginlibrary.IConnectionPluginService;
import com.bridavel.juicessh.pluginlibrary.IPluginService;
import com.bridavel.juicessh.pluginlibrary.ISftpPluginService;
import com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener;
import com.bridavel.juicessh.pluginlibrary.parcelables.ParcelableAttributesEntry;
import com.bridavel.juicessh.services.ConnectionPluginService;
import com.bridavel.juicessh.services.PluginService;
import com.bridavel.juicessh.services.SftpPluginService;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Host;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.views.TerminalView;

import dratevo.androidterm.emulatorview.TermSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Terminal sessions: SSH with the host-key prompt or a key, agent forwarding,
 * the bell, the input line and the key pager, resize, the context menu, a
 * local port forward and Mosh over a real sshd on 127.0.0.1, a session sent to the
 * background, resumed and disconnected with its key, plug-ins' commands on a live session
 * and SFTP listing during a download on a background session, typing into
 * such a session, bringing it to the front, its end callback and its stop, the
 * local shell (the host's bash stands in for the packaged one), a telnet login, a jump
 * host, a command run by intent and the re-prompt after a wrong password, each
 * started through the terminal screen or the model as the app starts them.
 */
@RunWith(AppHost.Runner.class)
public class TerminalSshTest {

    /**
     * A new server per test, started in setUp and stopped in tearDown. Its dir holds test files
     * and its log.
     */
    private TestSshd sshd;
    private Application app;
    private Identity identity;
    /**
     * Set by open(), appPasswordPrompt and a few tests. Methods that read it must run after one of
     * these.
     */
    private TerminalEmulatorActivity tea;

    @Before
    public void setUp() throws Exception {
        sshd = new TestSshd();
        app = RuntimeEnvironment.getApplication();
        User.getAccount(app);
        // The service's binder is registered for its component name, so the screens' bindService
        // gets this instance without a real service start.
        ConnectionManagerService service = Robolectric.buildService(ConnectionManagerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionManagerService.class), service.onBind(null));
        identity = new Identity(TestSshd.USER);
        // The password is stored as ciphertext under User.getPassword(app), the key the connection
        // is expected to decrypt with. undecryptablePasswordIsNotSentToTheServer uses a different
        // key on purpose.
        identity.password = Crypto.encrypt(TestSshd.PASSWORD, User.getPassword(app));
        DB.createDao(Identity.class, app).create(identity);
    }

    @After
    public void tearDown() {
        sshd.stop();
    }

    /**
     * Every connection targets the same sshd port, and the row is saved before it is linked to the
     * shared identity. Calling this twice gives two separate rows, which the jump-host test uses.
     */
    private Connection connection(int type, String moshCommand) throws Exception {
        Connection c = new Connection("127.0.0.1", sshd.port);
        c.type = type;
        c.moshCommand = moshCommand;
        DB.createDao(Connection.class, app).create(c);
        c.setIdentity(identity, app);
        return c;
    }

    /**
     * waitFor fails if the host-key dialog never shows, so open() suits only hosts whose key is
     * not yet stored. Waiting for both fields matters because the transport is read from
     * connectionSession and the terminal from the provider.
     */
    private TermSession open(String uri, Class<?> transportType) throws Exception {
        tea = Robolectric.buildActivity(TerminalEmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().visible().get();
        waitFor("the host-key prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the session", () -> tea.connectionSession != null && tea.sessionProvider != null);
        BaseTransport transport = tea.connectionSession.getTransport();
        assertTrue(transportType.isInstance(transport));
        return ((TerminalSessionProvider) transport).getTermSession();
    }

    @Test
    public void sshSessionAcceptsTheHostKeyAndRunsTheShell() throws Exception {
        Connection c = connection(Connection.TYPE_SSH, null);
        final TermSession session = open("ssh://" + c.id, FinalSshTransport.class);
        session.write("echo ssh-$((6*7))\n");
        waitFor("the shell's output", () -> session.getTranscriptText().contains("ssh-42"));
        // Accepting the key must store exactly one Host row for the address.
        assertEquals(1, DB.createDao(Host.class, app).queryForEq("hostname", "127.0.0.1").size());
    }

    @Test
    public void localhostHostKeyIsCheckedToo() throws Exception {
        Connection c = connection(Connection.TYPE_SSH, null);
        // The address is changed and saved before open(), so the prompt and the stored Host use
        // "localhost" rather than the IP.
        c.address = "localhost";
        DB.createDao(Connection.class, app).update(c);
        open("ssh://" + c.id, FinalSshTransport.class); // waits for the host-key prompt
        assertEquals(1, DB.createDao(Host.class, app).queryForEq("hostname", "localhost").size());
    }

    @Test
    public void localForwardClosesARefusedClientAndCarriesTheServersBytes() throws Exception {
        // The list collects the state extra of every connection-state broadcast, -1 when it is
        // absent. The wait for STATE_CONNECTED reads it.
        final List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra("state", -1));
            }
        }, new IntentFilter("com.bridavel.juicessh.connection.state"));
        PortForward forward = new PortForward();
        forward.name = "sshd";
        forward.connection = connection(Connection.TYPE_SSH, null);
        forward.mode = PortForward.MODE_LOCAL;
        forward.host = "127.0.0.1";
        // Both sockets close at the end of the try. The forward can then bind the first port, and
        // nothing listens on the second until the target socket below.
        try (ServerSocket free = new ServerSocket(0); ServerSocket target = new ServerSocket(0)) {
            forward.localPort = free.getLocalPort();
            forward.remotePort = target.getLocalPort(); // nothing listens there at first
        }
        DB.createDao(PortForward.class, app).create(forward);
        AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        forward.toggle(book, null);
        waitFor("the host-key prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the forward", () -> states.contains(ConnectionSession.STATE_CONNECTED));
        // With the remote port refused, the forward accepts the local client and closes it. read()
        // returns -1 (end of stream) instead of timing out after 5 seconds.
        try (Socket refused = new Socket("127.0.0.1", forward.localPort)) {
            refused.setSoTimeout(5000);
            assertEquals(-1, refused.getInputStream().read());
        }
        // Now the remote port listens with a backlog of 1. The bytes the accepted socket writes
        // must arrive through the forward, and readFully waits for exactly 6 of them.
        try (ServerSocket target = new ServerSocket(forward.remotePort, 1, InetAddress.getByName("127.0.0.1"));
             Socket socket = new Socket("127.0.0.1", forward.localPort)) {
            target.setSoTimeout(10000);
            target.accept().getOutputStream().write("served".getBytes());
            byte[] got = new byte[6];
            new DataInputStream(socket.getInputStream()).readFully(got);
            assertEquals("served", new String(got));
        }
        // Turned off, the forward gives its port back, so it can be turned on again.
        forward.toggle(book, null);
        // Binding the local port succeeds only once the forward has released it, so the test polls
        // until that bind works.
        waitFor("the forward's port to be free", () -> {
            try (ServerSocket again = new ServerSocket(forward.localPort, 1, InetAddress.getByName("127.0.0.1"))) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void moshSessionRunsTheShell() throws Exception {
        // The native binaries are installed before the Mosh transport needs them.
        AppHost.installNativeBinaries(app);
        Connection c = connection(Connection.TYPE_MOSH, "mosh-server new -s -l LANG=C.UTF-8");
        final TermSession session = open("mosh://" + c.id, MoshTransport.class);
        session.write("echo mosh-$((6*7))\n");
        waitFor("the shell's output", () -> session.getTranscriptText().contains("mosh-42"));
    }

    @Test
    public void pluginsRunTenCommandsInARowOnALiveSession() throws Exception {
        Connection c = connection(Connection.TYPE_SSH, null);
        open("ssh://" + c.id, FinalSshTransport.class);
        IPluginService plugin = (IPluginService) Robolectric.buildService(PluginService.class).create().get().onBind(null);
        final List<List<String>> runs = new ArrayList<>();
        // All ten commands start before any result is read, so they overlap on one session. Each
        // prints 2000 lines and then exits with its own index.
        for (int i = 0; i < 10; i++) { // with the shell, more sessions than sshd's default MaxSessions
            // Callbacks arrive on other threads while the test thread reads the list, hence
            // CopyOnWriteArrayList.
            final List<String> got = new CopyOnWriteArrayList<>();
            runs.add(got);
            plugin.executeCommand(tea.connectionSession.chainId, tea.connectionSession.sessionKey.toString(), "seq 2000; exit " + i, new ISessionExecuteListener.Stub() {
                // All three callbacks append to the same list, so each run's list records its
                // output lines, any errors and the exit.
                public void onError(String line) { got.add(line); }
                public void onOutput(int id, String error) { got.add(error); }
                public void onExit(int exitCode) { got.add("exit " + exitCode); }
                public IBinder asBinder() { return this; }
            });
        }
        for (int i = 0; i < 10; i++) {
            final List<String> got = runs.get(i);
            waitFor("the command's exit", () -> got.size() > 0 && got.get(got.size() - 1).startsWith("exit"));
            // 2001 entries are the 2000 lines of seq plus the exit entry, with no errors. Checking
            // entry 2000 for "exit i" shows each exit reached the listener of its own command.
            assertEquals(2001, got.size());
            assertEquals("exit " + i, got.get(2000));
        }
    }

    @Test
    public void pluginsListFilesDuringADownloadWithPauseAndResume() throws Exception {
        // The background start gives the session's id and key through its result intent, and the
        // SFTP calls below use them.
        Intent session = startInBackground(connection(Connection.TYPE_SSH, null));
        int chainId = session.getIntExtra("session_id", -1);
        String key = session.getStringExtra("session_key");

        // 16 << 20 is 16777216 bytes (16 MiB) per file, large enough that the download is still
        // running when the listing is asked for.
        final long size = 16 << 20;
        for (String name : new String[]{"a", "b"}) {
            try (RandomAccessFile f = new RandomAccessFile(sshd.dir.resolve(name).toFile(), "rw")) {
                f.setLength(size);
            }
            // setReadable(true, false) lets every user read the file, including the account sshd
            // serves.
            sshd.dir.resolve(name).toFile().setReadable(true, false);
        }
        final File local = app.getCacheDir();
        ISftpPluginService sftp = (ISftpPluginService) Robolectric.buildService(SftpPluginService.class).create().get().onBind(null);
        sftp.transferFiles(chainId, key, new String[]{sshd.dir + "/a", sshd.dir + "/b"}, new String[]{local.getPath()}, new String[0], null);
        // Waiting for the first bytes of a ensures the listing below runs during the transfer.
        waitFor("the download", () -> new File(local, "a").length() > 0);

        final List<String> got = new CopyOnWriteArrayList<>();
        sftp.getFileAttributes(chainId, key, "/etc", new IAttributesEntryListener.Stub() {
            public void onEntries(ParcelableAttributesEntry[] entries) { got.add("entries " + entries.length); }
            public void onResult(String path) { got.add(path); }
            public void onError(String error) { got.add(error); }
            public IBinder asBinder() { return this; }
        });
        waitFor("the listing", () -> !got.isEmpty());
        // The first callback must be an entries count of at least 1. The regex rejects 0 and
        // counts with a leading zero, and the list is printed if the match fails.
        assertTrue(got.toString(), got.get(0).matches("entries [1-9][0-9]*"));

        final GetsController job = (GetsController) SftpPluginService.jobs.lastElement();
        Uri uri = Uri.parse("sftp://" + job.jobId);
        // Pause and resume go straight to the receiver, in that order. The transfer must still
        // finish both files at full size afterwards.
        new SftpPluginService.Receiver().onReceive(app, new Intent("com.bridavel.juicessh.action.SFTP_PAUSE", uri));
        new SftpPluginService.Receiver().onReceive(app, new Intent("com.bridavel.juicessh.action.SFTP_RESUME", uri));
        waitFor("both files", () -> new File(local, "a").length() == size && new File(local, "b").length() == size);
    }

    @Test
    public void inputLineSendsOneLinePerEnter() throws Exception {
        Connection c = connection(Connection.TYPE_SSH, null);
        final TermSession session = open("ssh://" + c.id, FinalSshTransport.class);
        // The shell blocks on two reads, so the printed "[abc][def]" shows two separate lines
        // arrived in order.
        session.write("read a; read b; echo \"[$a][$b]\"\n");
        EditText input = tea.keyboardAdapter.getInputView();
        input.setText("abc");
        // The first line is sent by an Enter key press (down, then up) and the second by the IME
        // Done action. Both paths must send the line.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        input.setText("def");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("both lines read", () -> session.getTranscriptText().contains("[abc][def]"));
    }

    @Test
    public void localShellOutputReachesTheTerminal() throws Exception {
        AppHost.installNativeBinaries(app);
        // A local session shows no host-key prompt, so open() is not used. The local tea hides the
        // field.
        final TerminalEmulatorActivity tea = Robolectric.buildActivity(TerminalEmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("local://localhost"))).setup().visible().get();
        waitFor("the local session", () -> tea.connectionSession != null && tea.sessionProvider != null);
        final BaseTransport transport = tea.connectionSession.getTransport();
        assertTrue(transport instanceof LocalTransport);
        final TermSession session = ((TerminalSessionProvider) transport).getTermSession();
        session.write("echo conn-$((6*7))\n");
        waitFor("the shell's output", () -> session.getTranscriptText().contains("conn-42"));
        // Closing the session must also stop the shell's transport, and the test polls until
        // isRunning is false.
        tea.connectionSession.close();
        waitFor("the shell to end", () -> !transport.isRunning());
    }

    @Test
    public void keyWithoutPassphraseLogsIn() throws Exception {
        Path key = sshd.newKey("id_rsa", "rsa", "");
        // A null password leaves the key as the only way to log in. The empty passphrase is stored
        // as plain text here, while agentSwitchForwardsTheLoginKey encrypts its empty passphrase.
        identity.password = null;
        identity.privatekey = Crypto.encrypt(new String(Files.readAllBytes(key)), User.getPassword(app));
        identity.privatekeyPassword = ""; // as the identity editor stores a key without a passphrase
        DB.createDao(Identity.class, app).update(identity);
        final TermSession session = open("ssh://" + connection(Connection.TYPE_SSH, null).id, FinalSshTransport.class);
        session.write("echo key-$((6*7))\n");
        waitFor("the shell's output", () -> session.getTranscriptText().contains("key-42"));
    }

    /** Taps the settings screen's row of the given key. */
    private void tapSetting(String key) {
        // The first idle lets the fragment fill its list. Each matching row is clicked with a real
        // row view, and the second idle runs what the click posted, such as a dialog. Tests call
        // this before opening a connection, so the setting is already in effect.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agentSwitchForwardsTheLoginKey() throws Exception {
        // The agent switch is set before the identity and the connection exist.
        tapSetting("ssh:agent");
        Path key = sshd.newKey("id_ed25519", "ed25519", "");
        identity.privatekey = Crypto.encrypt(new String(Files.readAllBytes(key)), User.getPassword(app));
        identity.privatekeyPassword = Crypto.encrypt("", User.getPassword(app));
        DB.createDao(Identity.class, app).update(identity);
        final TermSession session = open("ssh://" + connection(Connection.TYPE_SSH, null).id, FinalSshTransport.class);
        session.write("ssh-add -l\n");
        // ssh-keygen -lf prints the bit count, the fingerprint, the comment and the type,
        // separated by spaces. Field 1 is the fingerprint, which ssh-add -l on the server lists
        // for a forwarded key.
        final String fingerprint = TestSshd.run("ssh-keygen", "-lf", key + ".pub").split(" ")[1];
        waitFor("the forwarded key", () -> session.getTranscriptText().contains(fingerprint));
    }

    @Test
    public void bellSettingVibratesOnABell() throws Exception {
        tapSetting("terminal:bell_mode");
        // The bell setting opens a choice dialog, and item 1 is picked. The test then expects a
        // 100 ms vibration when a bell arrives.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        final TermSession session = open("ssh://" + connection(Connection.TYPE_SSH, null).id, FinalSshTransport.class);
        // The Java string sends printf '\a' to the shell, which prints the bell character into the
        // terminal.
        session.write("printf '\\a'\n");
        waitFor("the vibration", () -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 100);
    }

    /** Starts the connection as a plug-in does, in the background, and gives the session's id and key. */
    private Intent startInBackground(Connection c) throws Exception {
        // The background extra makes the screen finish once the session is up. Its result intent
        // then carries session_id and session_key. The local tea hides the field, which stays
        // unset here.
        final TerminalEmulatorActivity tea = Robolectric.buildActivity(TerminalEmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://" + c.id)).putExtra("background", true)).setup().get();
        waitFor("the host-key prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the session's id", tea::isFinishing);
        return shadowOf(tea).getResultIntent();
    }

    @Test
    public void pluginsTypeIntoABackgroundSessionBringItToFrontAndStopIt() throws Exception {
        Intent started = startInBackground(connection(Connection.TYPE_SSH, null));
        int chainId = started.getIntExtra("session_id", -1);
        String key = started.getStringExtra("session_key");
        IPluginService plugin = (IPluginService) Robolectric.buildService(PluginService.class).create().get().onBind(null);
        // The command is written while no screen shows the session. Its output is checked only
        // after the session comes to the front.
        plugin.writeToSession(chainId, key, "echo plug-$((6*7))\n");
        plugin.pauseSession(chainId, key);
        // pauseSession brings the session to the front with a resume URI for the chain id and the
        // same key. That intent is used to build the new screen.
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals("ssh://" + chainId + "/resume", front.getDataString());
        assertEquals(key, front.getStringExtra("session_key"));
        tea = Robolectric.buildActivity(TerminalEmulatorActivity.class, front).setup().visible().get();
        waitFor("the session in front", () -> tea.sessionProvider != null);
        waitFor("the typed command's output", () -> tea.sessionProvider.getTermSession().getTranscriptText().contains("plug-42"));

        final boolean[] finished = {false};
        IConnectionPluginService connections = (IConnectionPluginService) Robolectric.buildService(ConnectionPluginService.class).create().get().onBind(null);
        connections.startSession(chainId, key, new ISessionFinishedListener.Stub() {
            public void onFinished() { finished[0] = true; }
            public IBinder asBinder() { return this; }
        });
        // Idling runs any main-looper work that startSession queued before the transport is read
        // and the session stopped.
        shadowOf(Looper.getMainLooper()).idle();
        final BaseTransport transport = tea.connectionSession.getTransport();
        connections.stopSession(chainId, key);
        // Stopping must end the transport and then call the listener that startSession registered.
        waitFor("the session to close", () -> transport.ended.get());
        waitFor("the finished callback", () -> finished[0]);
    }

    /** Waits for a shown dialog other than the given one and returns it. */
    private static AlertDialog nextDialog(String what, final AlertDialog previous) throws InterruptedException {
        // The comparison is by reference, so a null previous accepts any showing dialog. Idling
        // lets the dialog finish its setup before the test reads its buttons or views.
        waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * While a file is still missing, an empty result makes contains() false, so the caller's
     * waitFor keeps polling instead of failing.
     */
    private static byte[] readOrEmpty(Path path) {
        try {
            return Files.readAllBytes(path);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Test
    public void telnetSessionLogsInAndRunsTheShell() throws Exception {
        int port;
        // The free port is closed at once so inetd can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final Path conf = sshd.dir.resolve("inetd.conf");
        // Each inetd.conf line names the port, socket type, protocol, wait mode, user, server path
        // and argv[0].
        Files.write(conf, (port + " stream tcp nowait root /usr/sbin/telnetd telnetd\n").getBytes());
        // -d keeps inetd in the foreground with debug output. Merging stderr into inetd.log lets
        // the test wait for the "registered" line before connecting.
        Process inetd = new ProcessBuilder("/usr/sbin/inetutils-inetd", "-d", conf.toString())
                .redirectErrorStream(true).redirectOutput(sshd.dir.resolve("inetd.log").toFile()).start();
        try {
            waitFor("the telnet server", () -> new String(readOrEmpty(sshd.dir.resolve("inetd.log"))).contains("registered"));
            tea = Robolectric.buildActivity(TerminalEmulatorActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("telnet://127.0.0.1:" + port))).setup().visible().get();
            waitFor("the session", () -> tea.connectionSession != null && tea.sessionProvider != null);
            assertTrue(tea.connectionSession.getTransport() instanceof TelnetTransport);
            final TermSession session = ((TerminalSessionProvider) tea.connectionSession.getTransport()).getTermSession();
            waitFor("the login prompt", () -> session.getTranscriptText().contains("login:"));
            // The telnet session takes \r as the line end for the login, the password and the
            // command.
            session.write(TestSshd.USER + "\r");
            waitFor("the password prompt", () -> session.getTranscriptText().contains("Password:"));
            session.write(TestSshd.PASSWORD + "\r");
            // The test waits for the transcript to end in "$", the shell's prompt, before typing
            // the command.
            waitFor("the shell's prompt", () -> session.getTranscriptText().trim().endsWith("$"));
            session.write("echo telnet-$((6*7))\r");
            waitFor("the shell's output", () -> session.getTranscriptText().contains("telnet-42"));
        } finally {
            // finally stops inetd even when a wait fails, so it does not outlive the test.
            inetd.destroy();
        }
    }

    @Test
    public void jumpHostCarriesTheSessionThroughItsForward() throws Exception {
        Connection target = connection(Connection.TYPE_SSH, null);
        // The via connection is a second row for the same sshd. The target session therefore goes
        // through a forward on the first hop.
        target.via = connection(Connection.TYPE_SSH, null);
        DB.createDao(Connection.class, app).update(target);
        final TermSession session = open("ssh://" + target.id, FinalSshTransport.class);
        session.write("echo hop-$((6*7))\n");
        waitFor("the shell's output", () -> session.getTranscriptText().contains("hop-42"));
        // Member 0 of the chain is the hop. One accepted connection on its first forward shows the
        // terminal's session went through it exactly once.
        SshForwardTransport hop = (SshForwardTransport) tea.connectionSession.chain.members.get(0);
        assertEquals(1, ((SshLocalPortForward) hop.forwards.get(0)).acceptedCount);
    }

    @Test
    public void runIntentRunsTheCommandOnTheServer() throws Exception {
        // setWritable(true, false) makes the directory writable by every user, so the command run
        // by sshd can create the output file.
        sshd.dir.toFile().setWritable(true, false);
        final Path out = sshd.dir.resolve("ran");
        Connection c = connection(Connection.TYPE_SSH, null);
        // The /run path with the command and background extras runs the command without a
        // terminal. Only the file it writes shows the result.
        Robolectric.buildActivity(TerminalEmulatorActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://" + c.id + "/run"))
                .putExtra("command", "echo run-$((6*7)) > " + out).putExtra("background", true)).setup();
        nextDialog("the host-key prompt", null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the command's output", () -> new String(readOrEmpty(out)).contains("run-42"));
    }

    /** Connects with the identity's password stored as given, declines the server's prompt and returns the app's. */
    private AlertDialog appPasswordPrompt(String storedPassword) throws Exception {
        // The stored password is used as given, so callers pass ciphertext under a key of their
        // choice.
        identity.password = storedPassword;
        DB.createDao(Identity.class, app).update(identity);
        Connection c = connection(Connection.TYPE_SSH, null);
        tea = Robolectric.buildActivity(TerminalEmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://" + c.id))).setup().visible().get();
        AlertDialog hostKey = nextDialog("the host-key prompt", null);
        hostKey.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each step waits for a dialog other than the previous one. Declining the server's prompt
        // with the negative button brings up the app's own password prompt, which is returned.
        AlertDialog server = nextDialog("the server's password prompt", hostKey);
        server.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return nextDialog("the app's password prompt", server);
    }

    @Test
    public void wrongPasswordPromptsAgainAndTheRightOneLogsIn() throws Exception {
        AlertDialog prompt = appPasswordPrompt(Crypto.encrypt("wrong-pass", User.getPassword(app)));
        // After the wrong password is rejected, the chain's log view already holds text.
        assertTrue(tea.connectionSession.chain.logView.getText().length() > 0);
        ((EditText) prompt.findViewById(R.id.password_input)).setText(TestSshd.PASSWORD);
        // The right password typed into the app's prompt must complete the login on the same
        // screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the session", () -> tea.connectionSession != null && tea.sessionProvider != null);
        final TermSession session = ((TerminalSessionProvider) tea.connectionSession.getTransport()).getTermSession();
        session.write("echo retry-$((6*7))\n");
        waitFor("the shell's output", () -> session.getTranscriptText().contains("retry-42"));
    }

    @Test
    public void undecryptablePasswordIsNotSentToTheServer() throws Exception {
        // Encrypted under another key, the password cannot be decrypted. The server log must then
        // show no failed-password attempt, so nothing was sent.
        appPasswordPrompt(Crypto.encrypt(TestSshd.PASSWORD, "another-key"));
        assertFalse(new String(readOrEmpty(sshd.dir.resolve("sshd.log"))).contains("Failed password"));
    }

    @Test
    public void backgroundedSessionResumesWithItsKeyAndDisconnects() throws Exception {
        final TermSession session = open("ssh://" + connection(Connection.TYPE_SSH, null).id, FinalSshTransport.class);
        final ConnectionSession chain = tea.connectionSession;
        // Back shows a dialog whose positive button keeps the session running while the screen
        // finishes.
        tea.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // keep running
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tea.isFinishing());
        // Resuming needs the chain id in the URI and the session key as an extra.
        Intent resume = new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://" + chain.id + "/resume")).putExtra("session_key", chain.sessionKey.toString());
        final TerminalEmulatorActivity resumed = Robolectric.buildActivity(TerminalEmulatorActivity.class, resume).setup().visible().get();
        waitFor("the resumed terminal", () -> resumed.terminalView != null && resumed.terminalView.getParent() != null);
        // The resumed screen must show the same TermSession, and new input must still reach the
        // shell.
        assertEquals(session, resumed.terminalView.getTermSession());
        session.write("echo resumed-$((6*7))\n");
        waitFor("the shell's output", () -> session.getTranscriptText().contains("resumed-42"));
        // A copy of the resume intent with the /disconnect path carries the same key. It must
        // disconnect the transport and finish the resumed screen.
        Robolectric.buildActivity(TerminalEmulatorActivity.class, new Intent(resume).setData(Uri.parse("ssh://" + chain.id + "/disconnect"))).setup();
        waitFor("the session to close", () -> !chain.getTransport().isConnected() && resumed.isFinishing());
    }

    @Test
    public void connectPathOpensTheSavedConnection() throws Exception {
        // The /connect path must open the saved connection like the bare URI, including the
        // host-key prompt.
        open("ssh://" + connection(Connection.TYPE_SSH, null).id + "/connect", FinalSshTransport.class);
    }

    @Test
    public void startCommandAfterTheIdleTimerEndedKeepsTheService() throws Exception {
        ConnectionManagerService service = Robolectric.buildService(ConnectionManagerService.class).create().get();
        // The first start with a null intent, then an empty chain list, let the idle timer thread
        // run. join() waits for it to end, and the second start must not throw. stopPoller cleans
        // up.
        service.onStartCommand(null, 0, 1);
        service.addChains(new ConnectionSession[0]);
        service.idleTimerThread.join();
        service.onStartCommand(null, 0, 2);
        service.stopPoller();
    }

    @Test
    public void resizedTerminalResizesThePty() throws Exception {
        final TermSession session = open("ssh://" + connection(Connection.TYPE_SSH, null).id, FinalSshTransport.class);
        final TerminalView view = tea.terminalView;
        // Height is the top margin plus 12 character rows. Width is 40 character widths rounded
        // up, so exactly 40 columns fit.
        final int height = view.getTopOfScreenMargin() + 12 * (int) view.getCharacterHeight();
        view.setLayoutParams(new RelativeLayout.LayoutParams((int) Math.ceil(40 * view.getCharacterWidth()), height));
        waitFor("the new layout", () -> view.getHeight() == height);
        session.write("echo size-$((6*7)); stty size\n");
        // stty size prints rows then columns. The text must follow the echo line directly, so only
        // a size of 12 by 40 matches.
        waitFor("the new size", () -> session.getTranscriptText().contains("size-42\n12 40"));
    }

    @Test
    public void keyPagerKeysSendTheirBytes() throws Exception {
        final TermSession session = open("ssh://" + connection(Connection.TYPE_SSH, null).id, FinalSshTransport.class);
        // Raw mode without echo passes each key byte unchanged. head -c 8 reads exactly eight
        // bytes, od -An -tx1 prints them in hex without offsets, and stty sane restores the
        // terminal.
        session.write("stty raw -echo; echo raw-$((6*7)); head -c 8 | od -An -tx1; stty sane\n");
        waitFor("the raw terminal", () -> session.getTranscriptText().contains("raw-42"));
        tea.terminalView.requestFocus(); // the view takes the focus when its window shows, which the host does not report
        View keys = tea.keyboardAdapter.getKeysView();
        keys.findViewWithTag("-2").performClick(); // Ctrl, then a typed c
        // After Ctrl on the key pager, the c comes in through the view's input connection, as a
        // keyboard would type it.
        tea.terminalView.onCreateInputConnection(new EditorInfo()).commitText("c", 1);
        for (String key : new String[]{"61", "-1", "-4", "-11"}) keys.findViewWithTag(key).performClick(); // Tab, |, Esc, F1
        // The expected text is the eight bytes in the order the keys were pressed.
        waitFor("the bytes", () -> session.getTranscriptText().contains("03 09 7c 1b 1b 5b 5b 41"));
    }

    /** Opens the terminal's context menu with the Menu key and picks the item of that title. */
    private void contextMenu(int title) {
        // The Menu key down event opens the menu dialog, and idling lets it show.
        tea.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The loop has no bound of its own. It relies on the menu holding an item with that title.
        for (int i = 0; ; i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contextMenuCopiesPastesAndSavesTheTranscript() throws Exception {
        final TermSession session = open("ssh://" + connection(Connection.TYPE_SSH, null).id, FinalSshTransport.class);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is filled before Paste is picked, so the pasted line runs in the shell.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "echo pasted-$((6*7))\n"));
        contextMenu(R.string.paste);
        waitFor("the pasted command's output", () -> session.getTranscriptText().contains("pasted-42"));
        contextMenu(R.string.copy_all);
        // Copy All asks for confirmation. The positive button puts the transcript on the
        // clipboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("pasted-42"));
        contextMenu(R.string.save_to_file);
        Uri file = Uri.parse("content://documents/transcript.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The output stream is registered for the URI before the result is delivered, so the saved
        // transcript is written into the byte buffer.
        shadowOf(tea.getContentResolver()).registerOutputStream(file, saved);
        shadowOf(tea).receiveResult(shadowOf(tea).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(saved.toString().contains("pasted-42"));
    }
}
