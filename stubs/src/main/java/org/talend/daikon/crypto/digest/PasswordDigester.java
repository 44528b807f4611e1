// Stand-in for the maker's crypto library interface PasswordDigester, written from its callers in this project.
package org.talend.daikon.crypto.digest;

/**
 * Turns a password into a one-way digest to store, and checks a password against a stored digest.
 */
public interface PasswordDigester {

    String digest(String value);

    /**
     * @return true if the value gives the digest; false otherwise, and for a malformed digest
     */
    boolean validate(String value, String digest);
}
