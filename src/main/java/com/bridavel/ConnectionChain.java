/*
 * Holds a connection chain message made of a list of ChainItem entries, a label, a port, an
 * identity and several boolean options, with presence bits kept in bitField. Instances are built
 * through the nested Builder. The Builder sends each write through the static setItemOf and
 * setLabelOf helpers onto its wrapped instance, and it reads back through that instance's getters.
 * The shared defaultInstance is registered with GeneratedMessage in a static block. It is also the
 * builder's starting point, the fallback for getIdentity and the seed for the parser, which is
 * created on first use. dynamicMethod answers numbered requests for a new instance, a builder,
 * message info, the default instance or the parser.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzfq;
import com.google.android.gms.internal.measurement.zzgv;
import com.google.android.gms.internal.measurement.zzhc;

import java.util.List;

public final class ConnectionChain extends GeneratedMessage<com.bridavel.ConnectionChain, com.bridavel.ConnectionChain.Builder> implements zzgv {
    /**
     * Created on first request in dynamicMethod. It is volatile so that the double-checked lock
     * there publishes a fully built parser to other threads.
     */
    private static volatile zzhc<com.bridavel.ConnectionChain> parser = null;

    private static final com.bridavel.ConnectionChain defaultInstance = new com.bridavel.ConnectionChain();

    /**
     * Presence bits: setLabel sets 2, and hasFlagOne, hasFlagEight and hasFlag64 test 1, 8 and 64.
     */
    private int bitField;
    private boolean flagG;
    private ChainIdentity identity;
    /**
     * Starts as the shared empty list from GeneratedMessage.emptyList; setItem may replace it
     * before its first write.
     */
    private zzfq<ChainItem> items = GeneratedMessage.emptyList();
    private String label = "";
    private int port;

    private boolean optionI;
    private boolean optionJ;
    private boolean optionK;

    static {
        GeneratedMessage.registerDefaultInstance(com.bridavel.ConnectionChain.class, defaultInstance);
    }

    public static void setItemOf(com.bridavel.ConnectionChain obj, int index, ChainItem value) {
        obj.setItem(index, value);
    }

    public static void setLabelOf(com.bridavel.ConnectionChain obj, String value) {
        obj.setLabel(value);
    }

    public static com.bridavel.ConnectionChain.Builder newBuilder() {
        return (Builder) defaultInstance.createBuilder();
    }

    public static com.bridavel.ConnectionChain getDefaultInstance() {
        return defaultInstance;
    }

    public final ChainItem getItem(int i) {
        return (ChainItem) this.items.get(i);
    }

    /**
     * A null item throws NullPointerException before the list is touched. When list.a() returns
     * false, the field is first replaced by GeneratedMessage.mutableCopy of the list, and the set
     * then goes to that replacement.
     */
    public final void setItem(int i, ChainItem item) {
        if (item != null) {
            zzfq<ChainItem> list = this.items;
            if (!list.a()) {
                this.items = GeneratedMessage.mutableCopy(list);
            }
            this.items.set(i, item);
            return;
        }
        throw null;
    }

    /**
     * A null label throws NullPointerException. Otherwise bit 2 of bitField is set together with
     * the value, even when the new label is the empty string.
     */
    public final void setLabel(String str) {
        if (str != null) {
            this.bitField |= 2;
            this.label = str;
            return;
        }
        throw null;
    }

    public final boolean hasFlagOne() {
        return (this.bitField & 1) != 0;
    }

    public final int getPort() {
        return this.port;
    }

    public final String getLabel() {
        return this.label;
    }

    public final List<ChainItem> getItems() {
        return this.items;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final boolean hasFlagEight() {
        return (this.bitField & 8) != 0;
    }

    /**
     * Never returns null: an unset identity reads as ChainIdentity's default instance.
     */
    public final ChainIdentity getIdentity() {
        ChainIdentity current = this.identity;
        return current == null ? ChainIdentity.getDefaultInstance() : current;
    }

    public final boolean isOptionI() {
        return this.optionI;
    }

    public final boolean isOptionJ() {
        return this.optionJ;
    }

    public final boolean hasFlag64() {
        return (this.bitField & 64) != 0;
    }

    public final boolean isOptionK() {
        return this.optionK;
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // i is one-based, so a request of 1 reads ordinals[0] and maps through that table to one
        // of the cases below. Any mapped value outside 1 to 7 throws
        // UnsupportedOperationException.
        switch (EnumSwitchMap.ordinals[i - 1]) {
            case 1:
                return new com.bridavel.ConnectionChain();
            case 2:
                return new Builder(null);
            case 3:
                Object[] objects = {"", "", "", "", ChainItem.class, "", "", "", "", ""};
                return GeneratedMessage.newMessageInfo(defaultInstance, "", objects);
            case 4:
                return defaultInstance;
            case 5:
                // Double-checked locking. The unsynchronized read avoids the lock once the parser
                // exists. The second read inside the lock stops two threads that both saw null
                // from each creating a parser.
                zzhc<com.bridavel.ConnectionChain> currentParser = parser;
                if (currentParser == null) {
                    synchronized (com.bridavel.ConnectionChain.class) {
                        currentParser = parser;
                        if (currentParser == null) {
                            currentParser = new GeneratedMessage.GeneratedParser<>(defaultInstance);
                            parser = currentParser;
                        }
                    }
                }
                return currentParser;
            case 6:
                return Byte.valueOf((byte) 1);
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Wraps an instance seeded from getDefaultInstance. Each setter first runs copyOnWrite and
     * clears built when built is set, then writes through the static helpers.
     */
    public static final class Builder extends GeneratedMessage.GeneratedBuilder<com.bridavel.ConnectionChain, Builder> implements zzgv {
        public Builder() {
            super(getDefaultInstance());
        }

        public final int getItemCount() {
            return ((com.bridavel.ConnectionChain) this.instance).getItemCount();
        }

        /**
         * Writes item at index i of the wrapped instance's list through setItem; a null item
         * throws NullPointerException.
         */
        public final Builder addItem(int i, ChainItem item) {
            if (this.built) {
                copyOnWrite();
                this.built = false;
            }
            ConnectionChain.setItemOf((com.bridavel.ConnectionChain) this.instance, i, item);
            return this;
        }

        public final Builder setLabel(String str) {
            if (this.built) {
                copyOnWrite();
                this.built = false;
            }
            ConnectionChain.setLabelOf((com.bridavel.ConnectionChain) this.instance, str);
            return this;
        }

        public final ChainItem getItem(int i) {
            return ((com.bridavel.ConnectionChain) this.instance).getItem(i);
        }

        public final String getLabel() {
            return ((com.bridavel.ConnectionChain) this.instance).getLabel();
        }

        /**
         * The argument is ignored and construction is the same as the no-argument constructor;
         * dynamicMethod calls this with null.
         */
        public Builder(EnumSwitchMap enumSwitchMap) {
            this();
        }
    }
}
