package com.bridavel;

import com.bridavel.libssh.SshLibrary;

/**
 * An open libssh channel of a session; closing it closes and frees the native channel.
 */
public class Channel {
    public final SshLibrary library;
    public SshLibrary.ssh_channel channel;
    private boolean closed = false;

    public Channel(SshLibrary library, SshLibrary.ssh_channel channel) {
        this.library = library;
        this.channel = channel;
    }

    public boolean isClosed() {
        return closed || channel == null || library.ssh_channel_is_closed(channel) != 0;
    }

    public void close() {
        if (closed || channel == null) {
            return;
        }
        closed = true;
        library.ssh_channel_close(channel);
        library.ssh_channel_free(channel);
    }
}
