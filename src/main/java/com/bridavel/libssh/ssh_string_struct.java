package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Mirrors a length-prefixed native string whose data runs past the declared one-byte array; the
 * full contents must be read from native memory using size.
 */
public class ssh_string_struct extends Structure {
	/** size of the string data; there could be another byte to enable printing */
	public int size;
	/** The byte buffer of data */
	public byte[] data = new byte[1];
	
	public ssh_string_struct() {
		super();
	}
	public ssh_string_struct(Pointer peer) {
		super(peer);
	}
	/**
	 * data must be exactly one byte long or this throws; longer strings cannot be built through
	 * this constructor.
	 */
	public ssh_string_struct(int size, byte[] data) {
		super();
		this.size = size;
		if ((data.length != this.data.length)) throw new IllegalArgumentException("Wrong array size !");
		this.data = data;
	}
	@Override
	public List<String> getFieldOrder() {
		return Arrays.asList(new String[] { "size", "data" });
	}
	public static class ByReference extends ssh_string_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_string_struct implements Structure.ByValue {}
}
