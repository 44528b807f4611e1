/*
 * Extends java.util.Properties with typed getters. Each getter builds its key (plain, or class
 * name plus key), then calls lookup, which gives the trimmed text or null when the key is absent.
 * Null selects the caller's default; any other text goes to Integer.parseInt, Long.parseLong or
 * Boolean.parseBoolean. The logging helpers list the entries as text.
 */
package org.talend.remote.commons.utils.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Properties read as typed values. A class-scoped key is looked up as "&lt;class name&gt;.&lt;key&gt;"; an absent
 * key gives the default, an unparsable number throws NumberFormatException.
 */
public class TypedProperties extends Properties {

    private static final long serialVersionUID = -4424329339430880187L;

    private static final Logger log = Logger.getLogger(TypedProperties.class);

    public TypedProperties() {
        super();
    }

    public TypedProperties(Properties defaults) {
        super(defaults);
    }

    /**
     * For example String.class and "PORT" give "java.lang.String.PORT".
     */
    private static String fullKey(Class<?> clazz, String key) {
        return clazz.getName() + "." + key;
    }

    /**
     * getProperty also searches the defaults passed to the constructor, so an inherited value
     * counts as present; defaultValue is used only in the debug message.
     */
    private String lookup(String key, Object defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            if (log.isDebugEnabled()) {
                log.debug("No value for " + key + ", using default " + defaultValue);
            }
            return null;
        }
        // Trimming lets " 9000 " parse as 9000; a blank value becomes the empty string, which
        // makes the int and long getters throw and the boolean getter return false.
        return value.trim();
    }

    public String getStringValue(Class<?> clazz, String key, String defaultValue) {
        String value = lookup(fullKey(clazz, key), defaultValue);
        return value == null ? defaultValue : value;
    }

    public int getIntValue(Class<?> clazz, String key, int defaultValue) {
        return getIntValue(fullKey(clazz, key), defaultValue);
    }

    public int getIntValue(String key, int defaultValue) {
        String value = lookup(key, defaultValue);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLongValue(Class<?> clazz, String key, long defaultValue) {
        String value = lookup(fullKey(clazz, key), defaultValue);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public boolean getBooleanValue(Class<?> clazz, String key, boolean defaultValue) {
        return getBooleanValue(fullKey(clazz, key), defaultValue);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = lookup(key, defaultValue);
        // Boolean.parseBoolean accepts only "true", in any case; any other text, such as "yes",
        // gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * The raw value of the class-scoped key, or the default, logging nothing.
     */
    public Object getValuesWithoutWarning(Class<?> clazz, String key, Object defaultValue) {
        // Unlike the other getters this skips lookup, so the value is returned untrimmed.
        String value = getProperty(fullKey(clazz, key));
        return value == null ? defaultValue : value;
    }

    public String toStringAllProperties() {
        return logProperties(true, true);
    }

    /**
     * One "key=value" line per property, with the defaults' keys when withDefaults and in key order when sorted.
     */
    public String logProperties(boolean withDefaults, boolean sorted) {
        // stringPropertyNames adds the defaults' keys and drops any entry whose key or value is
        // not a String; keySet holds only this object's own entries.
        Collection<String> keys = withDefaults ? stringPropertyNames() : keySetAsStrings();
        if (sorted) {
            keys = new TreeSet<String>(keys);
        }
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            builder.append(key).append('=').append(getProperty(key)).append('\n');
        }
        return builder.toString();
    }

    private Collection<String> keySetAsStrings() {
        List<String> keys = new ArrayList<String>();
        for (Object key : keySet()) {
            keys.add(String.valueOf(key));
        }
        return keys;
    }
}
