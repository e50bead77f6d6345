/*
 * Opens an SSH port-forwarding channel on an existing session, throwing SshException with the
 * library's error text when the channel can't be created or opened.
 */
package com.bridavel;

import com.bridavel.libssh.SshLibrary;

/**
 * A direct-tcpip channel to remoteHost:remotePort, announced as coming from 127.0.0.1:localPort.
 */
public class TunnelChannel extends Channel {
    public final SshConfig config;

    public TunnelChannel(SshLibrary library, SshLibrary.ssh_session session, String remoteHost, int remotePort, int localPort, SshConfig config) throws SshException {
        super(library, library.ssh_channel_new(session));
        this.config = config;
        if (channel == null) {
            throw new SshException(SshException.CHANNEL_FAILED, library.ssh_get_error(session.getPointer()));
        }
        // A nonzero result is failure; the error text is read before the channel is freed, and the
        // field is cleared so the object keeps no freed handle.
        if (library.ssh_channel_open_forward(channel, remoteHost, remotePort, "127.0.0.1", localPort) != 0) {
            String error = library.ssh_get_error(session.getPointer());
            library.ssh_channel_free(channel);
            channel = null;
            throw new SshException(SshException.CHANNEL_FAILED, error);
        }
    }
}
