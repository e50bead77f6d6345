/*
 * Converts bytes to lower-case hex, high nibble first: {0x0f, (byte) 0xa0} gives "0fa0".
 */
package com.bridavel;

/**
 * Lower-case hex encoding of bytes.
 */
public class ByteEncoder {

    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
