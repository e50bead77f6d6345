/*
 * JNA mapping of a native SFTP client request record. It links back to its session and holds the
 * request's type, id, file name, flags, attributes, handle, offset, length and data. getFieldOrder
 * defines the memory layout, so any added field must be placed there in native order.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_client_message_struct extends Structure {

    /**
     * Fields typed ByReference hold pointers to other mapped records, not embedded copies.
     */
    public sftp_session_struct.ByReference sftp;
    public byte type;
    public int id;
    public Pointer filename;
    public int flags;
    public sftp_attributes_struct.ByReference attr;
    public ssh_string_struct.ByReference handle;
    public long offset;
    public int len;
    public int attr_num;
    public SshLibrary.ssh_buffer attrbuf;
    public ssh_string_struct.ByReference data;
    public SshLibrary.ssh_buffer complete_message;
    public Pointer str_data;
    public Pointer submessage;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"sftp", "type", "id", "filename", "flags", "attr", "handle", "offset", "len", "attr_num", "attrbuf", "data", "complete_message", "str_data", "submessage"});
    }

    public sftp_client_message_struct(Pointer peer) {
        super(peer);
    }

    public sftp_client_message_struct() {
    }

    public static class ByReference extends sftp_client_message_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_client_message_struct implements Structure.ByValue {

    }

    ;
}
