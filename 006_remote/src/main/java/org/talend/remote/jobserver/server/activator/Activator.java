/*
 * Bundle activator that registers itself with the OSGi configuration admin as a managed service
 * and rebuilds the job server each time a configuration arrives. start loads defaults from a cfg
 * file under the karaf.etc directory into props and registers the service. Each updated call
 * merges those defaults into the received configuration, stops any running server and starts a new
 * one built from it. stop unregisters the service and stops the current server.
 */
package org.talend.remote.jobserver.server.activator;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.commons.utils.properties.TypedProperties;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;
import org.talend.remote.jobserver.server.AuthorityManager;
import org.talend.remote.jobserver.server.TalendJobServer;

public class Activator implements BundleActivator, ManagedService {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

    private TalendJobServer talendAgent;

    private ServiceRegistration registration;

    /**
     * Defaults read from the cfg file in start; it stays empty when karaf.etc is unset, and
     * updated then adds nothing.
     */
    private TypedProperties props = new TypedProperties();

    private static final String SERVICE_PID = "org.talend.remote.jobserver.server";

    @Override
    public void start(BundleContext context) throws Exception {
        // The two-argument getProperty turns a missing property into an empty string, so only a
        // set, non-empty karaf.etc loads the file.
        if (!System.getProperty("karaf.etc", "").isEmpty()) {
            String filePath = System.getProperty("karaf.etc") + "/" + SERVICE_PID + ".cfg";
            LOG.info("jobserver configuration = {}", filePath);
            props = new TypedProperties();
            PropertiesLoader.initialize(props, new File(filePath));
        }
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(Constants.SERVICE_PID, SERVICE_PID);
        // Registering under this PID leads the configuration admin to call updated, which creates
        // the server; start itself creates none.
        registration = context.registerService(ManagedService.class.getName(), this, properties);
        AuthorityManager.setBaseLocation(context.getProperty("karaf.home"));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        registration.unregister();
        if (talendAgent != null) {
            talendAgent.stop();
            LOG.info("JobServer stopped");
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void updated(@SuppressWarnings("rawtypes") Dictionary config) throws ConfigurationException {
        // A null configuration means none exists for the PID; the empty table lets the cfg
        // defaults alone be used.
        if (config == null) {
            config = new Hashtable<String, Object>();
        }
        // values from the cfg file fill in keys missing from the received configuration
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (value != null) {
                Object object = config.get(key);
                if (object == null) {
                    config.put(key, value);
                }
            }
        }
        PropertiesLoader.setConfig(config);
        JobServerConfiguration.deleteInstance();
        // The old server is stopped before its replacement starts. Any failure is only logged and
        // never reaches the configuration admin, so talendAgent may still hold the old, stopped
        // instance.
        try {
            if (talendAgent != null) {
                talendAgent.syncStop();
            }
            talendAgent = new TalendJobServer(PropertiesLoader.getProperties());
            talendAgent.startOnly();
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }

}
