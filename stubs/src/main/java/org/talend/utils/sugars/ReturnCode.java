// Stand-in for the maker's utils library class of the same name, written from its callers in this project.
package org.talend.utils.sugars;

/**
 * Outcome of an operation: ok, or not ok with a message.
 */
public class ReturnCode {

    private final boolean ok;

    private final String message;

    public ReturnCode(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }

    public boolean isOk() {
        return this.ok;
    }

    public String getMessage() {
        return this.message;
    }
}
