/*
 * Tables that map the ordinals of ValueType and CollectionType to small case numbers for switch
 * statements, filled in a static initializer. Slots that are never assigned stay 0. Each
 * assignment is guarded against NoSuchFieldError, so the tables still load when an enum constant
 * is missing at run time.
 */
package com.bridavel;

public final class SwitchMaps {
    /**
     * Sized from values() so every ordinal has a slot. Only BYTE_STRING, MESSAGE and STRING get
     * the nonzero codes 1, 2 and 3.
     */
    public static final int[] $SwitchMap$com$bridavel$ValueType = new int[ValueType.values().length];
    public static final int[] $SwitchMap$com$bridavel$CollectionType;

    static {
        try {
            $SwitchMap$com$bridavel$ValueType[ValueType.BYTE_STRING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$bridavel$ValueType[ValueType.MESSAGE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$bridavel$ValueType[ValueType.STRING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Filled after the ValueType table. MAP, VECTOR and SCALAR map to 1, 2 and 3.
        $SwitchMap$com$bridavel$CollectionType = new int[CollectionType.values().length];
        try {
            $SwitchMap$com$bridavel$CollectionType[CollectionType.MAP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$bridavel$CollectionType[CollectionType.VECTOR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$bridavel$CollectionType[CollectionType.SCALAR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
