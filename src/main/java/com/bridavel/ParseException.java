/*
 * Checked exception that carries only a message.
 */
package com.bridavel;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
