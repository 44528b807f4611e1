// Stand-in for the maker's monitoring library class OSInformationAgent, written from its callers in this project.
package org.talend.monitoring.jmx.server;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the platform MBean server on a JMX connector at the given URL, with the MBeans registered through it.
 * It also registers, under {@link #INFO_BEAN_NAME}, a small MBean telling the id of the root server, whether it
 * runs as root and its version.
 */
public class OSInformationAgent {

    private static final Logger LOG = LoggerFactory.getLogger(OSInformationAgent.class);

    public static final String INFO_BEAN_NAME = "JobServerAgent:type=Server Information";

    /** The attributes of the information MBean. */
    public interface ServerInformationMBean {

        String getIdRootServer();

        boolean isSudo();

        String getServerVersion();
    }

    private final JMXServiceURL url;

    private final Map<String, Object> env = new HashMap<>();

    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

    private final List<ObjectName> registered = new ArrayList<>();

    private JMXConnectorServer connectorServer;

    private volatile String idRootServer;

    private volatile boolean sudo;

    private volatile String serverVersion;

    /**
     * @param env the connector's environment; its string entries are copied
     */
    public OSInformationAgent(JMXServiceURL url, Properties env) {
        this.url = url;
        // the connector listens on the URL's host alone, not on every address of the machine
        this.env.put("jmx.remote.server.address.wildcard", "false");
        if (env != null) {
            for (String name : env.stringPropertyNames()) {
                this.env.put(name, env.getProperty(name));
            }
        }
        // the jmxmp provider is looked up beside this class, not through the thread's loader (an OSGi bundle's jars)
        this.env.put(JMXConnectorServerFactory.PROTOCOL_PROVIDER_CLASS_LOADER, OSInformationAgent.class.getClassLoader());
    }

    public void setIdRootServer(String idRootServer) {
        this.idRootServer = idRootServer;
    }

    public void setSudo(boolean sudo) {
        this.sudo = sudo;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Registers the MBean on the platform MBean server until {@link #stopAgent()}.
     */
    public synchronized void registerMBean(String objectName, Object mbean) throws JMException {
        ObjectName name = new ObjectName(objectName);
        mbeanServer.registerMBean(mbean, name);
        registered.add(name);
    }

    /**
     * @return false if the connector could not be started, for instance because its port is taken
     */
    public synchronized boolean start() {
        if (connectorServer != null) {
            return connectorServer.isActive();
        }
        try {
            registerMBean(INFO_BEAN_NAME, new StandardMBean(new ServerInformationMBean() {

                @Override
                public String getIdRootServer() {
                    return idRootServer;
                }

                @Override
                public boolean isSudo() {
                    return sudo;
                }

                @Override
                public String getServerVersion() {
                    return serverVersion;
                }
            }, ServerInformationMBean.class));
        } catch (JMException e) {
            LOG.warn("Unable to register {}: {}", INFO_BEAN_NAME, e.toString());
        }
        try {
            JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
            server.start();
            connectorServer = server;
            LOG.info("Monitoring agent listening on {}", url);
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.error("Unable to start the monitoring agent on " + url, e);
            return false;
        }
    }

    /**
     * Stops the connector and unregisters the MBeans registered through this agent.
     *
     * @return false if something could not be stopped or unregistered
     */
    public synchronized boolean stopAgent() {
        boolean ok = true;
        if (connectorServer != null) {
            try {
                connectorServer.stop();
            } catch (IOException e) {
                LOG.warn("Unable to stop the monitoring agent: {}", e.toString());
                ok = false;
            }
            connectorServer = null;
        }
        for (ObjectName name : registered) {
            try {
                mbeanServer.unregisterMBean(name);
            } catch (JMException e) {
                LOG.warn("Unable to unregister {}: {}", name, e.toString());
                ok = false;
            }
        }
        registered.clear();
        return ok;
    }
}
