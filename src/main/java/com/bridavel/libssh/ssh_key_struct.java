package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Representation of SSH keys for public key authentication.
 *
 */
public class ssh_key_struct extends Structure {
	/** the type of key */
	public int type;
	/** flags for the key */
	public int flags;
	/** the name of the key type */
	public Pointer type_c;
	/** the type of nid used for ECDSA */
	public int ecdsa_nid;
	
	/** the DSA key */
	public PointerByReference dsa;
	/** the RSA key */
	public PointerByReference rsa;
	/** the ECDSA key */
	public PointerByReference ecdsa;
	
	/** public part of a ed25519 */
	public Pointer ed25519_pubkey;
	/** private part of a ed25519 */
	public Pointer ed25519_privkey;
	
	/** a certificate of the key */
	public Pointer cert;
	/** the type of certificate of the key */
	public int cert_type;
	
	/**
	 * Only the key pointer matching type is expected to be non-null.
	 */
	public ssh_key_struct() {
		super();
	}
	public ssh_key_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// Order fixes the native offsets; the int fields between pointers may pick up alignment
		// padding on 64-bit.
		return Arrays.asList(new String[] { "type", "flags", "type_c", "ecdsa_nid", "dsa", "rsa", "ecdsa", "ed25519_pubkey", "ed25519_privkey", "cert", "cert_type" });
	}
	public static class ByReference extends ssh_key_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_key_struct implements Structure.ByValue {}
}
