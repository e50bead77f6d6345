/*
 * Callbacks for a transport chain: the transport has started, and a session was created at a given
 * chain position with its UUID.
 */
package com.bridavel.juicessh.connections.listeners;

import java.util.UUID;

public interface BasicTransportChainListener {
    public void onTransportStarted();
    public void onSessionCreated(int transportPosition, UUID sessionTransportId);
}
