/*
 * JNA mapping of a native SFTP status reply: the request id, a status code, two string records
 * named as unused, and pointers to the error and language message texts, in getFieldOrder's order.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class sftp_status_message_struct extends Structure {

    public int id;
    public int status;
    public ssh_string_struct.ByReference error_unused;
    public ssh_string_struct.ByReference lang_unused;
    /**
     * errormsg and langmsg are raw addresses; turning them into Java text needs a read such as
     * Pointer.getString.
     */
    public Pointer errormsg;
    public Pointer langmsg;

    @Override
    public List<String> getFieldOrder() {
        return Arrays.asList(new String[]{"id", "status", "error_unused", "lang_unused", "errormsg", "langmsg"});
    }

    /**
     * Fills only the Java fields; native memory gets them when JNA writes the structure.
     */
    public sftp_status_message_struct(int id, int status, ssh_string_struct.ByReference error_unused, ssh_string_struct.ByReference lang_unused,
                                      Pointer errormsg, Pointer langmsg) {
        this.id = id;
        this.status = status;
        this.error_unused = error_unused;
        this.lang_unused = lang_unused;
        this.errormsg = errormsg;
        this.langmsg = langmsg;
    }

    public sftp_status_message_struct(Pointer peer) {
        super(peer);
    }

    public sftp_status_message_struct() {
    }

    public static class ByReference extends sftp_status_message_struct implements Structure.ByReference {

    }

    ;

    public static class ByValue extends sftp_status_message_struct implements Structure.ByValue {

    }

    ;
}
