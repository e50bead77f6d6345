/*
 * Turns a plugin request's connection chain into a live SFTP shell for the wrapped
 * OnActiveSftpShellListener. SftpBinder.runOnConnection hands it to ConnectionManager.getChain;
 * onChain, onError and onNotFound are the three outcomes it handles. A connected FinalSshTransport
 * goes straight to the listener's onShell, while a dropped one is reconnected and a
 * ReconnectListener delivers the shell once the session is back. Other transport types and lookup
 * failures end in onFailure.
 */
package com.bridavel.juicessh.services;

import com.bridavel.ConnectionSession;
import com.bridavel.FinalSshTransport;
import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.models.PluginLog;

import java.util.UUID;

public class ConnectionRequest implements ConnectionManager.ChainRequest {
    public final SftpBinder binder;
    public final SftpPluginService.OnActiveSftpShellListener listener;
    public final int jobId;
    /**
     * Chain id text from the binder call, kept as a string until getSessionKey parses it.
     */
    public final String sessionKey;
    public final String logTag;

    public ConnectionRequest(SftpBinder binder, int jobId, String session, String logTag, SftpPluginService.OnActiveSftpShellListener listener) {
        this.binder = binder;
        this.jobId = jobId;
        this.sessionKey = session;
        this.logTag = logTag;
        this.listener = listener;
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text not in UUID form, so a malformed
     * chain id fails here rather than in the constructor.
     */
    @Override
    public UUID getSessionKey() {
        return UUID.fromString(sessionKey);
    }

    /**
     * The SFTP job id is reported as the chain id.
     */
    @Override
    public int getChainId() {
        return jobId;
    }

    @Override
    public void onChain(ConnectionSession session) {
        // Ensure we have an SFTP connection, not just SSH
        if (!(session.getTransport() instanceof FinalSshTransport)) {
            PluginLog.log(binder.service.getApplicationContext(), logTag, "Not an SFTP connection.");
            listener.onFailure("Not an SFTP connection.");
        } else {
            PluginLog.log(binder.service.getApplicationContext(), logTag, "Found connection");

            FinalSshTransport transport = (FinalSshTransport)session.getTransport();

            // Ensure connection is alive...
            if (!transport.isConnected()) {

                // Restart one if not.
                PluginLog.log(binder.service.getApplicationContext(), logTag, "Attempting reconnect");

                // Read before the reconnect so ReconnectListener can put them back; CdCallback
                // keeps the working directory on the transport current after each successful cd.
                String wd = transport.getWorkingDirectory();
                String hd = transport.getHomeDirectory();

                // Reconnect, restoring both directories once connected
                session.getController().beginReconnect();
                // Cleared before adding, so this ReconnectListener is the controller's only
                // registered listener when connect runs.
                session.getController().clearListeners();
                session.getController().addListener(new ReconnectListener(this, session, hd, wd));
                session.getController().connect();

            } else {
                PluginLog.log(binder.service.getApplicationContext(), logTag, "Returning (already active) connection");
                // Already connected: no directories need restoring and the shell reaches the
                // listener during this call.
                listener.onShell(transport, transport.getSftp());
            }
        }
    }

    /**
     * Both lookup failures go through onFailure, so the callbacks' onError receives "Access
     * Denied" or "Could not find" verbatim.
     */
    @Override
    public void onError() {
        PluginLog.log(binder.service.getApplicationContext(), logTag, "Access denied");
        listener.onFailure("Access Denied");
    }

    @Override
    public void onNotFound() {
        PluginLog.log(binder.service.getApplicationContext(), logTag, "Could not find connection");
        listener.onFailure("Could not find");
    }
}
