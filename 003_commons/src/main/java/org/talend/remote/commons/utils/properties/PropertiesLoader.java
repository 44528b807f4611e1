package org.talend.remote.commons.utils.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Holds the server's current settings. Out of OSGi they are read from the file named by the system property
 * {@value #CONFIG_FILE_PROPERTY} (default {@value #DEFAULT_CONFIG_FILE}, relative to the working directory); with
 * no such file every setting keeps its default.
 */
public class PropertiesLoader {

    private static final Logger log = Logger.getLogger(PropertiesLoader.class);

    public static final String CONFIG_FILE_PROPERTY = "jobserver.config";

    public static final String DEFAULT_CONFIG_FILE = "conf/jobserver.properties";

    private static TypedProperties current;

    public static synchronized TypedProperties getProperties() {
        if (current == null) {
            TypedProperties props = new TypedProperties();
            File file = new File(System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE));
            if (file.isFile()) {
                initialize(props, file);
            } else {
                current = props;
            }
        }
        return current;
    }

    /**
     * Loads the file into the given properties and makes them the current settings.
     */
    public static synchronized void initialize(TypedProperties props, File file) {
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            log.info("Settings loaded from " + file.getAbsolutePath());
        } catch (IOException e) {
            log.warn("Can't read settings from " + file.getAbsolutePath() + ": " + e.getMessage());
        }
        current = props;
    }

    /**
     * Makes the given (OSGi) configuration the current settings.
     */
    public static synchronized void setConfig(Dictionary<?, ?> config) {
        TypedProperties props = new TypedProperties();
        for (Enumeration<?> keys = config.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Object value = config.get(key);
            if (value != null) {
                props.setProperty(String.valueOf(key), String.valueOf(value));
            }
        }
        current = props;
    }

    /**
     * Loads a class-path resource found beside the given class, or null when there is none.
     */
    public static TypedProperties getProperties(Class<?> clazz, String resource) {
        try (InputStream in = clazz.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            TypedProperties props = new TypedProperties();
            props.load(in);
            return props;
        } catch (IOException e) {
            log.warn("Can't read " + resource + ": " + e.getMessage());
            return null;
        }
    }
}
