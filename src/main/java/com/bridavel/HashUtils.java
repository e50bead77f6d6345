/*
 * Computes SHA-256 digests of raw bytes or of a string's UTF-8 encoding, and turns the string
 * digest into text through ByteEncoder.
 */
package com.bridavel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 helpers.
 */
public class HashUtils {

	public static byte[] sha256OfUtf8(String in) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The UTF-8 encoding is fixed, so the same string gives the same digest whatever the
		// platform's default charset is.
		return sha256(in.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] sha256(byte[] in) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Each call gets its own MessageDigest, so calls from several threads share no digest
		// state.
		MessageDigest instance = MessageDigest.getInstance("SHA-256");
		instance.update(in);
		return instance.digest();
	}

	public static String sha256Hex(String in) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return ByteEncoder.encode(sha256OfUtf8(in));
	}
}
