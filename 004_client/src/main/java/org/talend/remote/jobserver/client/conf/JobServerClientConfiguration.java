/*
 * Reads job server client settings from one properties file and, when neither the eclipse.launcher
 * nor the karaf.base system property is set, also from a second configuration file. getInstance
 * builds the single instance on first call, and the getters read from it. Integer settings prefer
 * a value in the second file, then the first file, then a built-in default. getProperties merges
 * both sets, with the second file's entries winning.
 */
package org.talend.remote.jobserver.client.conf;

import org.apache.log4j.Logger;
import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.commons.utils.properties.TypedProperties;

public final class JobServerClientConfiguration {

    /**
     * Passed to PropertiesLoader to locate both files and used as the logger category.
     */
    private static final Class<JobServerClientConfiguration> THAT = JobServerClientConfiguration.class;

    private static Logger log = Logger.getLogger(THAT);

    /**
     * default value for the timeout when trying to connect
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    /**
     * default value for the packet size to send when sending data
     */
    private static final int DEFAULT_PACKETSIZE = 1024;
    /**
     * default value for the period at which to refresh connection
     */
    private static final int DEFAULT_REFRESH = 3600;

    private static final String PROPERTIES_FILENAME = "job_server_client.properties";

    private static final String TAC_PROPERTIES_FILENAME = "/configuration.properties";

    private static final String JOBSERVER_TIMEOUT = "JobServerClient.conf.timeout";

    /**
     * JOBSERVER_REFRESH in seconds.
     */
    private static final String JOBSERVER_REFRESH = "JobServerClient.conf.connectionRefresh";

    private static JobServerClientConfiguration singleton;

    private TypedProperties properties;

    /**
     * Stays null when either system property is set, or when the loader returns nothing for the
     * second file.
     */
    private TypedProperties tacProperties;

    private JobServerClientConfiguration() {
        properties = PropertiesLoader.getProperties(THAT, PROPERTIES_FILENAME);

        if (log.isDebugEnabled()) {
            log.debug("Loaded properties from " + JobServerClientConfiguration.class.getSimpleName() + ": \n"
                    + properties.logProperties(false, true));
        }
        String product_base = System.getProperty("eclipse.launcher");
        String runtime_base = System.getProperty("karaf.base");
        // Both system properties must be absent before the second file is consulted at all.
        if (product_base == null && runtime_base == null) {// neither in Studio nor in runtime container
                                                             // pick configuration from TAC
            tacProperties = PropertiesLoader.getProperties(THAT, TAC_PROPERTIES_FILENAME);
            if (log.isDebugEnabled()) {
                String logMsg = "No tac properties found. " + JobServerClientConfiguration.class.getSimpleName();
                if (tacProperties != null) {
                    logMsg = "Loaded tac properties from " + JobServerClientConfiguration.class.getSimpleName() + ": \n"
                            + tacProperties.logProperties(false, true);
                }
                log.debug(logMsg);
            }
        }
    }

    /**
     * Return the unique instance of the JobServerClientConfiguration.
     * 
     * @return <JobServerClientConfiguration> the instance of the JobServerClientConfiguration
     */
    public static JobServerClientConfiguration getInstance() {
        // The first call constructs and caches the instance, so both files are read once and later
        // calls reuse that state.
        if (singleton == null) {
            singleton = new JobServerClientConfiguration();
        }
        return singleton;
    }

    public int getTimeout() {
        return getIntProperty(JOBSERVER_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public long getConnectionRefreshPeriod() {
        // The setting is in seconds and is returned in milliseconds, so the default 3600 becomes
        // 3600000.
        return 1000L * getIntProperty(JOBSERVER_REFRESH, DEFAULT_REFRESH);
    }

    /**
     * A value in the second file is trimmed and parsed, so " 45000 " yields 45000. Any exception
     * there is logged and control falls through to the first file. A NumberFormatException from
     * the first file yields defaultValue.
     */
    private int getIntProperty(String propertyName, int defaultValue) {
        try {
            if (tacProperties != null) {
                try {
                    String propStr = tacProperties.getProperty(propertyName);
                    if (propStr != null) {
                        log.info("Load " + propertyName + " from " + TAC_PROPERTIES_FILENAME + ":" + propStr);
                        return Integer.parseInt(propStr.trim());
                    }
                } catch (Exception e) {
                    log.error("Load " + propertyName + " from " + TAC_PROPERTIES_FILENAME + ": fail.", e);
                }
            }
            // Reached when there is no second file, when it lacks the key, or when its value
            // failed to parse.
            return properties.getIntValue(propertyName, defaultValue);
        } catch (NumberFormatException e) {
            log.warn("Load " + propertyName + " from " + PROPERTIES_FILENAME + ": invalid number "
                    + properties.getProperty(propertyName) + " using value " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Read only from the first file; an unparsable value gives 1024.
     */
    public int getPacketSize() {
        try {
            return properties.getIntValue("JobServerClient.conf.packetSize", DEFAULT_PACKETSIZE);
        } catch (NumberFormatException e) {
            return DEFAULT_PACKETSIZE;
        }
    }

    public TypedProperties getProperties() {
        // Entries are copied from the first file and then from the second, so the second file's
        // value wins when a key appears in both.
        TypedProperties props = new TypedProperties(this.properties);
        if (properties != null) {
            props.putAll(this.properties);
        }
        if (tacProperties != null) {
            props.putAll(this.tacProperties);
        }
        return props;
    }

}
