package com.bridavel;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/**
 * A key held by the forwarding agent: the private key as libssh exports it (PKCS#8 PEM for RSA and
 * ECDSA, unencrypted OpenSSH format for Ed25519) and the base64 public key blob. libssh has no call
 * that signs arbitrary data, so sign() uses JCA (Ed25519 needs Java 15+ / Android 13+).
 */
public class SshKey {
    private final SSHClient ssh;
    private final int keyType;
    private final String privateKey;
    private final String publicKey;

    public SshKey(SSHClient ssh, int keyType, String privateKey, String publicKey) {
        this.ssh = ssh;
        this.keyType = keyType;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public int getKeyType() {
        return keyType;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public byte[] getPublicKeyBlob() {
        return Base64.getDecoder().decode(publicKey);
    }

    /**
     * Signs data as an SSH agent would: string(algorithm) + string(signature). Flags 2/4 ask for
     * rsa-sha2-256/512 on RSA keys. Null if the key cannot be used.
     */
    public byte[] sign(byte[] data, int flags) {
        try {
            String algorithm = new String(readString(ByteBuffer.wrap(getPublicKeyBlob())), StandardCharsets.US_ASCII);
            String name = algorithm;
            String jca;
            byte[] signature;
            if (algorithm.equals("ssh-ed25519")) {
                jca = "Ed25519";
            } else if (algorithm.equals("ssh-rsa")) {
                jca = (flags & 4) != 0 ? "SHA512withRSA" : (flags & 2) != 0 ? "SHA256withRSA" : "SHA1withRSA";
                name = (flags & 4) != 0 ? "rsa-sha2-512" : (flags & 2) != 0 ? "rsa-sha2-256" : "ssh-rsa";
            } else if (algorithm.startsWith("ecdsa-sha2-nistp")) {
                String bits = algorithm.substring(16);
                jca = (bits.equals("256") ? "SHA256" : bits.equals("384") ? "SHA384" : "SHA512") + "withECDSA";
            } else {
                ssh.log("Agent cannot sign with key type " + algorithm);
                return null;
            }
            Signature signer = Signature.getInstance(jca);
            signer.initSign(loadPrivateKey(algorithm));
            signer.update(data);
            signature = signer.sign();
            if (jca.endsWith("ECDSA")) {
                signature = ecdsaDerToSsh(signature);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeString(out, name.getBytes(StandardCharsets.US_ASCII));
            writeString(out, signature);
            return out.toByteArray();
        } catch (Exception e) {
            ssh.log("Agent signing failed: " + e);
            return null;
        }
    }

    private PrivateKey loadPrivateKey(String algorithm) throws Exception {
        String body = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(body);
        if (privateKey.contains("BEGIN OPENSSH PRIVATE KEY")) {
            // openssh-key-v1\0, cipher "none", kdf "none", kdf options, 1 key, public blob, then the
            // private section: 2 check ints, type, public key (32), private key (seed 32 + public 32)
            ByteBuffer b = ByteBuffer.wrap(der);
            b.position(15);
            readString(b);
            readString(b);
            readString(b);
            b.getInt();
            readString(b);
            ByteBuffer priv = ByteBuffer.wrap(readString(b));
            priv.getInt();
            priv.getInt();
            readString(priv);
            readString(priv);
            byte[] seed = Arrays.copyOf(readString(priv), 32);
            ByteArrayOutputStream pkcs8 = new ByteArrayOutputStream();
            pkcs8.write(new byte[]{0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x04, 0x22, 0x04, 0x20});
            pkcs8.write(seed);
            der = pkcs8.toByteArray();
        }
        String keyAlgorithm = algorithm.equals("ssh-ed25519") ? "Ed25519" : algorithm.equals("ssh-rsa") ? "RSA" : "EC";
        return KeyFactory.getInstance(keyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** DER SEQUENCE { INTEGER r, INTEGER s } to the SSH form mpint(r) + mpint(s). */
    private static byte[] ecdsaDerToSsh(byte[] der) {
        ByteBuffer b = ByteBuffer.wrap(der);
        b.get();
        if ((b.get() & 0x80) != 0) {
            b.get();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            b.get();
            byte[] n = new byte[b.get()];
            b.get(n);
            writeString(out, new BigInteger(n).toByteArray());
        }
        return out.toByteArray();
    }

    private static byte[] readString(ByteBuffer b) {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        return s;
    }

    private static void writeString(ByteArrayOutputStream out, byte[] s) {
        out.write(s.length >>> 24);
        out.write(s.length >>> 16);
        out.write(s.length >>> 8);
        out.write(s.length);
        out.write(s, 0, s.length);
    }
}
