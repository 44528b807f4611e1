// Stand-in for the maker's utils library class of the same name, written from its callers in this project.
package org.talend.utils;

import java.security.SecureRandom;

/**
 * Random identifiers made of ASCII letters and digits.
 */
public final class IdGenerator {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private IdGenerator() {
    }

    public static String getAsciiRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
