/*
 * JNA mapping of a native agent record that holds a socket, an identity buffer, a count and a
 * channel, in getFieldOrder's order.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ssh_agent_struct extends Structure {

    public SshLibrary.ssh_socket_struct sock;
    public SshLibrary.ssh_buffer ident;
    public int count;
    public SshLibrary.ssh_channel channel;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"sock", "ident", "count", "channel"});
    }

    /**
     * Only sets Java fields; the native copy is filled when JNA writes the structure, and the
     * pointer constructor instead overlays existing memory.
     */
    public ssh_agent_struct(SshLibrary.ssh_socket_struct sock, SshLibrary.ssh_buffer ident, int count, SshLibrary.ssh_channel channel) {
        this.sock = sock;
        this.ident = ident;
        this.count = count;
        this.channel = channel;
    }

    public ssh_agent_struct(Pointer peer) {
        super(peer);
    }

    public ssh_agent_struct() {
    }

    public static class ByReference extends ssh_agent_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends ssh_agent_struct implements Structure.ByValue {

    }

    ;
}
