/*
 * Maps a key-exchange record holding a 16-byte inline cookie followed by 10 inline pointers.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Container for an available key exchange algorithm struct
 *
 */
public class ssh_kex_struct extends Structure {
	public byte[] cookie = new byte[16];
	/** one entry per SSH_KEX_METHODS, fixed at 10 */
	public Pointer[] methods = new Pointer[10];
	
	/**
	 * Both lengths are checked because JNA sizes inline arrays from their length. A wrong length
	 * throws IllegalArgumentException, and a null array throws NullPointerException. The caller's
	 * arrays are stored as given, not copied.
	 */
	public ssh_kex_struct(byte[] cookie, Pointer[] methods) {
		super();
		if ((cookie.length != this.cookie.length)) throw new IllegalArgumentException("Wrong array size !");
		this.cookie = cookie;
		if ((methods.length != this.methods.length)) throw new IllegalArgumentException("Wrong array size !");
		this.methods = methods;
	}
	public ssh_kex_struct() {
		super();
	}
	public ssh_kex_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		return Arrays.asList(new String[] { "cookie", "methods" });
	}
	public static class ByReference extends ssh_kex_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_kex_struct implements Structure.ByValue {}
}
