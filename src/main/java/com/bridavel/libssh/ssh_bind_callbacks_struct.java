/*
 * JNA mapping of a native callbacks record for a bind object: a size followed by an
 * incoming-connection callback. NativeSize follows the platform word size, so the record's layout
 * differs between 32- and 64-bit processes.
 */
package com.bridavel.libssh;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ssh_bind_callbacks_struct extends Structure {

    public NativeSize size;
    /**
     * This field is written to native memory as a function pointer that calls back into Java. The
     * Java callback object must stay referenced for as long as native code may call it.
     */
    public SshLibrary.ssh_bind_incoming_connection_callback incoming_connection;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"size", "incoming_connection"});
    }

    public ssh_bind_callbacks_struct(NativeSize size, SshLibrary.ssh_bind_incoming_connection_callback incoming_connection) {
        this.size = size;
        this.incoming_connection = incoming_connection;
    }

    public ssh_bind_callbacks_struct(Pointer peer) {
        super(peer);
    }

    public ssh_bind_callbacks_struct() {
    }

    public static class ByReference extends ssh_bind_callbacks_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends ssh_bind_callbacks_struct implements Structure.ByValue {

    }

    ;
}
