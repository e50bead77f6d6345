/*
 * JNA mapping of a native file-system statistics record made of eleven 64-bit values: block sizes,
 * block and file counts, free and available amounts, an id, flags and a maximum name length.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_statvfs_struct extends Structure {

    /**
     * Each Java long maps to a 64-bit native member, so the record takes 88 bytes with no padding
     * between fields.
     */
    public long f_bsize;
    public long f_frsize;
    public long f_blocks;
    public long f_bfree;
    public long f_bavail;
    public long f_files;
    public long f_ffree;
    public long f_favail;
    public long f_fsid;
    public long f_flag;
    public long f_namemax;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_favail", "f_fsid", "f_flag", "f_namemax"});
    }

    public sftp_statvfs_struct(Pointer peer) {
        super(peer);
    }

    public sftp_statvfs_struct() {
    }

    public static class ByReference extends sftp_statvfs_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_statvfs_struct implements Structure.ByValue {

    }

    ;
}
