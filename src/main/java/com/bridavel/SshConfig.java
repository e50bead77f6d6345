package com.bridavel;

import com.bridavel.libssh.SshLibrary;

/**
 * Per-connection SSH settings. Host keys are always checked by the app itself (HostKeyVerifier);
 * agent forwarding is requested per session channel when enabled.
 */
public class SshConfig {
    private boolean agentForwarding = false;

    public void setAgentForwarding(boolean agentForwarding) {
        this.agentForwarding = agentForwarding;
    }

    public boolean isAgentForwardingEnabled() {
        return agentForwarding;
    }

    public boolean isHostKeyCheckingEnabled() {
        return true;
    }

    /**
     * Keeps libssh from reading ssh_config files at connect time (SSH_OPTIONS_PROCESS_CONFIG = 38),
     * so the host, port and user the app sets are the ones used.
     */
    public void apply(SshLibrary library, SshLibrary.ssh_session session) throws SshException {
        if (library.ssh_options_set(session, 38, NativeTypes.fromInteger(0)) != 0) {
            throw new SshException(SshException.SESSION_CREATE_FAILED, "could not apply ssh options");
        }
    }
}
