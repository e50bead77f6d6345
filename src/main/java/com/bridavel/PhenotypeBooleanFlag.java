/*
 * Turns a raw flag value into a Boolean. Boolean values pass through unchanged, and strings
 * matching the true or false pattern become true or false. Anything else, null included, is logged
 * as invalid and yields null.
 */
package com.bridavel;

import android.util.Log;

public final class PhenotypeBooleanFlag extends PhenotypeFlag {
    public PhenotypeBooleanFlag(FlagFactory2 factory, String name, Boolean defaultValue, boolean global) {
        super(factory, name, defaultValue, global, null);
    }

    @Override
    public final Object parseValue(Object object) {
        if (object instanceof Boolean) {
            return (Boolean)object;
        } else {
            if (object instanceof String) {
                String string = (String)object;
                if (FlagPatterns.TRUE_PATTERN.matcher(string).matches()) {
                    return true;
                }

                if (FlagPatterns.FALSE_PATTERN.matcher(string).matches()) {
                    return false;
                }
            }

            String superName = super.getName();
            String valueOf = String.valueOf(object);

            // This only sizes the StringBuilder. 28 is the length of the fixed text "Invalid
            // boolean value for " (26) plus ": " (2). A null name or value counts as the four
            // characters of "null".
            int temp = String.valueOf(superName).length() + 28 + String.valueOf(valueOf).length();
            Log.e("PhenotypeFlag", (new StringBuilder(temp)).append("Invalid boolean value for ").append(superName).append(": ").append(valueOf).toString());

            return null;
        }
    }
}
