package com.bridavel;

import com.bridavel.libssh.sftp_attributes_struct;
import com.bridavel.libssh.ssh_string_struct;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

/**
 * Java copy of one SFTP attributes record (libssh sftp_attributes), kept after the native struct
 * is freed. The field names are those ParcelableAttributesEntry copies; they follow libssh's field
 * order, which is also the parcel order: uuid = long name (ls -l line), connectTime = size,
 * port/timeout = uid/gid, address/username = owner/group names, keepAlive = permissions,
 * lastConnected/connectCount/failCount = atime64/atime/atime_nseconds,
 * createdAt/colour = createtime/its nseconds, modifiedAt/sortOrder/groupId = mtime64/mtime/nseconds,
 * nickname = acl, status = extended count, group/description = extended type/data, extra = the
 * attribute flags. type: 1 file, 2 directory, 3 symlink.
 */
public class AttributesEntry {
    public String name, uuid, address, username, nickname, extraText, description, group;
    public int type, status, groupId, extra, keepAlive, timeout, port, sortOrder, connectCount, failCount, colour;
    public long connectTime, createdAt, modifiedAt, lastConnected;
    public short shortValue;

    public AttributesEntry(sftp_attributes_struct attributes) {
        name = string(attributes.name);
        uuid = string(attributes.longname);
        extra = attributes.flags;
        type = attributes.type;
        connectTime = attributes.size;
        port = attributes.uid;
        timeout = attributes.gid;
        address = string(attributes.owner);
        username = string(attributes.group);
        keepAlive = attributes.permissions;
        lastConnected = attributes.atime64;
        connectCount = attributes.atime;
        failCount = attributes.atime_nseconds;
        createdAt = attributes.createtime;
        colour = attributes.createtime_nseconds;
        modifiedAt = attributes.mtime64;
        sortOrder = attributes.mtime;
        groupId = attributes.mtime_nseconds;
        nickname = string(attributes.acl);
        status = attributes.extended_count;
        group = string(attributes.extended_type);
        description = string(attributes.extended_data);
    }

    private static String string(Pointer p) {
        return p == null ? null : p.getString(0, StandardCharsets.UTF_8.name());
    }

    private static String string(ssh_string_struct s) {
        if (s == null) {
            return null;
        }
        Pointer p = s.getPointer();
        int size = java.nio.ByteBuffer.wrap(p.getByteArray(0, 4)).getInt(); // network byte order
        return new String(p.getByteArray(4, size), StandardCharsets.UTF_8);
    }
}
