package com.bridavel;

import static org.junit.Assert.*;

import android.app.Activity;

import com.bridavel.libssh.adapter.SSHAuthenticator;
import com.bridavel.libssh.adapter.SSHPortForward;
import com.bridavel.libssh.adapter.SSHSftp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.bridavel.juicessh.AppHost;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The SSH client layer against a real local sshd (TestSshd). */
@RunWith(AppHost.Runner.class)
@Config(application = android.app.Application.class)
public class SshClientTest {
    static TestSshd sshd;
    static Path ed25519, rsa;
    static int echoPort;
    static String fingerprint;

    @BeforeClass
    public static void setUp() throws Exception {
        sshd = new TestSshd();
        ed25519 = sshd.newKey("id_ed25519", "ed25519", "");
        rsa = sshd.newKey("id_rsa", "rsa", "secret-pp", "-m", "PEM");
        ServerSocket echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        echoPort = echo.getLocalPort();
        daemon(() -> {
            while (true) {
                Socket s = echo.accept();
                daemon(() -> { s.getInputStream().transferTo(s.getOutputStream()); s.close(); return null; });
            }
        });
    }

    @AfterClass
    public static void tearDown() {
        sshd.stop();
    }

    interface Job { Object run() throws Exception; }

    static void daemon(Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception ignored) { } });
        t.setDaemon(true);
        t.start();
    }

    static SSHClient connect(String password, Path key, String passphrase, SSHAuthenticator.InteractiveAuthenticator kbd) throws Exception {
        SSHClient client = new SSHClient(new SshConfig());
        client.setHostname("127.0.0.1");
        client.setPort(sshd.port);
        client.setUsername(TestSshd.USER);
        if (password != null) client.authenticateWithPassword(password);
        if (key != null) client.authenticateWithUserPassword(new String(Files.readAllBytes(key)), passphrase);
        if (kbd != null) client.setInteractiveAuthenticator(kbd);
        client.connect(new SSHClient.HostKeyVerifier() {
            @Override
            public boolean verify(String hostname, String fp, String publicKey) {
                fingerprint = fp;
                return true;
            }
        });
        return client;
    }

    static int errorOf(String password, Path key, String passphrase) {
        try {
            connect(password, key, passphrase, null);
            return -1;
        } catch (Exception e) {
            return ((SshException) e).getErrorCode();
        }
    }

    static int exec(SSHClient client, String command, List<String> lines) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger status = new AtomicInteger();
        client.startCommand(command, new CommandExecutor.CommandListener() {
            @Override public void onOutputLine(String line) { lines.add(line); }
            @Override public void onCompleted(int exitStatus) { status.set(exitStatus); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return status.get();
    }

    @Test
    public void passwordLoginRunsCommandAndHostKeyMatchesSshKeygen() throws Exception {
        SSHClient client = connect(TestSshd.PASSWORD, null, null, null);
        List<String> lines = new ArrayList<>();
        assertEquals(3, exec(client, "echo hello; echo world; exit 3", lines));
        assertEquals(Arrays.asList("hello", "world"), lines);
        assertEquals(TestSshd.run("ssh-keygen", "-lf", sshd.dir + "/host_key.pub").split(" ")[1], fingerprint);
        client.disconnect();
    }

    @Test
    public void keyLoginsAndKeyboardInteractive() throws Exception {
        assertTrue(connect(null, ed25519, null, null).isAuthenticated());
        assertTrue(connect(null, rsa, "secret-pp", null).isAuthenticated());
        AtomicInteger prompts = new AtomicInteger();
        SSHClient client = connect(null, null, null, new SSHAuthenticator.InteractiveAuthenticator() {
            public String getPromptAnswer(String prompt, boolean verify) { prompts.incrementAndGet(); return TestSshd.PASSWORD; }
            public String getAnswer(boolean verify) { prompts.incrementAndGet(); return TestSshd.PASSWORD; }
            public boolean shouldRetry() { return false; }
        });
        assertTrue(client.isAuthenticated());
        assertTrue(prompts.get() > 0);
    }

    @Test
    public void wrongPasswordAndWrongPassphraseGiveTheirOwnErrors() {
        assertEquals(SshException.AUTH_REQUIRED.getCode(), errorOf("wrong", null, null));
        assertEquals(SshException.BAD_PASSPHRASE.getCode(), errorOf(null, rsa, "wrong-pp"));
    }

    /** Connects to 127.0.0.1:port (retrying while it is not up), sends hello, reads reply, then echoes 1 MB. */
    static byte[] roundTrip(int port, byte[] hello, int replyLength) throws Exception {
        Socket socket = null;
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
        socket.setSoTimeout(20000);
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out.write(hello);
        byte[] reply = new byte[replyLength];
        in.readFully(reply);
        byte[] payload = new byte[1 << 20];
        new Random(1).nextBytes(payload);
        daemon(() -> { out.write(payload); out.flush(); return null; });
        byte[] back = new byte[payload.length];
        in.readFully(back);
        assertArrayEquals(payload, back);
        socket.close();
        return reply;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void start(SSHPortForward forward) {
        daemon(() -> { forward.start(); return null; });
    }

    @Test
    public void localSocksAndRemoteForwardsCarryBytesBothWays() throws Exception {
        int local = freePort();
        start(connect(null, ed25519, null, null).createLocalForward(local, "127.0.0.1", echoPort));
        roundTrip(local, new byte[0], 0);

        int socks = freePort();
        start(connect(null, ed25519, null, null).createDynamicForward(socks));
        byte hi = (byte) (echoPort >> 8), lo = (byte) echoPort;
        byte[] reply = roundTrip(socks, new byte[]{5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, hi, lo}, 12);
        assertArrayEquals(new byte[]{5, 0, 5, 0}, Arrays.copyOf(reply, 4));
        Socket reset = new Socket("127.0.0.1", socks); // a client that resets must not stop the server
        reset.getOutputStream().write(5);
        reset.setSoLinger(true, 0);
        reset.close();
        reply = roundTrip(socks, new byte[]{4, 1, hi, lo, 127, 0, 0, 1, 'u', 0}, 8);
        assertEquals(90, reply[1]);

        int remote = freePort();
        start(connect(null, ed25519, null, null).createRemoteForward(remote, "127.0.0.1", echoPort));
        roundTrip(remote, new byte[0], 0);
    }

    @Test
    public void sftpOperations() throws Exception {
        SSHClient client = connect(null, ed25519, null, null);
        assertEquals(0, exec(client, "rm -rf t; mkdir -p t/d && printf hi > t/f && ln -s f t/l", new ArrayList<>()));
        SSHSftp sftp = client.openSftp();
        String home = "/home/" + TestSshd.USER;
        assertEquals(home, sftp.getHomeDirectory());
        List<String> names = new ArrayList<>();
        for (AttributesEntry e : sftp.listDirectory("t")) names.add(e.name + ":" + e.type);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("d:2", "f:1", "l:3")));
        assertEquals(2, sftp.getFileInfo("~/t/f").connectTime);
        assertEquals("f", sftp.readLink("t/l"));
        sftp.move("t/f", "t/d/");
        sftp.setMode(0640, "t/d/f");
        assertEquals(0640, sftp.getFileInfo("t/d/f").keepAlive & 0777);
        int uid = Integer.parseInt(TestSshd.run("id", "-u", TestSshd.USER).trim());
        sftp.setOwnerByName(TestSshd.USER, "t/d/f");
        sftp.setGroupByName(TestSshd.USER, "t/d/f");
        assertEquals(uid, sftp.getFileInfo("t/d/f").port);
        sftp.changeDirectory("t/d/../d/.");
        assertEquals(home + "/t/d", sftp.getWorkingDirectory());
        sftp.deleteFile("f");
        sftp.changeDirectory("..");
        sftp.removeDirectory("d");
        assertEquals(Arrays.asList("l"), namesOf(sftp, "."));
        try {
            sftp.getFileInfo("");
            fail();
        } catch (SshException expected) {
        }
    }

    static List<String> namesOf(SSHSftp sftp, String path) throws SshException {
        List<String> names = new ArrayList<>();
        for (AttributesEntry e : sftp.listDirectory(path)) if (!e.name.startsWith(".")) names.add(e.name);
        return names;
    }

    static String exported(Activity activity, Path key, String passphrase, boolean validate) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        KeyValidator.SnippetListener listener = new KeyValidator.SnippetListener() {
            @Override public void onSuccess(String line) { result.set(line); }
            @Override public void onFailure() { result.set("failed"); }
        };
        String text = new String(Files.readAllBytes(key));
        if (validate) KeyValidator.validate(activity, text, passphrase, listener);
        else KeyValidator.getPublicKey(activity, text, passphrase, listener);
        for (int i = 0; result.get() == null && i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result.get();
    }

    static String firstTwo(String line) {
        String[] f = line.trim().split(" ");
        return f[0] + " " + f[1];
    }

    @Test
    public void exportedPublicKeyEqualsSshKeygen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(firstTwo(TestSshd.run("ssh-keygen", "-y", "-f", ed25519.toString())), firstTwo(exported(activity, ed25519, null, false)));
        assertEquals(firstTwo(TestSshd.run("ssh-keygen", "-y", "-P", "secret-pp", "-f", rsa.toString())), firstTwo(exported(activity, rsa, "secret-pp", true)));
        assertEquals("failed", exported(activity, rsa, "wrong-pp", true));
    }
}
