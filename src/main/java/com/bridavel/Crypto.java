package com.bridavel;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based text encryption. The key is derived with PBKDF2 (HMAC-SHA1) from the password and
 * a random salt; the text is encrypted with AES/CBC. The result is Base64 of salt, IV and cipher
 * text, so it decrypts on any device that knows the password.
 */
public class Crypto {

    public static final int SALT_LENGTH = 16;
    public static final int IV_LENGTH = 16;
    public static final int ITERATIONS = 10000;
    public static final int KEY_BITS = 256;

    public static class CryptoException extends Exception {
        public CryptoException() {
            super();
        }

        public CryptoException(String message) {
            super(message);
        }

        public CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The text could not be decrypted: wrong password, or not text made by encrypt.
     */
    public static class DecryptException extends CryptoException {
        public DecryptException(String message) {
            super(message);
        }

        public DecryptException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns null when there is nothing to encrypt, no password, or the platform lacks the
     * algorithms.
     */
    public static String encrypt(String plain, String password) {
        if (plain == null || password == null) return null;

        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

            byte[] out = new byte[salt.length + iv.length + body.length];
            System.arraycopy(salt, 0, out, 0, salt.length);
            System.arraycopy(iv, 0, out, salt.length, iv.length);
            System.arraycopy(body, 0, out, salt.length + iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.error("Crypto", "Encryption failed: " + e.getMessage());
            return null;
        }
    }

    public static String decrypt(String encrypted, String password) throws DecryptException {
        if (encrypted == null || password == null) throw new DecryptException("Nothing to decrypt or no password");
        // The editors store "" for an empty secret, such as a key without a passphrase.
        if (encrypted.isEmpty()) return "";

        byte[] in;
        try {
            in = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new DecryptException("Not an encrypted text", e);
        }
        if (in.length <= SALT_LENGTH + IV_LENGTH) throw new DecryptException("Encrypted text too short");

        try {
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(in, 0, salt, 0, SALT_LENGTH);
            System.arraycopy(in, SALT_LENGTH, iv, 0, IV_LENGTH);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new DecryptException("Decryption failed: " + e.getMessage(), e);
        }
    }

    public static SecretKeySpec deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
