package com.bridavel;

/**
 * A SOCKS client greeting this server cannot accept (e.g. no "no authentication" method offered).
 */
public class InvalidHandshakeException extends Exception {
    public InvalidHandshakeException(String message) {
        super(message);
    }
}
