/*
 * Transport listener that passes the transport-start event on to the remote finished listener held
 * by its ConnectionChainRequest.
 */
package com.bridavel;

import android.os.RemoteException;

import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;

import java.util.UUID;

public class SessionFinishedChainListener implements BasicTransportChainListener {
    public final ConnectionChainRequest request;

    public SessionFinishedChainListener(ConnectionChainRequest connectionChainRequest) {
        this.request = connectionChainRequest;
    }

    @Override
    public void onTransportStarted() {
        try {
            // A RemoteException from the remote listener is swallowed, so it never propagates into
            // the transport code.
            this.request.listener.onFinished();
        } catch (RemoteException e) {
            //ignore
        }
    }

    @Override
    public void onSessionCreated(int chain, UUID session) {
    }
}
