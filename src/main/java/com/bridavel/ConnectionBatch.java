/*
 * Defines a protobuf-lite style message holding a repeated list of ProtoItem entries, a name,
 * start and end times in milliseconds, and a count. Bits in bitField0 record which scalar fields
 * were set: 1 is name, 2 is start, 4 is end and 8 is count. The Builder edits one wrapped instance
 * through the static forwarding helpers, and it calls copyOnWrite once after each build, before
 * the next edit. dynamicMethod answers requests by ordinal for a new instance, a new builder, the
 * message info, the default instance or the shared parser.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzfq;
import com.google.android.gms.internal.measurement.zzgv;
import com.google.android.gms.internal.measurement.zzhc;

import java.util.Collections;
import java.util.List;

public final class ConnectionBatch extends LiteMessage<ConnectionBatch, ConnectionBatch.Builder> implements zzgv {
    /**
     * One shared default instance is returned by getDefaultInstance and by dynamicMethod case 4.
     * Builders start from it, and the parser is created from it.
     */
    private static final ConnectionBatch DEFAULT_INSTANCE = new ConnectionBatch();
    /**
     * Created lazily in dynamicMethod case 5. The field is volatile so that the double-checked
     * locking there publishes a fully constructed parser to other threads.
     */
    private static volatile zzhc<ConnectionBatch> parser;
    /**
     * Presence bits for the scalar fields. A set bit makes the matching has-method return true
     * even when the stored value is 0 or empty.
     */
    private int bitField0;
    /**
     * Starts as the shared empty list. Every write path first calls ensureItemsMutable, which may
     * swap this list for a copy.
     */
    private zzfq<ProtoItem> items = LiteMessage.emptyProtobufList();
    private String name = "";
    private long startMillis;
    private long endMillis;
    private int count;

    static {
        // Runs once when the class loads, so DEFAULT_INSTANCE is registered before any builder or
        // parser is requested.
        LiteMessage.registerDefaultInstance(ConnectionBatch.class, DEFAULT_INSTANCE);
    }

    /**
     * These static helpers only forward to the instance mutators below. The Builder calls them on
     * its wrapped instance.
     */
    public static void clearItems(ConnectionBatch connectionBatch) {
        connectionBatch.resetItems();
    }

    public static void removeItemAt(ConnectionBatch connectionBatch, int i) {
        connectionBatch.deleteItem(i);
    }

    public static void setItemAt(ConnectionBatch connectionBatch, int i, ProtoItem protoItem) {
        connectionBatch.replaceItem(i, protoItem);
    }

    public static void setStartMillis(ConnectionBatch connectionBatch, long j) {
        connectionBatch.storeStartMillis(j);
    }

    public static void addItem(ConnectionBatch connectionBatch, ProtoItem protoItem) {
        connectionBatch.appendItem(protoItem);
    }

    public static void addAllItems(ConnectionBatch connectionBatch, Iterable iterable) {
        connectionBatch.appendAllItems(iterable);
    }

    public static void setName(ConnectionBatch connectionBatch, String str) {
        connectionBatch.storeName(str);
    }

    public static void setEndMillis(ConnectionBatch connectionBatch, long j) {
        connectionBatch.storeEndMillis(j);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ConnectionBatch getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final ProtoItem getItem(int i) {
        return this.items.get(i);
    }

    public final List<ProtoItem> getItemList() {
        return this.items;
    }

    public final void replaceItem(int i, ProtoItem protoItem) {
        // getClass() throws NullPointerException for a null item, so a null never enters the list.
        protoItem.getClass();
        ensureItemsMutable();
        this.items.set(i, protoItem);
    }

    public final void storeStartMillis(long j) {
        // Bit 2 marks startMillis as present, so hasStartMillis stays true even after storing 0.
        this.bitField0 |= 2;
        this.startMillis = j;
    }

    public final void appendItem(ProtoItem protoItem) {
        protoItem.getClass();
        ensureItemsMutable();
        this.items.add(protoItem);
    }

    public final void appendAllItems(Iterable<? extends ProtoItem> iterable) {
        ensureItemsMutable();
        MessageSupport.addAll(iterable, this.items);
    }

    public final void storeName(String str) {
        // Rejects a null name with NullPointerException before the presence bit or the field is
        // changed.
        str.getClass();
        this.bitField0 |= 1;
        this.name = str;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final void deleteItem(int i) {
        ensureItemsMutable();
        this.items.remove(i);
    }

    public final void storeEndMillis(long j) {
        this.bitField0 |= 4;
        this.endMillis = j;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean hasStartMillis() {
        return (this.bitField0 & 2) != 0;
    }

    public final long getStartMillis() {
        return this.startMillis;
    }

    public final boolean hasEndMillis() {
        return (this.bitField0 & 4) != 0;
    }

    public final long getEndMillis() {
        return this.endMillis;
    }

    public final boolean hasCount() {
        return (this.bitField0 & 8) != 0;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * If a() reports false, the list is replaced by LiteMessage.mutableCopy of it, and the
     * following add, set or remove acts on that copy. If a() is true, the list is written in
     * place.
     */
    public final void ensureItemsMutable() {
        zzfq<ProtoItem> current = this.items;
        if (!current.a()) {
            this.items = LiteMessage.mutableCopy(current);
        }
    }

    /**
     * Assigns a fresh empty list instead of clearing the current one, so the old list object is
     * not touched. The next write then passes through ensureItemsMutable again.
     */
    public final void resetItems() {
        this.items = LiteMessage.emptyProtobufList();
    }

    /**
     * Each mutator checks isBuilt first. If it is set, copyOnWrite runs and the flag is cleared,
     * so the copy happens once per build cycle rather than on every edit.
     */
    public static final class Builder extends LiteMessage.GeneratedBuilder<ConnectionBatch, Builder> implements zzgv {
        public Builder() {
            super(ConnectionBatch.getDefaultInstance());
        }

        public final Builder addItem(ProtoItem protoItem) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.addItem((ConnectionBatch) instance, protoItem);
            return this;
        }

        public final Builder addAllItems(Iterable<? extends ProtoItem> iterable) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.addAllItems((ConnectionBatch) instance, iterable);
            return this;
        }

        public final Builder setName(String str) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.setName((ConnectionBatch) instance, str);
            return this;
        }

        public final ProtoItem getItem(int i) {
            return ((ConnectionBatch) instance).getItem(i);
        }

        public final List<ProtoItem> getItemList() {
            // Returns a read-only view, so callers cannot change items without going through the
            // isBuilt check.
            return Collections.unmodifiableList(((ConnectionBatch) instance).getItemList());
        }

        public final int getItemCount() {
            return ((ConnectionBatch) instance).getItemCount();
        }

        public final Builder removeItem(int i) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.removeItemAt((ConnectionBatch) instance, i);
            return this;
        }

        public final Builder setEndMillis(long j) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.setEndMillis((ConnectionBatch) instance, j);
            return this;
        }

        public final Builder clearItems() {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.clearItems((ConnectionBatch) instance);
            return this;
        }

        public final String getName() {
            return ((ConnectionBatch) instance).getName();
        }

        public final long getStartMillis() {
            return ((ConnectionBatch) instance).getStartMillis();
        }

        public final long getEndMillis() {
            return ((ConnectionBatch) instance).getEndMillis();
        }

        /**
         * Builds the item builder first and stores the finished ProtoItem at index i. An
         * out-of-range index fails in the list's set call.
         */
        public final Builder setItemFrom(int i, ProtoItem.Builder itemBuilder) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.setItemAt((ConnectionBatch) instance, i, (ProtoItem) itemBuilder.build());
            return this;
        }

        public final Builder setItem(int i, ProtoItem protoItem) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.setItemAt((ConnectionBatch) instance, i, protoItem);
            return this;
        }

        public final Builder setStartMillis(long j) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.setStartMillis((ConnectionBatch) instance, j);
            return this;
        }

        public final Builder addItemFrom(ProtoItem.Builder itemBuilder) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            ConnectionBatch.addItem((ConnectionBatch) instance, (ProtoItem) itemBuilder.build());
            return this;
        }

        /**
         * The argument is ignored. dynamicMethod case 2 calls this constructor with null.
         */
        public Builder(MethodOrdinals ordinals) {
            this();
        }
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // i is 1-based: for example, i = 5 reads MethodOrdinals.map[4], and the mapped value
        // selects the case. Mapped values outside 1 to 7 throw UnsupportedOperationException.
        switch (MethodOrdinals.map[i - 1]) {
            case 1:
                return new ConnectionBatch();
            case 2:
                return new Builder(null);
            case 3:
                // Case 3 passes LiteMessage.newMessageInfo the default instance and a descriptor
                // array that names ProtoItem.class.
                return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ProtoItem.class, "", "", "", ""});
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                zzhc<ConnectionBatch> zzhc = parser;
                // Double-checked locking: the second read inside the lock stops two threads that
                // both saw null from creating separate parsers.
                if (zzhc == null) {
                    synchronized (ConnectionBatch.class) {
                        zzhc = parser;
                        if (zzhc == null) {
                            zzhc = new LiteMessage.GeneratedParser<>(DEFAULT_INSTANCE);
                            parser = zzhc;
                        }
                    }
                }
                return zzhc;
            case 6:
                // Case 6 always returns the byte 1.
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
