/*
 * Moves bytes between Java arrays and a libssh channel through JNA native memory. The reader
 * copies out whatever ssh_channel_read_nonblocking returned. The writer copies a range in and
 * calls ssh_channel_write until every byte is accepted.
 */
package com.bridavel;

import com.bridavel.libssh.SshLibrary;
import com.sun.jna.Memory;

import java.io.IOException;

/**
 * Byte-array reader and writer over a libssh channel, for the forwarding selector loops.
 */
public class SshChannelStreams {

    /** Non-blocking reader: read returns the bytes read, 0 if none are waiting, < 0 at EOF or error. */
    public static class SshChannelReader {
        private final SshLibrary library;
        private final SshLibrary.ssh_channel channel;
        private final int stderr;
        /**
         * Native buffer reused across reads. It only grows: it is replaced when a longer Java
         * array arrives.
         */
        private Memory memory;

        public SshChannelReader(SshLibrary library, SshLibrary.ssh_channel channel, boolean stderr) {
            this.library = library;
            this.channel = channel;
            // Passed to libssh as an int: 1 reads the stderr stream, 0 the normal one.
            this.stderr = stderr ? 1 : 0;
        }

        public int read(byte[] buffer) {
            if (memory == null || memory.size() < buffer.length) {
                memory = new Memory(buffer.length);
            }
            int read = library.ssh_channel_read_nonblocking(channel, memory, buffer.length, stderr);
            // Only a positive count is copied into buffer; 0 or a negative result leaves it
            // untouched and is returned unchanged.
            if (read > 0) {
                memory.read(0, buffer, 0, read);
            }
            return read;
        }
    }

    /** Writes the whole range, waiting for the channel window as needed. */
    public static class SshChannelWriter {
        private final SshLibrary library;
        private final SshLibrary.ssh_channel channel;

        public SshChannelWriter(SshLibrary library, SshLibrary.ssh_channel channel) {
            this.library = library;
            this.channel = channel;
        }

        public void write(byte[] buffer, int offset, int length) throws IOException {
            if (length <= 0) {
                return;
            }
            // Each call copies the range into fresh native memory before sending.
            Memory memory = new Memory(length);
            memory.write(0, buffer, offset, length);
            int written = 0;
            while (written < length) {
                // share(written) points past the bytes already accepted. For example, with length
                // 100 and a first write of 60, the next call sends the remaining 40 starting at
                // offset 60.
                int n = library.ssh_channel_write(channel, memory.share(written), length - written);
                if (n < 0) {
                    throw new IOException("ssh channel write failed");
                }
                written += n;
            }
        }
    }
}
