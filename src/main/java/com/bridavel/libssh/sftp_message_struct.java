/*
 * JNA mapping of a native SFTP message: the owning session, a one-byte packet type, a payload
 * buffer and a request id, in getFieldOrder's order. It can be built from fields, empty, or over
 * existing native memory at a pointer.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_message_struct extends Structure {

    public sftp_session_struct.ByReference sftp;
    /**
     * A Java byte is signed, so type codes above 127 read as negative here.
     */
    public byte packet_type;
    public SshLibrary.ssh_buffer payload;
    public int id;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"sftp", "packet_type", "payload", "id"});
    }

    public sftp_message_struct(sftp_session_struct.ByReference sftp, byte packet_type, SshLibrary.ssh_buffer payload, int id) {
        this.sftp = sftp;
        this.packet_type = packet_type;
        this.payload = payload;
        this.id = id;
    }

    public sftp_message_struct(Pointer peer) {
        super(peer);
    }

    public sftp_message_struct() {
    }

    public static class ByReference extends sftp_message_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_message_struct implements Structure.ByValue {

    }

    ;
}
