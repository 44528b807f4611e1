// Stand-in for the maker's utils library class of the same name, written from its callers in this project.
package org.talend.utils.json;

/**
 * Checked failure of a JSON operation.
 */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
