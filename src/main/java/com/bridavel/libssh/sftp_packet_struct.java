/*
 * JNA mapping of a native SFTP packet that holds its session link, a one-byte type and a payload
 * buffer, with the field order given by getFieldOrder. ByReference passes it as a pointer and
 * ByValue as a copy.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_packet_struct extends Structure {

    public sftp_session_struct.ByReference sftp;
    public byte type;
    public SshLibrary.ssh_buffer payload;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"sftp", "type", "payload"});
    }

    public sftp_packet_struct(sftp_session_struct.ByReference sftp, byte type, SshLibrary.ssh_buffer payload) {
        this.sftp = sftp;
        this.type = type;
        this.payload = payload;
    }

    /**
     * Overlays the record on native memory at peer.
     */
    public sftp_packet_struct(Pointer peer) {
        super(peer);
    }

    public sftp_packet_struct() {
    }

    public static class ByReference extends sftp_packet_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_packet_struct implements Structure.ByValue {

    }

    ;
}
