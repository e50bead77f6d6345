package com.bridavel;

import com.bridavel.libssh.SshLibrary;
import com.sun.jna.Memory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs one command on an exec channel of the session, on its own thread, started at once. Each
 * stdout line goes to onOutputLine; at the end onExit and onCompleted get the exit status (-1 if
 * the channel could not be opened or the command not started). Each libssh call holds the
 * session's lock (see SSHClient.session); while the command is silent the lock is left to the
 * session's other users.
 */
public class CommandExecutor {

    public abstract static class CommandListener {
        public void onOutputLine(String line) {
        }

        public void onExit(int exitStatus) {
        }

        public void onCompleted(int exitStatus) {
        }
    }

    public CommandExecutor(final SshLibrary library, final SshLibrary.ssh_session session, final String command, final CommandListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                int opened = -1;
                int started = -1;
                SshLibrary.ssh_channel channel;
                synchronized (session) {
                    channel = library.ssh_channel_new(session);
                    if (channel != null && (opened = library.ssh_channel_open_session(channel)) == 0)
                        started = library.ssh_channel_request_exec(channel, command);
                }
                try {
                    if (started == 0) {
                        Memory memory = new Memory(8192);
                        readLines(library, session, channel, memory, listener);
                        synchronized (session) {
                            library.ssh_channel_send_eof(channel);
                        }
                        status = getExitStatus(library, session, channel, memory);
                    }
                } catch (InterruptedException e) {
                    Logger.warn("CommandExecutor", "Interrupted: " + command);
                }
                synchronized (session) {
                    if (opened == 0)
                        library.ssh_channel_close(channel);
                    if (channel != null)
                        library.ssh_channel_free(channel);
                }
                listener.onExit(status);
                listener.onCompleted(status);
            }
        }, "CommandExecutor").start();
    }

    private static void readLines(SshLibrary library, SshLibrary.ssh_session session, SshLibrary.ssh_channel channel, Memory memory, CommandListener listener) throws InterruptedException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int read;
        while ((read = read(library, session, channel, memory)) >= 0) {
            for (byte b : memory.getByteArray(0, read)) {
                if (b == '\n') {
                    listener.onOutputLine(new String(line.toByteArray(), StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }
        if (line.size() > 0) {
            listener.onOutputLine(new String(line.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads stdout without blocking: the bytes read, 0 (after a short wait without the lock) when
     * none have come, < 0 at end of file or on error.
     */
    private static int read(SshLibrary library, SshLibrary.ssh_session session, SshLibrary.ssh_channel channel, Memory memory) throws InterruptedException {
        synchronized (session) {
            int read = library.ssh_channel_read_nonblocking(channel, memory, (int) memory.size(), 0);
            if (read == 0)
                session.wait(10);
            return read;
        }
    }

    /**
     * The channel's exit status, once the server has sent it; -1 if the channel closes without one.
     * The session is put in non-blocking mode for each look, so that no call waits on the server
     * while holding the lock; unread stderr is dropped, as a close waits until it is read.
     */
    public static int getExitStatus(SshLibrary library, SshLibrary.ssh_session session, SshLibrary.ssh_channel channel, Memory memory) throws InterruptedException {
        synchronized (session) {
            while (true) {
                library.ssh_set_blocking(session, 0);
                int status = library.ssh_channel_get_exit_status(channel);
                library.ssh_set_blocking(session, 1);
                library.ssh_channel_read_nonblocking(channel, memory, (int) memory.size(), 1);
                if (status != -1 || library.ssh_channel_is_closed(channel) != 0)
                    return status;
                session.wait(10);
            }
        }
    }
}
