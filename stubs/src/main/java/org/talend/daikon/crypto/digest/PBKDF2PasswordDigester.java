// Stand-in for the maker's crypto library class PBKDF2PasswordDigester, written from its callers in this project.
package org.talend.daikon.crypto.digest;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 with HMAC-SHA256. A digest reads "iterations:keyLength:salt:hash", salt and hash in Base64, so
 * that it can be checked even after the parameters of the digester change.
 */
public class PBKDF2PasswordDigester implements PasswordDigester {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

    private static final int SALT_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final int keyLength;

    private final int iterations;

    /**
     * @param keyLength the length of the hash in bits
     */
    public PBKDF2PasswordDigester(int keyLength, int iterations) {
        this.keyLength = keyLength;
        this.iterations = iterations;
    }

    @Override
    public String digest(String value) {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        byte[] hash = derive(value, salt, iterations, keyLength);
        Base64.Encoder encoder = Base64.getEncoder();
        return iterations + ":" + keyLength + ":" + encoder.encodeToString(salt) + ":" + encoder.encodeToString(hash);
    }

    @Override
    public boolean validate(String value, String digest) {
        if (value == null || digest == null) {
            return false;
        }
        String[] parts = digest.split(":");
        if (parts.length != 4) {
            return false;
        }
        try {
            int storedIterations = Integer.parseInt(parts[0]);
            int storedKeyLength = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            if (storedIterations <= 0 || storedKeyLength <= 0 || expected.length != (storedKeyLength + 7) / 8) {
                return false;
            }
            byte[] actual = derive(value, salt, storedIterations, storedKeyLength);
            // constant time comparison
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            // not numbers, or not Base64
            return false;
        }
    }

    private static byte[] derive(String value, byte[] salt, int iterations, int keyLength) {
        PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt, iterations, keyLength);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to derive a " + ALGORITHM + " hash", e);
        } finally {
            spec.clearPassword();
        }
    }
}
