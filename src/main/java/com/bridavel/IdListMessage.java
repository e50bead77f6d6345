/*
 * Protocol-buffer-style message holding an optional int field and a repeated list of longs, built
 * through a copy-on-write Builder. The Builder changes its working instance through the static
 * helpers, copying it first if it was already built. The list starts as a shared empty long list
 * and is swapped for a mutable copy before values are added. dynamicMethod answers the runtime's
 * numbered requests for a new instance, a builder, message info, the default instance and a lazily
 * created parser.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzfr;
import com.google.android.gms.internal.measurement.zzgv;
import com.google.android.gms.internal.measurement.zzhc;

import java.util.List;

public final class IdListMessage extends GeneratedMessage<IdListMessage, IdListMessage.Builder> implements zzgv {
    private static final IdListMessage DEFAULT_INSTANCE = new IdListMessage();
    /**
     * Created on first request in dynamicMethod. It is volatile so the unlocked read there sees a
     * fully published parser.
     */
    private static volatile zzhc<IdListMessage> PARSER = null;
    /**
     * Bit 0 records whether value was explicitly set, so a stored 0 can be told apart from an
     * unset field.
     */
    private int bitField;
    private int value;
    /**
     * Starts as the shared empty list. addAllValuesInternal replaces it before writing when
     * needed.
     */
    private zzfr values = GeneratedMessage.emptyLongList();

    public static final class Builder extends GeneratedBuilder<IdListMessage, IdListMessage.Builder> implements zzgv {
        public Builder() {
            super(IdListMessage.DEFAULT_INSTANCE);
        }

        /**
         * When the builder was already built, the instance is copied before it is changed, so a
         * message handed out earlier keeps its state. This method then sets the single int field
         * and its presence bit rather than appending to the list.
         */
        public final Builder addValue(int i) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            IdListMessage.setValue((IdListMessage) this.instance, i);
            return this;
        }

        public final Builder addAllValuesBuilder(Iterable<? extends Long> iterable) {
            if (isBuilt) {
                copyOnWrite();
                isBuilt = false;
            }
            IdListMessage.addAllValues((IdListMessage) this.instance, iterable);
            return this;
        }

        /**
         * The marker argument is ignored. Case 2 of dynamicMethod calls this with null.
         */
        public Builder(EnumOrdinalMap marker) {
            this();
        }
    }

    static {
        // Registers the default instance when the class is initialized, so class-based lookups can
        // find it.
        GeneratedMessage.registerDefaultInstance(IdListMessage.class, DEFAULT_INSTANCE);
    }

    public final long getValueAt(int i) {
        return this.values.d(i);
    }

    public static void addAllValues(IdListMessage idListMessage, Iterable iterable) {
        idListMessage.addAllValuesInternal(iterable);
    }

    public final void addAllValuesInternal(Iterable<? extends Long> iterable) {
        zzfr currentValues = this.values;
        // When a() reports false, the list is first replaced with the copy returned by
        // mutableCopy, and the values are appended to that copy.
        if (!currentValues.a()) {
            this.values = GeneratedMessage.mutableCopy(currentValues);
        }
        Lists.addAll(iterable, this.values);
    }

    public static void setValue(IdListMessage idListMessage, int i) {
        idListMessage.setValueInternal(i);
    }

    public final boolean hasValue() {
        return (this.bitField & 1) != 0;
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValueInternal(int i) {
        this.bitField |= 1;
        this.value = i;
    }

    /**
     * Returns the backing list object itself, not a snapshot.
     */
    public final List<Long> getValuesList() {
        return this.values;
    }

    public final int getValuesCount() {
        return this.values.size();
    }

    public static IdListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) ((GeneratedMessage) DEFAULT_INSTANCE).newBuilderForType();
    }

    @Override
    public final Object dynamicMethod(int i, Object argument1, Object argument2) {
        zzhc<IdListMessage> lockedParser;
        // The request code i is 1-based and is mapped through ordinalMap to pick a case. Codes
        // that map to anything other than 1 to 7 throw UnsupportedOperationException.
        switch (EnumOrdinalMap.ordinalMap[i - 1]) {
            case 1:
                return new IdListMessage();
            case 2:
                return new Builder(null);
            case 3:
                Object[] objects = new Object[3];
                objects[0] = "";
                objects[1] = "";
                objects[2] = "";
                return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                // Double-checked locking: PARSER is read once without a lock and, only if it is
                // null, read again and created under the class lock, so concurrent first callers
                // end up sharing one parser.
                zzhc<IdListMessage> currentParser = PARSER;
                zzhc<IdListMessage> parser = currentParser;
                if (currentParser == null) {
                    synchronized (IdListMessage.class) {
                        lockedParser = PARSER;
                        parser = lockedParser;
                        if (lockedParser == null) {
                            parser = new GeneratedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
