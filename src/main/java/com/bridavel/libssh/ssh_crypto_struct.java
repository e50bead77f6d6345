package com.bridavel.libssh;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Structure containing all the cryptographic data for the current session.
 *
 */
public class ssh_crypto_struct extends Structure {
	
	/** Shared SECRET (Keex) */
	public SshLibrary.bignum shared_secret;
	
	/**
	 * These three sizes sit next to the DH context and are filled in by native code during key
	 * exchange.
	 */
	public SshLibrary.dh_ctx dh_ctx;
	public NativeSize dh_pmin;
	public NativeSize dh_pn;
	public NativeSize dh_pmax;
	/** ECDH private key */
	public PointerByReference ecdh_privkey;
	/** ECDH public key */
	public ssh_string_struct.ByReference ecdh_client_pubkey;
	public ssh_string_struct.ByReference ecdh_server_pubkey;
	/**
	 * Fixed 32-byte arrays are embedded inline in the struct; a different length changes the size
	 * and shifts every later field.
	 */
	public byte[] curve25519_privkey = new byte[32];
	public byte[] curve25519_client_pubkey = new byte[32];
	public byte[] curve25519_server_pubkey = new byte[32];
	/** The server signature */
	public ssh_string_struct.ByReference dh_server_signature;
	/** size of the output of the negotiated hash function */
	public NativeSize digest_len;
	/**
	 * Bare pointers whose length is given by digest_len.
	 */
	public Pointer session_id;
	public Pointer secret_hash;
	/** Initial IV (session bound) for cipher/encryption */
	public Pointer encryptIV;
	/** Initial IV (session bound) for cipher/decryption */
	public Pointer decryptIV;
	/** decryption key */
	public Pointer decryptkey;
	/** encryption key */
	public Pointer encryptkey;
	/** HMAC key (encryption) */
	public Pointer encryptMAC;
	/** HMAC key (decryption) */
	public Pointer decryptMAC;
	/** input HMAC buffer */
	public byte[] hmacbuf = new byte[64];
	/** the current input cipher */
	public ssh_cipher_struct.ByReference in_cipher;
	/** the current output cipher */
	public ssh_cipher_struct.ByReference out_cipher;
	/** a description name of the input HMAC algorithm */
	public int in_hmac;
	/** a description name of the output HMAC algorithm */
	public int out_hmac;
	/** input etm->boolean 1 if Encrypt then Mac is active */
	public byte in_hmac_etm;
	/** output etm->boolean 1 if Encrypt then Mac is active */
	public byte out_hmac_etm;
	/** SSH server public key ssh_key_struct */
	public ssh_key_struct.ByReference server_pubkey;
	/** true if compression is activated for the outgoing packets */
	public int do_compress_out;
	/** true if compression is activated for the incoming packets */
	public int do_compress_in;
	/** currently same as do_compress_out and do_compress_in but should be separate for cool delayed algorithm */
	public int delayed_compress_out;
	/**
	 * getFieldOrder lists delayed_compress_in before delayed_compress_out, the reverse of the
	 * declaration order here; the list decides the layout.
	 */
	public int delayed_compress_in;
	/** Compression state for outgoing compression */
	public Pointer compress_out_ctx;
	/** Compression state for incoming compression */
	public Pointer compress_in_ctx;
	/**
	 * Embedded by value, not as pointers, so each adds a full kex struct (16-byte cookie plus 10
	 * pointers) to the layout.
	 */
	public ssh_kex_struct server_kex;
	public ssh_kex_struct client_kex;
	/**
	 * Ten pointers inline, the same count as ssh_kex_struct.methods.
	 */
	public Pointer[] kex_methods = new Pointer[10];
	public int kex_type;
	public int digest_type;
	/** in use flag */
	public int used;
	
	/**
	 * Usually used through the peer constructor, since libssh owns this state.
	 */
	public ssh_crypto_struct() {
		super();
	}
	public ssh_crypto_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// The native layout follows this list, not the field declaration order.
		return Arrays.asList(new String[] { "shared_secret", "dh_ctx", "dh_pmin", "dh_pn", "dh_pmax", "ecdh_privkey", "ecdh_client_pubkey", "ecdh_server_pubkey", "curve25519_privkey", "curve25519_client_pubkey", "curve25519_server_pubkey", "dh_server_signature", "digest_len", "session_id", "secret_hash", "encryptIV", "decryptIV", "decryptkey", "encryptkey", "encryptMAC", "decryptMAC", "hmacbuf", "in_cipher", "out_cipher", "in_hmac", "out_hmac", "in_hmac_etm", "out_hmac_etm", "server_pubkey", "do_compress_out", "do_compress_in", "delayed_compress_in", "delayed_compress_out", "compress_out_ctx", "compress_in_ctx", "server_kex", "client_kex", "kex_methods", "kex_type", "digest_type", "used" });
	}
	public static class ByReference extends ssh_crypto_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_crypto_struct implements Structure.ByValue {}
}
