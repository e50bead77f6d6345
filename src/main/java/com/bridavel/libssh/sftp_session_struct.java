package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA view of libssh 0.10's SFTP session (sftp.h, including Debian's appended outstanding_ids).
 * Only channel is read; the struct is never written back, so libssh's own updates are not
 * overwritten with stale copies (auto-write is off).
 */
public class sftp_session_struct extends Structure {

    public SshLibrary.ssh_session session;
    public SshLibrary.ssh_channel channel;
    public int server_version;
    public int client_version;
    public int version;
    public Pointer queue;
    public int id_counter;
    public int errnum;
    public Pointer handles;
    public Pointer ext;
    public Pointer read_packet;
    public Pointer outstanding_ids;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"session", "channel", "server_version", "client_version", "version", "queue", "id_counter", "errnum", "handles", "ext", "read_packet", "outstanding_ids"});
    }

    public sftp_session_struct(Pointer peer) {
        super(peer);
        setAutoWrite(false);
    }

    public sftp_session_struct() {
        setAutoWrite(false);
    }

    public static class ByReference extends sftp_session_struct implements Structure.ByReference {
        public ByReference(Pointer peer) {
            super(peer);
        }

        public ByReference() {
        }
    }
}
