package com.bridavel;

/**
 * Stand-in for Play services' ApiException: a failed sign-in with its status code (4 = sign-in
 * required, 12501 = sign-in cancelled).
 */
public class SignInApiException extends Exception {
    private final int statusCode;

    public SignInApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
