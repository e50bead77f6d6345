package com.bridavel;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

/**
 * Native argument helpers for libssh calls, and the shell-style glob used for SFTP paths ('*' any
 * run of bytes, '?' one byte, '\' quotes the next character).
 */
public class NativeTypes {

    /** NUL-terminated UTF-8 copy of the string in native memory. */
    public static Pointer fromString(String value) {
        byte[] bytes = toBytes(value);
        Memory memory = new Memory(bytes.length + 1);
        memory.write(0, bytes, 0, bytes.length);
        memory.setByte(bytes.length, (byte) 0);
        return memory;
    }

    /** A 4-byte (unsigned) int in native memory. */
    public static Pointer fromInteger(Integer value) {
        Memory memory = new Memory(4);
        memory.setInt(0, value);
        return memory;
    }

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** Drops the backslashes that quote characters: "a\*b" gives "a*b". */
    public static String unquote(String path) {
        StringBuilder sb = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\' && i + 1 < path.length()) {
                c = path.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** True if the path holds an unquoted '*' or '?'; its UTF-8 bytes go to bytes[0]. */
    public static boolean isPattern(String path, byte[][] bytes) {
        byte[] b = toBytes(path);
        if (bytes != null) {
            bytes[0] = b;
        }
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '\\') {
                i++;
            } else if (b[i] == '*' || b[i] == '?') {
                return true;
            }
        }
        return false;
    }

    public static boolean glob(byte[] pattern, byte[] name) {
        return glob(pattern, 0, name, 0);
    }

    private static boolean glob(byte[] p, int pi, byte[] n, int ni) {
        while (pi < p.length) {
            byte c = p[pi];
            if (c == '*') {
                for (int k = ni; k <= n.length; k++) {
                    if (glob(p, pi + 1, n, k)) {
                        return true;
                    }
                }
                return false;
            }
            if (ni >= n.length) {
                return false;
            }
            if (c == '\\' && pi + 1 < p.length) {
                c = p[++pi];
            } else if (c == '?') {
                pi++;
                ni++;
                continue;
            }
            if (c != n[ni]) {
                return false;
            }
            pi++;
            ni++;
        }
        return ni == n.length;
    }
}
