/*
 * Keeps a mutable map from names to values that can be filled by name, merged into another
 * AttributeMap and read through a read-only view; the entries field is also public, so code can
 * reach the map directly.
 */
package com.bridavel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AttributeMap extends CopyableBase {
    public final Map<String, Object> entries = new HashMap();

    @Override
    public final void mergeInto(CopyableBase target) {
        // The cast runs before the null check, so a target of another CopyableBase type throws
        // ClassCastException; keys already in the target are overwritten by this map's values.
        AttributeMap attributeMap = (AttributeMap) target;
        Preconditions.checkNotNull(attributeMap);
        attributeMap.entries.putAll(entries);
    }

    // A leading "&" is stripped from the name before storing.
    public final void put(String str, String obj) {
        // The name is checked before and after stripping, so "&host" is stored as "host" while "&"
        // alone becomes empty and fails the second check.
        Preconditions.checkNotEmpty(str);
        if (str != null && str.startsWith("&")) {
            str = str.substring(1);
        }
        Preconditions.checkNotEmpty(str, "Name can not be empty or \"&\"");
        entries.put(str, obj);
    }

    /**
     * The returned view follows later puts but rejects changes made through it.
     */
    public final Map<String, Object> getEntries() {
        return Collections.unmodifiableMap(this.entries);
    }

    @Override
    public final String toString() {
        return CopyableBase.toDebugString(entries);
    }
}
