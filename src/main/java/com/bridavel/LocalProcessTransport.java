/*
 * Runs a local program under a pseudo-terminal as one member of a connection chain and exposes it
 * as a terminal session. The constructor only builds a worker thread, and start() runs it. The
 * thread sets environment variables and spawns getBinaryPath() with getProcessArgs(). It then
 * opens streams on the pty, reports the member connected to the chain builder, and blocks until
 * the process exits. The pid array, pty descriptor, streams, killed flag and pending window size
 * are shared between that thread and callers such as resize, destroy and getTermSession.
 */
package com.bridavel;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.ase.Exec;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.connections.transports.TerminalSessionProvider;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Snippet;

import dratevo.androidterm.emulatorview.TermSession;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public abstract class LocalProcessTransport extends BaseTransport implements TerminalSessionProvider {

    public FragmentActivity activity;

    public Connection connection;

    public TermSession termSession;

    public int notificationId;

    public UUID sessionKey;

    /**
     * Stays -1 until Exec.waitFor returns the process's exit code.
     */
    public int exitCode = -1;

    public Snippet snippet;

    public Thread thread;

    /**
     * Exec.createSubprocess writes the child's pid into slot 0; a value of 0 means no process,
     * which isRunning and forceKill rely on.
     */
    public volatile int[] pid = new int[1];

    /**
     * Null until the worker spawns the process; resize uses it to decide whether to apply a size
     * now or only store it.
     */
    public volatile FileDescriptor ptyFd;

    public volatile InputStream input;

    public volatile OutputStream output;

    /**
     * Written by destroy and read by the worker, both under this object's lock, so a destroy
     * before the spawn stops the process from ever starting.
     */
    public volatile boolean killed = false;

    /**
     * Held in Exec.setPtyWindowSize's argument order (w, h, cols, rows); if no resize arrives
     * before the spawn, these defaults are applied as they stand.
     */
    public volatile int[] ptySize = {24, 80, 0, 0};

    @Override
    public void resize(int cols, int rows, int w, int h) {
        // The four ints are boxed into a list, so contains(0) is true if any one is zero;
        // resize(80, 24, 0, 480) therefore changes nothing.
        if(Arrays.asList(cols, rows, w, h).contains(0))
            return; // Bad data.

        // The pty exists only after the worker thread has spawned the process, so a resize that
        // arrives earlier is kept and applied at the spawn.
        ptySize = new int[] {w, h, cols, rows};
        if (ptyFd != null)
            Exec.setPtyWindowSize(ptyFd, w, h, cols, rows);
    }

    @Override
    public void close() {
        // Sends Exec.d only while pid[0] is positive, so before the spawn and after the exit close
        // does nothing.
        if (isRunning()) {
            Logger.debug("LocalTransport", "Sending SIGSTOP signal to process");
            Exec.kill(pid[0], Exec.d);
        }
    }

    /**
     * Only stores its arguments and prepares the worker; the chain builder later hears
     * onMemberConnected with index i once the streams exist, or onMemberFailed.
     */
    public LocalProcessTransport(
            final FragmentActivity activity,
            int id,
            UUID sessionKey,
            final ChainBuilder chainBuilder,
            final int i,
            Connection connection,
            Snippet snippet) {

        this.activity = activity;
        this.notificationId = id;
        this.sessionKey = sessionKey;
        this.connection = connection;
        this.snippet = snippet;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String nativeDir = activity.getApplicationInfo().nativeLibraryDir;

                    Logger.debug("LocalTransport", "Settings TERM=" + getTermType());
                    // Every variable is set before createSubprocess runs further down.
                    Exec.setenv("TERM", getTermType());

                    Logger.debug("LocalTransport", "Setting HOME=" + activity.getExternalFilesDir(null).getPath());
                    Exec.setenv("HOME", activity.getExternalFilesDir(null).getPath());

                    // Pass environment details to the spawned process.
                    Exec.setenv("ANDROID_VERSION", Build.VERSION.RELEASE);

                    Exec.setenv("JUICESSH_VERSION", AppSettings.getVersionName(activity));
                    Exec.setenv("JUICESSH_BIN_DIR", nativeDir);
                    String binDir = nativeDir + "/libcom_bridavel_bash.so";
                    Logger.debug("LocalTransport", "Settings SHELL=" + nativeDir);
                    Exec.setenv("SHELL", binDir);

                    Logger.debug("LocalTransport", "Setting PS1=" + getPrompt());
                    Exec.setenv("PS1", getPrompt());

                    // Returning here also skips notifyEnded below, so the chain learns of the
                    // failure only through onMemberFailed.
                    if (!new File(getBinaryPath()).exists()) {
                        Logger.error("LocalTransport", "Could not find binary " + getBinaryPath() + " for CPU type " + Build.CPU_ABI);
                        chainBuilder.onMemberFailed(LocalProcessTransport.this, FailureReason.BINARY_NOT_FOUND);
                        return; // quit!
                    }

                    // At least three entries are needed, since args[0] to args[2] are passed on; a
                    // shorter array throws and is reported as UNKNOWN.
                    String[] args = getProcessArgs();

                    // Because destroy takes the same lock, either destroy runs first and the spawn
                    // is skipped, or the spawn completes and forceKill finds the new pid.
                    synchronized (LocalProcessTransport.this) {
                        if (isKilled(LocalProcessTransport.this))
                            return;

                        // The pid array is passed in so the native call can fill pid[0] with the
                        // child's id.
                        ptyFd = Exec.createSubprocess(getBinaryPath(), args[0], args[1], args[2], pid);
                    }
                    // Applies the size stored by any earlier resize, or the defaults.
                    Exec.setPtyWindowSize(ptyFd, ptySize[0], ptySize[1], ptySize[2], ptySize[3]);
                    input = new FileInputStream(ptyFd);
                    output = new FileOutputStream(ptyFd);

                    // Reported only after input and output are set, so getTermSession called from
                    // this point on finds them.
                    chainBuilder.onMemberConnected(i, LocalProcessTransport.this);

                    // Blocks the worker thread until the child exits.
                    exitCode = Exec.waitFor(pid[0]);
                    Logger.debug("LocalTransport", "Process " + getBinaryPath() + " (PID:" + pid[0] + ") quit with exit code " + exitCode);
                    // A fresh zeroed array makes isRunning false, so no later signal targets the
                    // old pid.
                    pid = new int[1];
                } catch(Exception e) {
                    e.printStackTrace();
                    // A failure before the streams exist is the chain's to report; it is still waiting
                    if (output == null)
                        chainBuilder.onMemberFailed(LocalProcessTransport.this, FailureReason.UNKNOWN);
                }
                // Runs after a normal exit and after a caught exception, but not after either
                // early return above.
                notifyEnded();

            }
        });

    }

    /**
     * Bash prompt escapes: \w is the working directory and \$ shows # for root, else $; subclasses
     * may override it.
     */
    public String getPrompt() {
        return "\\w\\$ ";
    }

    public abstract String[] getProcessArgs();
    public abstract String getBinaryPath() throws AppSettings.FeatureException;

    @Override
    public TermSession getTermSession() {

        // Built once and then reused; the streams are captured only on this first call, so it must
        // run after the worker has set them.
        if (termSession == null) {

            termSession = new TermSession();
            termSession.setTermIn(input);
            termSession.setTermOut(output);
            // Boolean.parseBoolean gives true only for "true" in any case, so a missing or other
            // setting selects non-UTF-8 mode.
            termSession.setDefaultUTF8Mode(Boolean.parseBoolean(Config.getValue("terminal:utf8", activity)));

            // The snippet is sent once, as the session is created; a trailing newline is added so
            // the shell executes it, turning "ls" into "ls\n" on the shared Snippet object itself.
            if (snippet != null) {
                if (!snippet.content.endsWith("\n")) {
                    snippet.content += "\n";
                }
                Logger.debug("LocalTransport", "Sending snippet: \n" + snippet.content);
                termSession.write(snippet.content);
            }

        }
        return termSession;
    }

    @Override
    public String getTermType() {
        return Config.getValue("terminal:type", activity);
    }

    @Override
    public String getSessionKey() {
        return sessionKey.toString();
    }

    @Override
    public void disconnect() {
        // Sends Exec.c only while a process is running.
        if (isRunning()) {
            Logger.debug("LocalTransport", "Sending SIGCONT signal to process");
            Exec.kill(pid[0], Exec.c);
        }
    }

    @Override
    public void destroy() {
        // Setting killed and killing under the lock pairs with the worker's check before the
        // spawn.
        synchronized (this) {
            killed = true;
            forceKill();
        }
    }

    @Override
    public void forceKill() {
        if (pid != null && pid[0] > 0) {
            Logger.debug("LocalTransport", "Sending SIGKILL to PID: " + pid[0]);
            Exec.kill(pid[0], Exec.a);
        }
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public int getExitCode() {
        return this.exitCode;
    }

    @Override
    public NotificationCompat.Builder getFinishedNotification() {
        // Built once and cached in finishedNotification, so later calls return the same builder.
        if (finishedNotification != null) return finishedNotification;
        Intent multiNotice = new Intent(activity, TerminalEmulatorActivity.class);
        multiNotice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        multiNotice.setData(Uri.parse("ssh://" + notificationId + "/" + "resume"));
        // PendingIntent matching ignores extras but compares the action, so a time-based action
        // keeps this session_key from being merged with an earlier PendingIntent that also uses
        // request code 0.
        multiNotice.setAction("do-not-cache" + System.currentTimeMillis());
        multiNotice.putExtra("session_key", sessionKey.toString());
        PendingIntent multiNoticePi = PendingIntent.getActivity(activity, 0, multiNotice, 0);

        NotificationCompat.Builder n = new NotificationCompat.Builder(activity, "juicessh");
        n.setSmallIcon(R.drawable.ic_notification);
        n.setWhen(System.currentTimeMillis());
        n.setOngoing(false);
        n.setContentIntent(multiNoticePi);

        Intent closeNotice = new Intent(activity, TerminalEmulatorActivity.class);
        closeNotice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        closeNotice.setData(Uri.parse("ssh://" + getUriPath()));
        closeNotice.putExtra("NOTIFICATION_TO_CANCEL", notificationId);
        PendingIntent closeNoticePi = PendingIntent.getActivity(activity, 0, closeNotice, 0);
        n.addAction(2131230919, activity.getString(R.string.connection_terminate), closeNoticePi);

        n.setContentTitle(activity.getString(R.string.juice_app_name) + ": " + activity.getString(R.string.connection_ended));
        n.setContentText(getNotificationText());
        n.setTicker(activity.getString(R.string.juice_app_name) + ": " + activity.getString(R.string.connection_ended));

        n.setUsesChronometer(false);
        // Unlike the active notification, this one can be dismissed and clears itself when tapped.
        n.setAutoCancel(true);

        n.setColor(ContextCompat.getColor(activity, R.color.notification_main));

        finishedNotification = n;
        return n;
    }

    @Override
    public NotificationCompat.Builder getActiveNotification() {
        // Cached like the finished notification, so the chronometer start time is fixed at the
        // first call.
        if (activeNotification != null) return activeNotification;

        Intent multiNotice = new Intent(activity, TerminalEmulatorActivity.class);
        multiNotice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        multiNotice.setData(Uri.parse("ssh://"+ notificationId + "/" + "resume"));
        multiNotice.setAction("do-not-cache" + System.currentTimeMillis());
        multiNotice.putExtra("session_key", sessionKey.toString());

        Intent disconnectIntent = new Intent(activity, TerminalEmulatorActivity.class);
        disconnectIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        disconnectIntent.setData(Uri.parse("ssh://" + notificationId + "/" + "disconnect"));
        disconnectIntent.setAction("do-not-cache" + System.currentTimeMillis());
        disconnectIntent.putExtra("session_key", sessionKey.toString());

        PendingIntent multiNoticePi = PendingIntent.getActivity(activity, 0, multiNotice, 0);
        PendingIntent disconnectPi = PendingIntent.getActivity(activity, 0, disconnectIntent, 0);

        NotificationCompat.Builder n = new NotificationCompat.Builder(activity, "juicessh");

        n.setSmallIcon(R.drawable.ic_notification);
        n.setWhen(System.currentTimeMillis());
        n.setOngoing(true);
        n.setContentIntent(multiNoticePi);

        n.setContentTitle(activity.getString(R.string.juice_app_name) + ": " + activity.getString(R.string.connection_active));
        n.setContentText(getNotificationText());

        n.addAction(R.drawable.ic_notification_action_close, activity.getString(R.string.connection_disconnect), disconnectPi);
        n.setUsesChronometer(true);
        // The disconnect PendingIntent serves as both the action button and the delete intent, so
        // dismissing the notification sends the same intent as pressing Disconnect.
        n.setDeleteIntent(disconnectPi);
        n.setAutoCancel(false);

        n.setColor( ContextCompat.getColor( activity, R.color.notification_main ) );

        activeNotification = n;
        return n;
    }

    @Override
    public boolean isRunning() {
        // True only between the spawn and the process's exit.
        return pid != null && pid[0] > 0;
    }

    public static boolean isKilled(LocalProcessTransport transport) {
        return transport.killed;
    }

    /**
     * Must be called exactly once; a second call makes Thread.start throw
     * IllegalThreadStateException.
     */
    public void start() {
        thread.start();
    }


}
