/*
 * JNA mapping of a native SFTP file-attributes record: names, flags, type, size, ownership,
 * permissions, access, creation and modification times, an ACL and extended pairs. getFieldOrder
 * fixes the memory layout, so its list must match the native member order. Java int and long
 * become 32- and 64-bit members.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_attributes_struct extends Structure {

    /**
     * Pointer fields are raw native addresses. JNA does not turn them into Java strings, so
     * callers read them with Pointer methods such as getString.
     */
    public Pointer name;
    public Pointer longname;
    public int flags;
    public byte type;
    public long size;
    public int uid;
    public int gid;
    public Pointer owner;
    public Pointer group;
    public int permissions;
    public long atime64;
    public int atime;
    public int atime_nseconds;
    public long createtime;
    public int createtime_nseconds;
    public long mtime64;
    public int mtime;
    public int mtime_nseconds;
    /**
     * ByReference fields are stored as pointers to ssh_string_struct records rather than as inline
     * copies.
     */
    public ssh_string_struct.ByReference acl;
    public int extended_count;
    public ssh_string_struct.ByReference extended_type;
    public ssh_string_struct.ByReference extended_data;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"name", "longname", "flags", "type", "size", "uid", "gid", "owner", "group", "permissions", "atime64", "atime", "atime_nseconds", "createtime", "createtime_nseconds", "mtime64", "mtime", "mtime_nseconds", "acl", "extended_count", "extended_type", "extended_data"});
    }

    public sftp_attributes_struct(Pointer peer) {
        super(peer);
    }

    public sftp_attributes_struct() {
    }

    public static class ByReference extends sftp_attributes_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_attributes_struct implements Structure.ByValue {

    }

    ;
}
