/*
 * JNA mapping of a native SFTP directory record: a session link, name, server handle, buffer, a
 * count and an eof flag. The field-wise constructor only fills Java fields; JNA copies them to
 * native memory when the structure is written, for example before a call that takes it.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_dir_struct extends Structure {

    public sftp_session_struct.ByReference sftp;
    public Pointer name;
    public ssh_string_struct.ByReference handle;
    public SshLibrary.ssh_buffer buffer;
    public int count;
    public int eof;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"sftp", "name", "handle", "buffer", "count", "eof"});
    }

    public sftp_dir_struct(sftp_session_struct.ByReference sftp, Pointer name, ssh_string_struct.ByReference handle, SshLibrary.ssh_buffer buffer, int count, int eof) {
        this.sftp = sftp;
        this.name = name;
        this.handle = handle;
        this.buffer = buffer;
        this.count = count;
        this.eof = eof;
    }

    /**
     * Views the native record at peer instead of allocating new memory.
     */
    public sftp_dir_struct(Pointer peer) {
        super(peer);
    }

    public sftp_dir_struct() {
    }

    public static class ByReference extends sftp_dir_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_dir_struct implements Structure.ByValue {

    }

    ;
}
