/*
 * Finishes a reconnect started by ConnectionRequest: once the session is created it restores the
 * saved home and working directories on the transport and gives the shell to the waiting request's
 * listener. If the transport starts over instead, the request fails with a cancel message.
 */
package com.bridavel.juicessh.services;

import com.bridavel.ConnectionSession;
import com.bridavel.FinalSshTransport;
import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;

import java.util.UUID;

public class ReconnectListener implements BasicTransportChainListener {

    public final ConnectionSession session;
    public final ConnectionRequest request;
    public final String homeDirectory;
    public final String workingDirectory;

    public ReconnectListener(ConnectionRequest request, ConnectionSession session, String homeDirectory, String workingDirectory) {
        this.request = request;
        this.session = session;
        this.homeDirectory = homeDirectory;
        this.workingDirectory = workingDirectory;
    }

    // Reconnection was cancelled
    @Override
    public void onTransportStarted() {
        request.listener.onFailure("Failed to reconnect: Cancelled");
    }

    @Override
    public void onSessionCreated(int port, UUID uniqueId) {

        // Safe to cast here only because ConnectionRequest reconnects just sessions whose
        // transport passed its FinalSshTransport check.
        FinalSshTransport transport = ((FinalSshTransport) session.getTransport());

        // Only non-null saved values are written back; a null one leaves the transport's current
        // value as it is.
        if (homeDirectory != null) {
            transport.setHomeDirectory(homeDirectory);
        }
        if (workingDirectory != null) {
            transport.setWorkingDirectory(workingDirectory);
        }

        // Hand the reconnected shell to the waiting request
        request.listener.onShell(transport, transport.getSftp());

    }
}
