package com.bridavel.util;

/**
 * A preference that can be blocked (shown as a paid feature that opens the purchase screen).
 */
public interface ProBlockablePreference {
    void setBlocked(boolean blocked);
}
