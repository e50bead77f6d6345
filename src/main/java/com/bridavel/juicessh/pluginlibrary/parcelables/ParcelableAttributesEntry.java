/*
 * Copies an AttributesEntry into a flat object with public fields so it can be passed between
 * processes as an Android Parcelable. The copying constructor fills every field from the entry.
 * writeToParcel writes the fields one at a time as boxed Serializable values, and the Parcel
 * constructor reads them back in exactly the same order. Parcel uses CREATOR to rebuild instances
 * on the receiving side, so field order is the only contract between writer and reader.
 */
package com.bridavel.juicessh.pluginlibrary.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridavel.AttributesEntry;

public class ParcelableAttributesEntry implements android.os.Parcelable {

    /**
     * Returns only the name, so anything that renders the object as text shows the entry's name,
     * or "null" when the entry had none.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Both label and name take entry.name, so they start equal and only diverge if a caller
     * reassigns one.
     */
    public ParcelableAttributesEntry(AttributesEntry entry) {
        this.uuid = entry.uuid;
        this.label = entry.name;
        this.name = entry.name;
        
        this.status = entry.status;
        this.type = entry.type;

        // The two booleans are derived from type and not copied: type 2 gives isFlagTwo true and
        // isFlagThree false, type 3 the reverse, and any other type leaves both false.
        this.isFlagTwo = (entry.type == 2);
        this.isFlagThree = (entry.type == 3);

        this.groupId = entry.groupId;

        this.address = entry.address;
        this.username = entry.username;
        this.nickname = entry.nickname;

        this.extra = entry.extra;
        this.extraText = entry.extraText;

        this.shortValue = entry.shortValue;

        this.keepAlive = entry.keepAlive;
        this.timeout = entry.timeout;
        this.port = entry.port;
        this.connectTime = entry.connectTime;

        this.sortOrder = entry.sortOrder;
        this.createdAt = entry.createdAt;
        this.modifiedAt = entry.modifiedAt;
        this.lastConnected = entry.lastConnected;

        this.description = entry.description;
        this.group = entry.group;

        this.connectCount = entry.connectCount;
        this.failCount = entry.failCount;

        this.colour = entry.colour;
    }

    /**
     * The fields are public and mutable. Adding one means adding a write in writeToParcel and a
     * read in the Parcel constructor at the same position.
     */
    public String uuid, label, name;
    public int type;
    public String description;
    public boolean isFlagTwo, isFlagThree;
    public String username, address, nickname, extraText, group;
    public long lastConnected, connectTime, createdAt, modifiedAt;
    public int colour, sortOrder, keepAlive, timeout, port, extra, failCount, connectCount, groupId, status;
    public short shortValue;

    //Parcel Stuff after this point

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The reader casts each value by position alone. Moving a write without moving its read causes
     * a ClassCastException, or silently swaps two neighbours of the same type, such as address and
     * username.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(uuid);
        dest.writeSerializable(label);
        dest.writeSerializable(name);

        // The flags argument is written as the fourth value. The Parcel constructor reads and
        // discards it, so removing this write also requires removing that read.
        dest.writeSerializable(flags);

        dest.writeSerializable(type);
        dest.writeSerializable(connectTime);

        dest.writeSerializable(port);
        dest.writeSerializable(timeout);

        dest.writeSerializable(address);
        dest.writeSerializable(username);
        dest.writeSerializable(keepAlive);

        dest.writeSerializable(lastConnected);

        dest.writeSerializable(connectCount);

        dest.writeSerializable(failCount);

        dest.writeSerializable(createdAt);

        dest.writeSerializable(colour);
        dest.writeSerializable(modifiedAt);
        dest.writeSerializable(sortOrder);

        dest.writeSerializable(groupId);
        dest.writeSerializable(nickname);

        dest.writeSerializable(status);
        dest.writeSerializable(group);

        dest.writeSerializable(description);
        dest.writeSerializable(isFlagTwo);
        dest.writeSerializable(isFlagThree);
        dest.writeSerializable(shortValue);
        dest.writeSerializable(extra);
        dest.writeSerializable(extraText);
    }

    /**
     * Reads in the order writeToParcel wrote. Numeric and boolean fields unbox values that were
     * boxed from primitives, while String fields may come back null.
     */
    public ParcelableAttributesEntry(Parcel in) {
        uuid = (String)in.readSerializable();
        label = (String)in.readSerializable();
        name = (String)in.readSerializable();

        // Written flags value, not kept
        ((Integer)in.readSerializable()).intValue();

        type = (Integer)in.readSerializable();
        connectTime = (Long)in.readSerializable();

        port = (Integer)in.readSerializable();
        timeout = (Integer)in.readSerializable();

        address = (String)in.readSerializable();
        username = (String)in.readSerializable();
        keepAlive = (Integer)in.readSerializable();

        lastConnected = (Long)in.readSerializable();

        connectCount = (Integer)in.readSerializable();

        failCount = (Integer)in.readSerializable();

        createdAt = (Long)in.readSerializable();

        colour = (Integer) in.readSerializable();
        modifiedAt = (Long)in.readSerializable();
        sortOrder = (Integer)in.readSerializable();

        groupId = (Integer)in.readSerializable();
        nickname = (String)in.readSerializable();

        status = (Integer)in.readSerializable();
        group = (String)in.readSerializable();

        description = (String)in.readSerializable();
        // The flags are taken as written and are not recomputed from type, so they keep whatever
        // the sender held.
        isFlagTwo = (Boolean)in.readSerializable();
        isFlagThree = (Boolean)in.readSerializable();
        shortValue= (Short)in.readSerializable();
        extra = (Integer)in.readSerializable();
        extraText = (String)in.readSerializable();
    }

    /**
     * Parcel calls createFromParcel to rebuild an instance. newArray returns an array whose slots
     * are all null.
     */
    public static final Creator<ParcelableAttributesEntry> CREATOR = new Creator<ParcelableAttributesEntry>() {
        @Override
        public ParcelableAttributesEntry createFromParcel(Parcel in) {
            return new ParcelableAttributesEntry(in);
        }

        @Override
        public ParcelableAttributesEntry[] newArray(int size) {
            return new ParcelableAttributesEntry[size];
        }
    };
}
