/*
 * Maps a signature record: two integers, then a string pointer, then a pointer to an
 * ssh_string_struct holding the signature bytes.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
A signature container
 */
public class ssh_signature_struct extends Structure {
	public int type;
	public int hash_type;
	public Pointer type_c;
	/**
	 * ByReference makes this field a pointer, not an embedded string structure.
	 */
	public ssh_string_struct.ByReference raw_sig;
	
	public static class ByReference extends ssh_signature_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_signature_struct implements Structure.ByValue {}
	
	public ssh_signature_struct(int type, int hash_type,Pointer type_c, ssh_string_struct.ByReference raw_sig) {
		super();
		this.type = type;
		this.hash_type = hash_type;
		this.type_c = type_c;
		this.raw_sig = raw_sig;
	}
	public ssh_signature_struct() {
		super();
	}
	public ssh_signature_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// JNA uses this order to place the fields, so it must match the native declaration.
		return Arrays.asList(new String[] { "type", "hash_type", "type_c", "raw_sig" });
	}
}
