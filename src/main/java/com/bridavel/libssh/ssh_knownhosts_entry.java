/*
 * Maps one known-hosts entry onto native memory: three string pointers and a pointer to a key
 * structure, laid out in getFieldOrder sequence.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/** SSH knownhost
 *
 */
public class ssh_knownhosts_entry extends Structure {
    /** hostname of this entry */
    public Pointer hostname;
    /** unparsed host:ip line of this entry */
    public Pointer unparsed;
    /** the actual public key */
    public ssh_key_struct.ByReference publickey;
    /** comment text of this entry */
    public Pointer comment;
    
    public ssh_knownhosts_entry() {
		super();
	}
	public ssh_knownhosts_entry(Pointer peer) {
		super(peer);
	}
	/**
	 * publickey is a ByReference type, so the native field holds a pointer to an ssh_key_struct
	 * rather than an embedded copy of it.
	 */
	public ssh_knownhosts_entry(Pointer hostname, Pointer unparsed, ssh_key_struct.ByReference publickey, Pointer comment) {
		super();
		this.hostname = hostname;
		this.unparsed = unparsed;
		this.publickey = publickey;
		this.comment = comment;
	}
	@Override
	public List<String> getFieldOrder() {
		// The native struct must keep these four fields in this order, because JNA derives each
		// offset from it.
		return Arrays.asList(new String[] { "hostname", "unparsed", "publickey", "comment" });
	}
	public static class ByReference extends ssh_knownhosts_entry implements Structure.ByReference {}
	public static class ByValue     extends ssh_knownhosts_entry implements Structure.ByValue {}
}
