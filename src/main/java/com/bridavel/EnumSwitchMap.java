/*
 * Builds a table sized to the number of xn.e values that maps each of seven xn.e constants, at
 * index constant minus one, to a fixed case number from 1 to 7.
 */
package com.bridavel;

public final class EnumSwitchMap {
    public static final int[] ordinals;

    static {
        ordinals = new int[xn.e.a().length];
        
        // Each store has its own try, so a NoSuchFieldError on one constant leaves its slot at 0
        // and the remaining stores still run.
        try {
            ordinals[xn.e.d - 1] = 1;
        } catch(NoSuchFieldError e) { }
        try {
            ordinals[xn.e.e - 1] = 2;
        } catch(NoSuchFieldError e) { }
        try {
            ordinals[xn.e.c - 1] = 3;
        } catch(NoSuchFieldError e) { }
        try {
            ordinals[xn.e.f - 1] = 4;
        } catch(NoSuchFieldError e) { }
        try {
            ordinals[xn.e.g - 1] = 5;
        } catch(NoSuchFieldError e) { }
        try {
            ordinals[xn.e.a - 1] = 6;
        } catch(NoSuchFieldError e) { }
        try {
            ordinals[xn.e.b - 1] = 7;
        } catch(NoSuchFieldError e) { }
    }
}
