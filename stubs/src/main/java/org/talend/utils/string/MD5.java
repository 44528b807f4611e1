// Stand-in for the maker's utils library class MD5, written from its callers in this project.
package org.talend.utils.string;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5() {
    }

    /**
     * @return the MD5 digest of the bytes as 32 lowercase hex digits
     */
    public static String getMD5(byte[] bytes) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform must provide MD5
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}
