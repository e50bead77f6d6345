/*
 * JNA mapping of one node of a native singly linked request queue: next points to the following
 * node and message to its SFTP message.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_request_queue_struct extends Structure {

    /**
     * The field type is the class's own ByReference variant, so the node stores a pointer to its
     * successor rather than embedding it, which keeps the layout finite.
     */
    public sftp_request_queue_struct.ByReference next;
    public sftp_message_struct.ByReference message;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"next", "message"});
    }

    public sftp_request_queue_struct(sftp_request_queue_struct.ByReference next, sftp_message_struct.ByReference message) {
        this.next = next;
        this.message = message;
    }

    public sftp_request_queue_struct(Pointer peer) {
        super(peer);
    }

    public sftp_request_queue_struct() {
    }

    public static class ByReference extends sftp_request_queue_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_request_queue_struct implements Structure.ByValue {

    }

    ;
}
