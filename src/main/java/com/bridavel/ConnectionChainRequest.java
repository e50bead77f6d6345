/*
 * Carries a plugin's request for a connection chain, together with the session key and the remote
 * listener to notify. When the chain is found, onChain attaches a SessionFinishedChainListener to
 * the session's transport, and that listener calls the finished listener back.
 */
package com.bridavel;

import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener;

import java.util.UUID;

public class ConnectionChainRequest implements ConnectionManager.ChainRequest {
    public final int chainId;
    public final ISessionFinishedListener listener;
    public final String sessionKey;

    public ConnectionChainRequest(PluginConnectionService pluginConnectionService, int chainId, String sessionKey, ISessionFinishedListener finishedListener) {
        this.chainId = chainId;
        this.sessionKey = sessionKey;
        this.listener = finishedListener;
    }

    @Override
    public int getChainId() {
        return this.chainId;
    }

    @Override
    public UUID getSessionKey() {
        // UUID.fromString throws IllegalArgumentException if the stored key is not a valid UUID
        // string.
        return UUID.fromString(this.sessionKey);
    }

    @Override
    public void onChain(ConnectionSession connectionSession) {
        // The listener keeps a reference to this request so it can reach the caller's finished
        // listener later.
        connectionSession.getTransport().addListener(new SessionFinishedChainListener(this));
    }

    /**
     * An error or a missing chain produces no callback to the finished listener.
     */
    @Override
    public void onError() {
    }

    @Override
    public void onNotFound() {
    }
}
