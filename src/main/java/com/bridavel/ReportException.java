package com.bridavel;

/**
 * A crash report could not be sent.
 */
public class ReportException extends Exception {

    public ReportException(String message) {
        super(message);
    }
}
