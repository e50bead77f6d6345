package com.bridavel;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Deterministic, file-name-safe hash of a text: lower-case hex SHA-256. Null stays null.
 */
public class Hasher {

    public static String hash(String in) {
        if (in == null) return null;

        try {
            return HashUtils.sha256Hex(in);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
