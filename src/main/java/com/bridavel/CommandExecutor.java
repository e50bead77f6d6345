package com.bridavel;

import com.bridavel.libssh.SshLibrary;
import com.sun.jna.Memory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs one command on an exec channel of the session, on its own thread, started at once. Each
 * stdout line goes to onOutputLine; at the end onExit and onCompleted get the exit status (-1 if
 * the channel could not be opened or the command not started).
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
                SshLibrary.ssh_channel channel = library.ssh_channel_new(session);
                if (channel != null) {
                    if (library.ssh_channel_open_session(channel) == 0) {
                        if (library.ssh_channel_request_exec(channel, command) == 0) {
                            readLines(library, channel, listener);
                            library.ssh_channel_send_eof(channel);
                            status = library.ssh_channel_get_exit_status(channel);
                        }
                        library.ssh_channel_close(channel);
                    }
                    library.ssh_channel_free(channel);
                }
                listener.onExit(status);
                listener.onCompleted(status);
            }
        }, "CommandExecutor").start();
    }

    private static void readLines(SshLibrary library, SshLibrary.ssh_channel channel, CommandListener listener) {
        Memory memory = new Memory(8192);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int read;
        while ((read = library.ssh_channel_read(channel, memory, (int) memory.size(), 0)) > 0) {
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
}
