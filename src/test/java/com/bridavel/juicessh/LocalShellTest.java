package com.bridavel.juicessh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bridavel.BaseTransport;
import com.bridavel.LocalTransport;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.connections.ConnectionManagerService;
import com.bridavel.juicessh.connections.transports.TerminalSessionProvider;
import com.bridavel.juicessh.models.User;

import dratevo.androidterm.emulatorview.TermSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Local shell (job J19): the terminal opened with local:// runs the packaged shell (here the
 * host's bash in its place) on a pty, and the shell's output reaches the TermSession.
 * Run: mvn -B test -Dtest=LocalShellTest
 */
@RunWith(AppHost.Runner.class)
public class LocalShellTest {

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void localShellOutputReachesTheTerminal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File nativeDir = new File(app.getFilesDir(), "native-lib");
        nativeDir.mkdirs();
        Files.createSymbolicLink(new File(nativeDir, "libcom_bridavel_bash.so").toPath(), Paths.get("/bin/bash"));
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
        User.getAccount(app);
        // the host's part: binding to the app's own session service gives its binder
        ConnectionManagerService service = Robolectric.buildService(ConnectionManagerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionManagerService.class), service.onBind(null));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("local://localhost"));
        final TerminalEmulatorActivity tea = Robolectric.buildActivity(TerminalEmulatorActivity.class, intent).setup().visible().get();

        waitFor("the local session", () -> tea.connectionSession != null && tea.connectionSession.getTransport() != null && tea.sessionProvider != null);
        BaseTransport transport = tea.connectionSession.getTransport();
        assertTrue(transport instanceof LocalTransport);

        final TermSession session = ((TerminalSessionProvider) transport).getTermSession();
        assertNotNull(session);
        session.write("echo conn-$((6*7))\n");
        waitFor("the shell's output", () -> session.getTranscriptText().contains("conn-42"));

        tea.connectionSession.close();
        waitFor("the shell to end", () -> !transport.isRunning());
    }
}
