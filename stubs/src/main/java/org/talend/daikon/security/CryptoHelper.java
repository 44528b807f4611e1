// Stand-in for the maker's security library class CryptoHelper, written from its callers in this project.
package org.talend.daikon.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts text with AES/GCM under a key derived from a passphrase (PBKDF2 with a fixed salt, so the same
 * passphrase always gives the same key). An encrypted text is one line of Base64: a random 12 byte IV, then the
 * cipher text with its tag.
 */
public class CryptoHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CryptoHelper.class);

    private static final byte[] SALT = "jobserver.CryptoHelper.salt".getBytes(StandardCharsets.UTF_8);

    private static final int ITERATIONS = 20_000;

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKey key;

    public CryptoHelper(String passphrase) {
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), SALT, ITERATIONS, 256);
        try {
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            this.key = new SecretKeySpec(encoded, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to derive the encryption key", e);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * @return the encrypted text, or null for null
     */
    public String encrypt(String text) {
        if (text == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv)
                    .put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * @return the decrypted text; null for null, and for a text that is not one this helper's key encrypted
     * (the failure is logged)
     */
    public String decrypt(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText.trim());
            if (data.length < IV_LENGTH + TAG_BITS / 8) {
                LOG.warn("Unable to decrypt: the text is too short");
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LOG.warn("Unable to decrypt: {}", e.toString());
            return null;
        }
    }
}
