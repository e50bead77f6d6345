/*
 * Mirrors a native cipher description as a JNA Structure so Java code can read it or pass it to
 * native calls. Scalar settings, key-schedule handles and counters come first, followed by eight
 * function-pointer fields typed by the nested Callback interfaces. Each callback takes the cipher
 * structure itself as its first argument, so an implementation reads its keys and state from the
 * same instance. JNA lays out memory only from getFieldOrder, so the field types and that list
 * must match the native struct exactly.
 */
package com.bridavel.libssh;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Structure describing a Cipher
 *
 */
public class ssh_cipher_struct extends Structure {
	/** name of the ciper */
	public Pointer name;
	/** bytes */
	public int blocksize;
	
	public int ciphertype;
	
	public int lenfield_blocksize;
	/** key length */
	public NativeSize keylen;
	
	public SshLibrary.ssh_3des_key_schedule des3_key;
	public SshLibrary.ssh_aes_key_schedule aes_key;
	/**
	 * A PointerByReference field takes one native pointer slot in the layout, the same as a plain
	 * Pointer.
	 */
	public PointerByReference cipher;
	public PointerByReference ctx;
	public SshLibrary.chacha20_poly1305_keysched chacha20_schedule;
	public int keysize;
	/** For AEAD ciphers like AES-GCM, this contains the length of the authentication tag */
	public NativeSize tag_size;
	
	/**
	 * Java long always maps to a 64-bit native integer, whereas NativeSize fields such as keylen
	 * and tag_size follow the platform's pointer width.
	 */
	public int packets;
	public long blocks;
	public long max_blocks;
	
	/**
	 * Each interface below becomes a native function pointer; a null field is written as a null
	 * pointer.
	 */
	public static interface set_encrypt_key_callback extends Callback {
		int apply(ssh_cipher_struct cipher, Pointer key, Pointer iv);
	}
	public static interface set_decrypt_key_callback extends Callback {
		int apply(ssh_cipher_struct cipher, Pointer key, Pointer iv);
	}
	public static interface encrypt_callback extends Callback {
		void apply(ssh_cipher_struct cipher, Pointer in, Pointer out, NativeSize len);
	}
	public static interface decrypt_callback extends Callback {
		void apply(ssh_cipher_struct cipher, Pointer in, Pointer out, NativeSize len);
	}
	public static interface aead_encrypt_callback extends Callback {
		/**
		 * seq is passed as a 64-bit value.
		 */
		void apply(ssh_cipher_struct cipher, Pointer in, Pointer out, NativeSize len, Pointer tag, long seq);
	}
	public static interface aead_decrypt_length_callback extends Callback {
		int apply(ssh_cipher_struct cipher, Pointer in, Pointer out, NativeSize len, long seq);
	}
	public static interface aead_decrypt_callback extends Callback {
		int apply(ssh_cipher_struct cipher, Pointer in, Pointer out, NativeSize len, long seq);
	}
	public static interface cleanup_callback extends Callback {
		void apply(ssh_cipher_struct cipher);
	}
	
	/**
	 * These callback fields sit after every data field, so their offsets depend on all the types
	 * above them.
	 */
	public set_encrypt_key_callback set_encrypt_key;
	public set_decrypt_key_callback set_decrypt_key;
	public encrypt_callback encrypt;
	public decrypt_callback decrypt;
	public aead_encrypt_callback aead_encrypt;
	public aead_decrypt_length_callback aead_decrypt_length;
	public aead_decrypt_callback aead_decrypt;
	public cleanup_callback cleanup;
	
	public static class ByReference extends ssh_cipher_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_cipher_struct implements Structure.ByValue {}
	
	public ssh_cipher_struct() {
		super();
	}
	public ssh_cipher_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// Native offsets follow this list, not the Java declaration order. If a name here does not
		// match a public field, JNA fails when it computes the layout. A type change in an earlier
		// field shifts every later offset, including the callbacks.
		return Arrays.asList(new String[] { "name", "blocksize", "ciphertype", "lenfield_blocksize", "keylen", "des3_key", "aes_key", "cipher", "ctx", "chacha20_schedule", "keysize", "tag_size", "packets", "blocks", "max_blocks", "set_encrypt_key", "set_decrypt_key", "encrypt", "decrypt", "aead_encrypt", "aead_decrypt_length", "aead_decrypt", "cleanup" });
	}
}
