// Stand-in for the maker's utils library class of the same name, written from its callers in this project;
// the work is handed on to org.json.
package org.talend.utils.json;

/**
 * A JSON object whose put methods throw a checked JSONException.
 */
public class JSONObject {

    private final org.json.JSONObject delegate = new org.json.JSONObject();

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            delegate.put(key, value instanceof JSONObject ? ((JSONObject) value).delegate : value);
            return this;
        } catch (RuntimeException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) throws JSONException {
        return put(key, Integer.valueOf(value));
    }

    public int length() {
        return delegate.length();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
