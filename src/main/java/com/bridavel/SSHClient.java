/*
 * Wraps one libssh session reached through JNA. The constructor loads the library, creates the
 * session, builds the authenticator (with an auth agent only when the config enables forwarding)
 * and applies the config. Callers then set the hostname, username, port and credentials and call
 * connect, which sets the session options, connects, checks the host key and authenticates. SFTP,
 * commands, tunnel channels and port forwards can only be opened after that. disconnect closes the
 * tracked channels and schedules a silent native disconnect.
 */
package com.bridavel;

import android.util.Base64;
import android.util.Log;

import com.ochafik.lang.jnaerator.runtime.NativeSizeByReference;
import com.bridavel.libssh.SshLibrary;
import com.bridavel.libssh.adapter.SSHAuthAgent;
import com.bridavel.libssh.adapter.SSHAuthenticator;
import com.bridavel.libssh.adapter.SSHLog;
import com.bridavel.libssh.adapter.SSHPortForward;
import com.bridavel.libssh.adapter.SSHSftp;
import com.bridavel.libssh.ssh_key_struct;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SSHClient {
    public SSHAuthenticator authenticator;

    /**
     * libssh is not thread-safe for one session: the threads that share it (shell, commands, SFTP
     * calls and downloads) make each library call on it holding this object's lock, and none holds
     * it for a call that may wait on the server without end.
     */
    public SshLibrary.ssh_session session;
    public SshLibrary library;
    public SshConfig config;

    public SSHLog logger;
    public SSHAuthAgent agent;

    public String hostname;
    /**
     * Default SSH port, used unless setPort changes it before connect.
     */
    public int port = 22;
    public String username;
    /**
     * Set only after authenticate succeeds, and read by isAuthenticated; isConnected asks libssh
     * instead.
     */
    public boolean connected = false;

    /**
     * Holds the tunnel channels from openChannel, which disconnect closes; SFTP, commands and
     * forwards are not recorded.
     */
    public ArrayList<Channel> channels = new ArrayList<Channel>();

    public SSHClient(SshConfig config) throws SshException {
        try {
            // Any UnsatisfiedLinkError raised while reaching the library is reported as
            // LIBRARY_NOT_LOADED.
            library = SshLibrary.INSTANCE;
        } catch (UnsatisfiedLinkError installError) {
            throw new SshException(
                SshException.LIBRARY_NOT_LOADED,
                installError.getMessage()
            );
        }
        session = library.ssh_new();
        if (session == null) {
            throw new SshException(SshException.SESSION_CREATE_FAILED);
        }

        // The agent is built before the authenticator because the authenticator takes it; it stays
        // null when forwarding is off.
        if (config.isAgentForwardingEnabled()) {
            agent = new SSHAuthAgent(library, session, this);
        }
        authenticator = new SSHAuthenticator(library, session, this, agent);

        // Config options are applied to the session before the config is stored.
        config.apply(library, session);
        this.config = config;

    }

    public final void authenticate() throws SshException {
        // The current username is handed to the authenticator on each call, so setUsername before
        // connect decides which user logs in.
        authenticator.setUsername(username);
        authenticator.authenticate();
        connected = true;
    }

    public void startCommand(String command, CommandExecutor.CommandListener commandListener) throws SshException {
        if (!isConnected()) {
            throw new SshException(SshException.COMMAND_FAILED, "not connected");
        }
        if (!isAuthenticated()) {
            throw new SshException(SshException.COMMAND_FAILED, "not authenticated");
        }

        // The executor is not kept by this client, so disconnect does not close it.
        new CommandExecutor(library, session, command, commandListener);
    }

    public void connect(HostKeyVerifier hostKeyVerifier) throws SshException {
        if (session == null) {
            throw new SshException(
                SshException.INVALID_SESSION,
                "tried to connect to an invalid ssh session"
            );
        }
        if (isConnected()) {
            throw new SshException(SshException.ALREADY_CONNECTED);
        }
        if (hostname == null) {
            throw new SshException(SshException.HOSTNAME_MISSING);
        }
        // The hostname, username and port options are each set before ssh_connect, and any
        // rejected option stops with CONNECT_FAILED naming the value.
        if (library.ssh_options_set(session, 0, NativeTypes.fromString(hostname)) != 0) {
            throw new SshException(
                SshException.CONNECT_FAILED,
                String.format("could not set hostname to %s", hostname)
            );
        }
        if (username == null) {
            throw new SshException(SshException.USERNAME_MISSING);
        }
        if (library.ssh_options_set(session, 4, NativeTypes.fromString(username)) != 0) {
            throw new SshException(
                SshException.CONNECT_FAILED,
                String.format("could not set username to %s", username)
            );
        }
        if (library.ssh_options_set(session, 1, NativeTypes.fromInteger(Integer.valueOf(port))) != 0) {
            throw new SshException(
                SshException.CONNECT_FAILED,
                String.format("could not set port to %d", Integer.valueOf(port))
            );
        }
        int result = library.ssh_connect(session);
        // -2 and -1 both throw, and -1 carries libssh's error text or "unknown"; 0 logs and
        // continues to the host key check.
        switch (result) {
            case -2:
                throw new SshException(
                    SshException.CONNECT_FAILED,
                    "server responded with SSH_AGAIN"
                );
            case -1:
                String error = library.ssh_get_error(session.getPointer());
                if (error == null) {
                    error = "unknown";
                }
                throw new SshException(SshException.CONNECT_FAILED, error);

            case 0:
                log("connect: Connected successfully to " + hostname);
                break;
        }
        // A rejected key closes the newly opened session before HOST_KEY_REJECTED is thrown.
        if (!verifyHostKey(hostKeyVerifier)) {
            disconnect();
            throw new SshException(SshException.HOST_KEY_REJECTED);
        }

        // If authentication fails, the session is closed and the same exception is rethrown, so
        // the caller sees the authenticator's error code.
        try {
            authenticate();
        } catch (SshException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Decides whether to trust a server key; returning true lets connect go on to authentication.
     */
    public abstract static class HostKeyVerifier {
        public abstract boolean verify(
            String hostname,
            String fingerprint,
            String publicKey
        );
    }

    public final boolean verifyHostKey(HostKeyVerifier hostKeyVerifier) throws SshException {
        // With checking disabled, every key is accepted without being fetched.
        if (!config.isHostKeyCheckingEnabled()) {
            return true;
        }
        ssh_key_struct.ByReference[] ptrKey = {
            new ssh_key_struct.ByReference()
        };
        // libssh fills the single array slot with the server key, which then feeds both the base64
        // export and the hash.
        if (library.ssh_get_server_publickey(session, ptrKey) != 0) {
            throw new SshException(SshException.HOST_KEY_UNAVAILABLE);
        }

        PointerByReference ppKey = new PointerByReference();
        if (library.ssh_pki_export_pubkey_base64(ptrKey[0], ppKey) != 0) {
            throw new SshException(SshException.HOST_KEY_UNAVAILABLE);
        }
        final String publicKey = ppKey.getValue().getString(0);

        PointerByReference hashPointer = new PointerByReference();

        NativeSizeByReference hashLength = new NativeSizeByReference();

        // hash type 2 is SHA-256
        if (library.ssh_get_publickey_hash(
            ptrKey[0],
            2,
            hashPointer,
            hashLength
        ) != 0) {
            throw new SshException(SshException.HOST_KEY_HASH_FAILED);
        }
        final int iHashLength = hashLength.getValue().intValue();
        final Pointer hash = hashPointer.getValue();

        // A 32-byte SHA-256 digest encodes to 43 base64 characters without padding, so the result
        // is SHA256: followed by 43 characters; trim removes the line terminator that Android's
        // Base64 adds when NO_WRAP is not set.
        final String fingerPrint = ("SHA256:" + Base64.encodeToString(
            hash.getByteArray(0, iHashLength),
            Base64.NO_PADDING
        )).trim();
        log("connect: Got host key " + fingerPrint);

        // Without a verifier the key is rejected, so connect fails when checking is enabled and no
        // verifier is given.
        if (hostKeyVerifier != null) {
            return hostKeyVerifier.verify(this.hostname, fingerPrint, publicKey);
        }
        return false;
    }

    public SSHSftp openSftp() throws SshException {
        if (!isConnected()) {
            throw new SshException(SshException.SFTP_FAILED, "not connected");
        }
        if (!isAuthenticated()) {
            throw new SshException(SshException.SFTP_FAILED, "not authenticated");
        }
        return new SSHSftp(library, session);
    }

    public TunnelChannel openChannel(String remoteHost, int remotePort, int localPort) throws SshException {
        if (!isConnected()) {
            throw new SshException(SshException.CHANNEL_FAILED, "not connected");
        }
        if (!isAuthenticated()) {
            throw new SshException(SshException.CHANNEL_FAILED, "not authenticated");
        }
        TunnelChannel channel = new TunnelChannel(library, session, remoteHost, remotePort, localPort, config);
        // Recording the channel here is what lets disconnect close it.
        channels.add(channel);
        return channel;
    }

    public SSHPortForward createDynamicForward(int localPort) throws SshException {
        if (!isConnected()) {
            throw new SshException(SshException.DYNAMIC_FORWARD_FAILED, "not connected");
        }
        if (!isAuthenticated()) {
            throw new SshException(SshException.DYNAMIC_FORWARD_FAILED, "not authenticated");
        }
        return new SocksServer(library, session, localPort);
    }

    public SSHPortForward createLocalForward(int localPort, String remoteHost, int remotePort) throws SshException {
        if (!isConnected()) {
            throw new SshException(SshException.LOCAL_FORWARD_FAILED, "not connected");
        }
        if (!isAuthenticated()) {
            throw new SshException(SshException.LOCAL_FORWARD_FAILED, "not authenticated");
        }
        return new SshLocalPortForward(library, session, localPort, remoteHost, remotePort);
    }

    public SSHPortForward createRemoteForward(int remoteBindPort, String localHost, int localPort) throws SshException {
        if (!isConnected()) {
            throw new SshException(SshException.REMOTE_FORWARD_FAILED, "not connected");
        }
        if (!isAuthenticated()) {
            throw new SshException(SshException.REMOTE_FORWARD_FAILED, "not authenticated");
        }
        return new RemotePortForward(library, session, remoteBindPort, localHost, localPort);
    }

    public void disconnect() {
        Log.d("SSHClient", "Disconnecting from SSH session");
        // Nothing is done once libssh stops reporting the session as connected.
        if (!isConnected()) {
            return;
        }

        // Channels are closed while holding the session lock, so no other thread makes a library
        // call on the session at the same time; null and already-closed entries are skipped.
        synchronized (session) {
            for (Channel channel : channels) {
                if (channel == null) continue;
                if (channel.isClosed()) continue;
                channel.close();
            }
        }

        if (session != null) {
            if (library.ssh_is_connected(session) == 1) {
                // the session is dropped silently after a five second grace period
                ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The connection state is checked again under the lock because it may have
                        // changed during the delay.
                        synchronized (session) {
                            if (library.ssh_is_connected(session) == 1) {
                                library.ssh_silent_disconnect(session);
                            }
                        }
                    }
                }, 5, TimeUnit.SECONDS);
            }
        }
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void authenticateWithPassword(String password) {
        // Only stores the password; authentication happens inside connect.
        authenticator.setPassword(password);
    }

    public void authenticateWithPublicKey(String keyfile) {
        // Passes a null password; like the other credential setters, it only stores the value for
        // connect.
        authenticator.setPrivateKey(keyfile, null);
    }

    public void authenticateWithUserPassword(String keyfile, String password) {
        authenticator.setPrivateKey(keyfile, password);
    }

    public void setInteractiveAuthenticator(SSHAuthenticator.InteractiveAuthenticator authenticator) {
        this.authenticator.setInteractiveAuthenticator(authenticator);
    }

    public void setLogCallback(SSHLog.LogListener listener) throws SshException {
        // The log level is set for the library as a whole before the callback is registered, and
        // either failure throws LOGGING_FAILED.
        if (library.ssh_set_log_level(2) != 0) {
            throw new SshException(SshException.LOGGING_FAILED, "could not set log level");
        }
        // The field keeps the callback object strongly reachable, which JNA needs so native code
        // can keep calling it; it is assigned even if registration then fails.
        logger = new SSHLog(listener);
        if (library.ssh_set_log_callback(logger) != 0) {
            throw new SshException(SshException.LOGGING_FAILED, "could not register logging callback");
        }
    }

    public void log(String message) {
        // Messages are dropped until setLogCallback has installed a logger, and are sent at level
        // 1.
        if (logger != null) {
            logger.log(1, message);
        }
    }

    public boolean isAuthenticated() {
        return connected;
    }

    public boolean isConnected() {
        // Connected means the library and session exist and ssh_is_connected returns exactly 1.
        if (library == null) {
            return false;
        }
        if (session == null) {
            return false;
        }
        if (library.ssh_is_connected(session) != 1) {
            return false;
        }
        return true;
    }

    public static SshLibrary.ssh_session getSession(SSHClient client) {
        return client.session;
    }

    public static SshLibrary getLibrary(SSHClient client) {
        return client.library;
    }

}
