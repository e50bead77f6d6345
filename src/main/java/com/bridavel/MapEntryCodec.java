/*
 * Sizes and writes one map entry as two fields, the key as field 1 and the value as field 2, using
 * the entry's key and value types.
 */
package com.bridavel;

import java.io.IOException;

public final class MapEntryCodec<K, V> {
    public static <K, V> int computeSerializedSize(MapEntry<K, V> mapEntry, K k, V v) {
        return FieldCodec.computeSize(mapEntry.keyType, 1, k) + FieldCodec.computeSize(mapEntry.valueType, 2, v);
    }

    /**
     * Writes in the same order that computeSerializedSize measures, key first.
     */
    public static <K, V> void writeTo(CodedOutput codedOutput, MapEntry<K, V> mapEntry, K k, V v) throws IOException {
        FieldCodec.writeField(codedOutput, mapEntry.keyType, 1, k);
        FieldCodec.writeField(codedOutput, mapEntry.valueType, 2, v);
    }
}
