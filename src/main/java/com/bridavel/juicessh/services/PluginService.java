package com.bridavel.juicessh.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.bridavel.BaseTransport;
import com.bridavel.CommandExecutor;
import com.bridavel.ConnectionSession;
import com.bridavel.PluginConnectionService;
import com.bridavel.SshException;
import com.bridavel.SshTransport;
import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.connections.transports.TerminalSessionProvider;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.pluginlibrary.IConnectionPluginService;
import com.bridavel.juicessh.pluginlibrary.IPluginService;
import com.bridavel.juicessh.pluginlibrary.listeners.IPingListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener;

import java.util.UUID;

public class PluginService extends Service {

    public PluginService() {
        new Handler();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Reports a failure to a plugin as onOutput with a leading 1, the same form used for the other
     * failure paths in executeCommand. A RemoteException, thrown when the call to the other
     * process fails, is only printed.
     */
    public static void reply(ISessionExecuteListener listener, String error) {
        try {
            listener.onOutput(1, error);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // connectionService is created with this stub and is held only by it, so the deprecated
        // calls keep their state inside the binder that received them.
        return new IPluginService.Stub() {

            public IConnectionPluginService.Stub connectionService = new PluginConnectionService(getApplicationContext());

            // Legacy calls are handed on to the connection plugin service
            @Override
            @Deprecated
            public void startSession(int chainId, String sessionKey, ISessionFinishedListener listener) throws RemoteException {
                connectionService.startSession(chainId, sessionKey, listener);
            }

            @Override
            @Deprecated
            public void stopSession(int chainId, String sessionKey) throws RemoteException {
                connectionService.stopSession(chainId, sessionKey);
            }

            @Override
            @Deprecated
            public void setPingListener(IPingListener listener) throws RemoteException {
                connectionService.setPingListener(listener);
            }

            @Override
            @Deprecated
            public void sendCommand(String command) throws RemoteException {
                connectionService.sendCommand(command);
            }


            @Override
            public void executeCommand(final int chainId, final String sessionKey, final String script, final ISessionExecuteListener listener) {
                // Read once before the lookup starts and captured by the callbacks below, so every
                // log entry they write carries this caller's package.
                final String callingPackage = PluginLog.getCallingPackageName(getApplicationContext());


                ConnectionManager.getChain(getApplicationContext(), new ConnectionManager.ChainRequest() {
                    @Override
                    public void onChain(final ConnectionSession session) {
                        // Only SSH transports can run a separate command. Any other transport gets
                        // a fixed error message through the same onOutput path as a command that
                        // fails to start.
                        if (session.getTransport() instanceof SshTransport) {
                            try {
                                ((SshTransport) session.getTransport()).getSession().startCommand(script, new CommandExecutor.CommandListener() {

                                    @Override
                                    public void onCompleted(int exitStatus) {
                                        super.onCompleted(exitStatus);
                                        // With script "ls", connection id 7 and exit status 0,
                                        // this logs "Executed command: 'ls' on connection 7 and
                                        // got exit status 0".
                                        PluginLog.log(getApplicationContext(), callingPackage, "Executed command: '" + script + "' on connection " + session.getTransport().getConnection().getId() + " and got exit status " + exitStatus);
                                        try {
                                            // The exit status is the last thing the plugin
                                            // receives for this command.
                                            listener.onExit(exitStatus);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onOutputLine(String line) {
                                        // Each output line is passed to the listener's onError as
                                        // it arrives, after the base listener has seen it.
                                        super.onOutputLine(line);
                                        try {
                                            listener.onError(line);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });
                            } catch (SshException e) {
                                // If the command can't start, the plugin gets the error as for a
                                // session that can't run commands.
                                e.printStackTrace();
                                try {
                                    listener.onOutput(1, e.getMessage());
                                } catch (RemoteException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                listener.onOutput(1, "Can only execute commands on SSH sessions (not mosh/telnet/local)");
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }


                    @Override

                    public int getChainId() {
                        // getChainId and getSessionKey tell ConnectionManager which connection
                        // this request is for.
                        return chainId;
                    }

                    @Override
                    public UUID getSessionKey() {
                        // UUID.fromString throws IllegalArgumentException when sessionKey is not a
                        // well-formed UUID; ConnectionManager then reports onError.
                        return UUID.fromString(sessionKey);
                    }

                    @Override
                    public void onNotFound() {
                        // A missing session is logged and reported to the plugin's listener.
                        PluginLog.log(getApplicationContext(), callingPackage, "Attempted to executed command: '" + script + "' but the requested session doesn't exist");
                        reply(listener, "The requested session doesn't exist");

                    }

                    @Override
                    public void onError() {
                        // Denied access is likewise logged and reported to the listener.
                        PluginLog.log(getApplicationContext(), callingPackage, "Attempted to executed command: '" + script + "' but was denied access");
                        reply(listener, "Access denied");
                    }
                });
            }


            @Override
            public void writeToSession(final int chainId, final String sessionKey, final String input) {

                final String callingPackage = PluginLog.getCallingPackageName(getApplicationContext());

                ConnectionManager.getChain(getApplicationContext(), new ConnectionManager.ChainRequest() {
                    @Override
                    public void onChain(ConnectionSession session) {
                        BaseTransport transport = session.getTransport();
                        // The check is made on the transport's runtime class. A transport that
                        // doesn't provide a terminal is only logged, because this method has no
                        // listener to reply to.
                        if (!TerminalSessionProvider.class.isAssignableFrom(transport.getClass())) {
                            PluginLog.log(getApplicationContext(), callingPackage, "Attempted to write to a non-terminal providing session");
                            return;
                        } else {
                            // The full input text is logged before it is written.
                            PluginLog.log(getApplicationContext(), callingPackage, "Wrote: '" + input + "' to session " + session.getTransport().getConnection().getId());
                            TerminalSessionProvider termSessionProvider = (TerminalSessionProvider) transport;
                            // The input is written to the terminal exactly as given, and no line
                            // ending is added here, so the caller must include one if a command is
                            // to run.
                            termSessionProvider.getTermSession().write(input);
                        }
                    }


                    @Override

                    public int getChainId() {
                        return chainId;
                    }

                    @Override
                    public UUID getSessionKey() {
                        return UUID.fromString(sessionKey);
                    }

                    @Override
                    public void onNotFound() {
                        // For writeToSession, a missing session and a denied request are only
                        // logged, and the caller gets no reply.
                        PluginLog.log(getApplicationContext(), callingPackage, "Attempted to write command: '" + input + "' but the requested session doesn't exist");

                    }

                    @Override
                    public void onError() {
                        PluginLog.log(getApplicationContext(), callingPackage, "Attempted to write command: '" + input + "' but was denied access");
                    }
                });
            }

            @Override
            public void pauseSession(int i, String sessionKey) {
                Intent sshIntent = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application
                // context. REORDER_TO_FRONT brings an existing instance forward instead of
                // stacking a new one.
                sshIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                sshIntent.setData(Uri.parse("ssh://" + i + "/resume"));

                sshIntent.putExtra("session_key", sessionKey);

                getApplicationContext().startActivity(sshIntent);

                String callingPackage = PluginLog.getCallingPackageName(getApplicationContext());
                PluginLog.log(getApplicationContext(), callingPackage, "Attached to session " + i);
            }
        };

    }
}
