package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Structure retaining information on an HMAC type
 *
 */
public class ssh_hmac_struct extends Structure {
	/** name of the HMAC algorithm */
	public Pointer name;
	/** HMAC type value */
	public int hmac_type;
	/** Whether or not the EtM (Encrypt-then-Mac) HMAC scheme is used */
	public byte etm;
	/**
	 * Zeroed struct; name stays null until it is set.
	 */
	public ssh_hmac_struct() {
		super();
	}
	public ssh_hmac_struct(Pointer peer) {
		super(peer);
	}
	/**
	 * name is kept as a raw native pointer; the caller has to keep the memory it points to alive.
	 */
	public ssh_hmac_struct(Pointer name, int hmac_type, byte etm) {
		super();
		this.name = name;
		this.hmac_type = hmac_type;
		this.etm = etm;
	}
	@Override
	public List<String> getFieldOrder() {
		// etm is a one-byte field, so padding follows it as the native alignment rules dictate.
		return Arrays.asList(new String[] { "name", "hmac_type", "etm" });
	}
	public static class ByReference extends ssh_hmac_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_hmac_struct implements Structure.ByValue {}
}
