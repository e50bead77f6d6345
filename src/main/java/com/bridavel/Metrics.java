/*
 * Holds metric values keyed by integer index, copies them into another Metrics on merge, and
 * prints them with keys prefixed by "metric".
 */
package com.bridavel;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Metrics extends DataComponent {
    public Map<Integer, Double> values = new HashMap(4);

    @SuppressLint("UseSparseArrays")
    public Metrics() {
    }

    /**
     * The cast throws ClassCastException if other is not a Metrics. putAll overwrites the target's
     * value for any index present in both maps.
     */
    @Override
    public final void mergeInto(DataComponent other) {
        ((Metrics) other).values.putAll(this.values);
    }

    public final Map<Integer, Double> getValues() {
        return Collections.unmodifiableMap(this.values);
    }

    @Override
    public final String toString() {
        HashMap hashMap = new HashMap();
        for (Map.Entry<Integer, Double> entry : this.values.entrySet()) {
            String valueOf = String.valueOf(entry.getKey());
            // For example, an entry with key 3 and value 1.5 is printed under the key "metric3".
            hashMap.put(valueOf.length() != 0 ? "metric".concat(valueOf) : new String("metric"), entry.getValue());
        }
        return DataComponent.formatMap(hashMap);
    }
}
