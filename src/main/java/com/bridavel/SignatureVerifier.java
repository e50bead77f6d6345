package com.bridavel;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature the API puts on a user record (see User.isSignatureValid) against the
 * embedded RSA public key. Only the holder of the matching private key can produce a signature
 * that passes; that key is kept nowhere in this project.
 */
public class SignatureVerifier {

    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqGnGuxr18zHv97jgRfB4En+MHvmyOHE1s/LLTn5ZOLOmQEn6T27g"
            + "4G9uYUqDlDCxyWkWjetFjyxgcrV64t5D9SmM/BaZKDW9rhoNw2I6XyGGatlAuAl8xFFz7I5MOHjm0Y/EweU3wvytbUrgIPtT"
            + "a8xDv0g1bY4A0iASC5HvN7y9s6VhGTiOPbJLe4eM09gt/2NJYgiOauK3HfXOkPWNwWEAMGXbFHQAOYvsN3DwLPcKFrBQtiC8"
            + "4LN1KOwU4J6ep3SHOsiV/V5HminzmnBlse2iqZLx7+9KzZW6Mpu1iQIFmHc7GQl/Cw0czNWaGwrJY7iRLGJAp09GE8v0zfN5OwIDAQAB";

    /**
     * @param signature base64 SHA256withRSA signature of data
     * @return true only when the signature is valid for data; false for anything else
     */
    public static boolean verify(String signature, String data) {
        if (signature == null || data == null)
            return false;

        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.error("SignatureVerifier", "Signature check failed: " + e.getMessage());
            return false;
        }
    }
}
