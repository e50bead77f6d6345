/*
 * Maps a native error record for JNA: a 32-bit error code followed by a fixed 1024-byte buffer,
 * laid out in the order getFieldOrder returns. ByReference and ByValue choose whether the record
 * is passed as a pointer or as a copy.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class error_struct extends Structure {

    public int error_code;
    public byte error_buffer[] = new byte[1024];

    public error_struct() {
    }

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"error_code", "error_buffer"});
    }

    /**
     * Rejects any buffer whose length is not 1024, because the native layout has a fixed size. A
     * correct array is stored as the given reference.
     */
    public error_struct(int error_code, byte error_buffer[]) {
        this.error_buffer = new byte[1024];
        this.error_code = error_code;
        if (error_buffer.length != this.error_buffer.length) {
            throw new IllegalArgumentException("Wrong array size !");
        }
        this.error_buffer = error_buffer;
    }

    public error_struct(Pointer peer) {
        super(peer);
        this.error_buffer = new byte[1024];
    }

    public static class ByReference extends error_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends error_struct implements Structure.ByValue {

    }

    ;
}
