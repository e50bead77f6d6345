/*
 * Collects crash-report fields as string pairs in the order they were first put, and prints them
 * one per line as "key: value".
 */
package com.bridavel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one crash report, in the order they were put.
 */
public class ReportData {

    /**
     * Because the map keeps insertion order, putting an existing key replaces its value but leaves
     * it in its first position.
     */
    public final Map<String, String> fields = new LinkedHashMap<String, String>();

    public ReportData() {
    }

    public void put(String key, String value) {
        fields.put(key, value);
    }

    public void putInt(String key, int value) {
        fields.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
