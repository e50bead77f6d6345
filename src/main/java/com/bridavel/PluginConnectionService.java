/*
 * Binder-side implementation of the plugin service that logs what calling packages do and forwards
 * session requests to ConnectionManager. startSession passes a ConnectionChainRequest to getChain,
 * and the caller's listener is told when that session's transport starts. stopSession asks for the
 * chain to be dropped through an anonymous request whose error and not-found callbacks write log
 * entries. Every method except startSession first resolves the calling package, so its log entries
 * are attributed to that package.
 */
package com.bridavel;

import android.content.Context;
import android.os.RemoteException;

import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.pluginlibrary.IConnectionPluginService;
import com.bridavel.juicessh.pluginlibrary.listeners.IPingListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener;

import java.util.UUID;

public class PluginConnectionService extends IConnectionPluginService.Stub {
    public Context context;

    public PluginConnectionService(Context context) {
        this.context = context;
    }

    @Override
    public void sendCommand(final String id) throws RemoteException {
        // sendCommand only writes a log entry naming the connection; nothing else happens in it.
        final String packageName = PluginLog.getCallingPackageName(this.context);
        final String displayName = Connection.getDisplayNameById(this.context, id);
        // An id that matches no connection is still logged, using the raw id instead of a display
        // name.
        if (displayName == null) {
            PluginLog.log(this.context, packageName, "Opened a session to unknown connection (id:"+ id +")");
        } else {
            PluginLog.log(this.context, packageName, "Opened a session to "+ displayName);
        }
    }

    @Override
    public void setPingListener(final IPingListener pingListener) throws RemoteException {
        String packageName = PluginLog.getCallingPackageName(this.context);
        PluginLog.log(this.context, packageName, "Sent a PING");
        // The listener is called back right away, within the same call.
        pingListener.onPing();
    }

    @Override
    public void startSession(final int chainId, final String sessionKey, final ISessionFinishedListener finishedListener) throws RemoteException {
        // Nothing is logged here. The request carries the finished listener, which is notified
        // once the chain's transport starts.
        ConnectionManager.getChain(this.context, new ConnectionChainRequest(this, chainId, sessionKey, finishedListener));
    }

    @Override
    public void stopSession(final int chainId, final String sessionKey) throws RemoteException {
        final String packageName = PluginLog.getCallingPackageName(this.context);
        // The entry is logged before the drop is requested, so it appears even when the drop is
        // then denied or the session is not found.
        PluginLog.log(this.context, packageName, "Disconnected session "+ chainId);
        ConnectionManager.requestDrop(this.context, new ConnectionManager.ChainRequest() {
            @Override
            public int getChainId() {
                return chainId;
            }

            @Override
            public UUID getSessionKey() {
                // An invalid key string makes UUID.fromString throw IllegalArgumentException.
                return UUID.fromString(sessionKey);
            }

            // Finding the chain needs no action for a drop request.
            @Override
            public void onChain(ConnectionSession connectionSession) {

            }

            @Override
            public void onError() {
                PluginLog.log(PluginConnectionService.this.context, packageName, "Attempted to disconnect a session but was denied access");
            }

            @Override
            public void onNotFound() {
                PluginLog.log(PluginConnectionService.this.context, packageName, "Attempted to disconnect an invalid session");
            }
        });
    }
}
