/*
 * Builds a component entry keyed by a namespace and package-name pair, typed as StringPair.
 */
package com.bridavel;

public class FlagFactory {
    public static ComponentEntry<?> createFlag(String namespace, String packageName) {
        return ComponentEntry.of(StringPair.of(namespace, packageName), StringPair.class);
    }
}
