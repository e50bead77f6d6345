/*
 * JNA mapping of a native SFTP open-file record: a session link, name, 64-bit offset, server
 * handle, and eof and nonblocking flags, laid out in getFieldOrder's order.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_file_struct extends Structure {

    public sftp_session_struct.ByReference sftp;
    public Pointer name;
    public long offset;
    public ssh_string_struct.ByReference handle;
    public int eof;
    public int nonblocking;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"sftp", "name", "offset", "handle", "eof", "nonblocking"});
    }

    /**
     * Sets Java-side fields only; native memory receives them when JNA writes the structure.
     */
    public sftp_file_struct(sftp_session_struct.ByReference sftp, Pointer name, long offset, ssh_string_struct.ByReference handle, int eof, int nonblocking) {
        this.sftp = sftp;
        this.name = name;
        this.offset = offset;
        this.handle = handle;
        this.eof = eof;
        this.nonblocking = nonblocking;
    }

    public sftp_file_struct(Pointer peer) {
        super(peer);
    }

    public sftp_file_struct() {
    }

    public static class ByReference extends sftp_file_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_file_struct implements Structure.ByValue {

    }

    ;
}
