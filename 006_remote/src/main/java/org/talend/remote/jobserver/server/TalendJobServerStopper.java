package org.talend.remote.jobserver.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.utils.properties.PropertiesLoader;
import org.talend.remote.commons.utils.properties.TypedProperties;
import org.talend.remote.jobserver.server.jobexecution.JobExecutionProperties;

/**
 * Command-line tool that connects over JMXMP to the local job server's monitoring port and asks
 * its MBean to stop, optionally waiting for running jobs or prompting about them.
 */
public class TalendJobServerStopper {

    public static final String JMXMP_PROTOCOL = "jmxmp"; //$NON-NLS-1$

    private static final Class<TalendJobServerStopper> THAT = TalendJobServerStopper.class;

    private static final String BEAN_NAME = "TalendAgent:type=Talend Job Server"; //$NON-NLS-1$

    public static final String SKIP_SYSTEM_EXIT = "-sse";

    private static final String FORCE_STOP = "-f";

    private static final String WAIT_JOB_FINISH = "-w";

    private static final Logger LOG = LoggerFactory.getLogger(THAT);

    /**
     * The JMXService URL to connect to the jmx server, created from remote or
     * local host and jmx port.
     */
    private JMXServiceURL jmxUrl;

    /**
     * The ObjectName to connect to the jmx server.
     */
    private ObjectName tBeanName;

    /**
     * The connector used to connect to the jmx server.
     */
    private JMXConnector jmxc;

    /**
     * The communication proxy.
     */
    private TalendJobServerMBean jobServerAgent;

    /**
     * Stop the JobServer even if a job is running if this option is set to true.
     */
    private boolean forceStop;

    /**
     * Wait for all the jobs to finish before stopping the Talend Job Server if
     * this option is set to true.
     */
    private boolean waitForJobToFinish;

    /**
     * Timeout if waitForJobToFinish option is set.
     */
    private int timeout;

    /**
     * The command line starter.
     *
     * @param args the command line options
     */
    public static void main(String[] args) {
        boolean skipSystemExit = false;
        try {
            TalendJobServerStopper agentStopper = new TalendJobServerStopper();
            TypedProperties props = PropertiesLoader.getProperties();
            // The port is read under TalendJobServer's key, so the stopper reaches the port the
            // server uses; 8888 when the key is unset.
            int monitoringPort = props.getIntValue(TalendJobServer.THAT, TalendJobServer.MONITORING_PORT_STR,
                    TalendJobServer.DEFAULT_MONITORING_PORT);
            JMXServiceURL url = new JMXServiceURL(JMXMP_PROTOCOL, "localhost", monitoringPort);
            agentStopper.setJmxUrl(url);

            // Joining and then splitting on single spaces makes one argument holding several
            // space-separated options behave like separate arguments.
            String argsString = String.join(" ", args);
            List<String> arguments = new LinkedList<String>(Arrays.asList(argsString.split(" "))); //$NON-NLS-1$
            int index = 0;
            for (String param : arguments) {
                if (FORCE_STOP.equals(param)) {
                    agentStopper.setForceStop(true);
                } else if (SKIP_SYSTEM_EXIT.equals(param)) {
                    skipSystemExit = true;
                } else if (WAIT_JOB_FINISH.equals(param)) {
                    // -w takes the next token as a timeout in seconds; a negative value is made
                    // positive, e.g. "-w -30" waits 30 seconds.
                    agentStopper.setWaitForJobToFinish(true);
                    try {
                        agentStopper.setTimeout(Math.abs(Integer.parseInt(arguments.get(index + 1))));
                    } catch (Exception e) {
                        LOG.error("Wrong number of parameters", e); //$NON-NLS-1$
                        System.exit(1);
                    }
                }
                // index follows param's position so the token after -w can be read.
                index++;
            }

            // Connect, stop, then disconnect; disconnect also closes the connector opened here.
            agentStopper.getJobServerAgentFromJMX();
            int returnCode = agentStopper.stop();
            agentStopper.disconnect();
            // -sse skips System.exit, so a caller running main in the same JVM is not terminated.
            if (!skipSystemExit) {
                System.exit(returnCode);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            if (!skipSystemExit) {
                System.exit(1);
            }
        }
    }

    /**
     * init the local jobserverAgent variable from the JMX server if available,
     * else use the platform MBeanServer.
     * 
     * @throws IOException
     * @throws MalformedObjectNameException
     */
    public void getJobServerAgentFromJMX() throws IOException, MalformedObjectNameException {
        this.tBeanName = new ObjectName(BEAN_NAME);
        // connectWithTimeout also assigns jmxc itself; null means the connection raised an
        // IOException.
        this.jmxc = connectWithTimeout(this.jmxUrl);
        if (this.jmxc == null) {
            LOG.debug("Got no JMXConnector for {}", this.jmxUrl); //$NON-NLS-1$
            // Without a connector, the proxy targets this JVM's own platform MBeanServer, which
            // holds the bean only when the stopper runs inside the server's JVM.
            this.jobServerAgent = MBeanServerInvocationHandler.newProxyInstance(ManagementFactory.getPlatformMBeanServer(),
                    this.tBeanName, TalendJobServerMBean.class, false);
        } else {
            MBeanServerConnection mbsc;
            try {
                mbsc = this.jmxc.getMBeanServerConnection();
            } catch (RuntimeException e) {
                LOG.debug("Got no MBeanServerConnection for {}", this.jmxUrl); //$NON-NLS-1$
                // Returning here leaves jobServerAgent null, so stop() then uses the platform
                // MBeanServer directly.
                return;
            }
            // Listing domains costs a call on the connection, so it runs only with debug enabled.
            if (LOG.isDebugEnabled()) {
                LOG.debug("\nDomains:"); //$NON-NLS-1$
                String[] domains = mbsc.getDomains();
                for (int i = 0; i < domains.length; i++) {
                    LOG.debug("\tDomain[{}] = {}", i, domains[i]); //$NON-NLS-1$
                }
                LOG.debug("Create a proxy instance");  //$NON-NLS-1$
            }
            this.jobServerAgent = MBeanServerInvocationHandler.newProxyInstance(mbsc, this.tBeanName, TalendJobServerMBean.class,
                    false);
        }
    }

    /**
     * Check if jobs are running and stop the JobServer if needed.
     * 
     * @return the process return code, 2 if jobs were still running after waiting
     */
    public int stop() {
        // Return codes: 0 when the server was asked to stop or there was nothing to wait for, 2
        // when -w ran out with jobs left and -f was not given, 1 when the jobs could not be asked for.
        int returnCode = 1;
        try {
            if (this.jobServerAgent != null) {
                List<JobExecutionProperties> runningExecutions = this.jobServerAgent.getRunningExecutions();
                returnCode = waitForJobToFinish(runningExecutions);
                // The server is stopped only when no jobs run or forceStop is set; confirming the
                // interactive prompt also sets forceStop.
                if (runningExecutions.isEmpty() || forceStop) {
                    LOG.info("JobServer is stopping..."); //$NON-NLS-1$
                    this.jobServerAgent.stop();
                }
            } else {
                // Same sequence through raw attribute and operation calls, used when no proxy
                // exists.
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                ObjectName tBeanName = new ObjectName(BEAN_NAME);
                // The -w wait and the prompt ask for the running jobs again through this proxy.
                this.jobServerAgent = MBeanServerInvocationHandler.newProxyInstance(mbs, tBeanName, TalendJobServerMBean.class, false);
                @SuppressWarnings("unchecked")
                List<JobExecutionProperties> runningExecutions = (List<JobExecutionProperties>) mbs.getAttribute(tBeanName,
                        "RunningExecutions");
                returnCode = waitForJobToFinish(runningExecutions);
                if (runningExecutions.isEmpty() || forceStop) {
                    LOG.info("JobServer is stopping..."); //$NON-NLS-1$
                    mbs.invoke(tBeanName, "stop", new Object[] {}, new String[] {});
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return returnCode;
    }

    /**
     * Computes the return code and may block, either waiting for the jobs until the timeout or
     * prompting the user.
     */
    private int waitForJobToFinish(List<JobExecutionProperties> runningExecutions) throws InterruptedException, IOException {
        if (waitForJobToFinish && !runningExecutions.isEmpty()) {
            LOG.info("Waiting {} seconds for the job(s) to finish", timeout); //$NON-NLS-1$
            // Deadline in milliseconds, e.g. a timeout of 60 gives now + 60000; the 1000l literal
            // keeps the product in long.
            long timeout = new Date().getTime() + this.timeout * 1000l;
            while (!runningExecutions.isEmpty() && (timeout > new Date().getTime())) {
                // Polls every 15 seconds, so the wait can run up to 15 seconds past the deadline.
                Thread.sleep(15000);
                // Asks again, in place, so the caller sees the jobs that are still running.
                runningExecutions.clear();
                runningExecutions.addAll(this.jobServerAgent.getRunningExecutions());
                LOG.info("{} job(s) is/are still running", runningExecutions.size()); //$NON-NLS-1$
            }
        }
        // Without -f or -w, the user must confirm before running jobs are killed.
        if (!forceStop && !waitForJobToFinish && !runningExecutions.isEmpty()) {
            promptUserToKillRunningExecutions();
        }
        if (waitForJobToFinish && !forceStop && !runningExecutions.isEmpty()) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Loops until the user types Y or y, reloading the running jobs each time; any other input
     * redisplays the list. At the end of the input, with nobody left to answer, it goes on as confirmed.
     */
    private void promptUserToKillRunningExecutions() throws IOException {
        boolean wantToContinue;
        BufferedReader answers = new BufferedReader(new InputStreamReader(System.in));
        do {
            List<JobExecutionProperties> runningExecutions = this.jobServerAgent.getRunningExecutions();
            StringBuilder sb = new StringBuilder();
            sb.append("\n####################################################################################");
            sb.append("\n");
            sb.append("(Add the option -f to the command to bypass automatically the following prompt)");
            sb.append("\n");
            sb.append("\n The following jobs are running, and will be killed if you continue:");
            sb.append("\n");
            for (JobExecutionProperties jobExecution : runningExecutions) {
                sb.append("\n");
                sb.append("   Job execution '").append(jobExecution.getJobExecutionId()).append("' :\t");
                sb.append("Job=").append(jobExecution.getJobName());
                sb.append(",\tProject=").append(jobExecution.getProjectName());
                sb.append(",\tStart date=").append(jobExecution.getStartDate());
            }
            sb.append("\n");
            sb.append("\n Are you sure to continue (Y/y) ? Type an other key to refresh the list: ");
            System.out.print(sb);
            String readLine = answers.readLine();
            wantToContinue = readLine == null || "Y".equalsIgnoreCase(readLine);
        } while (!wantToContinue);
        // Confirmation sets forceStop so stop() proceeds although jobs are still running.
        forceStop = true;
    }

    /**
     * Disconnect from the jmx connection.
     */
    public void disconnect() {
        try {
            // tBeanName is null when getJobServerAgentFromJMX was never reached.
            LOG.debug("Unregistering {}", this.tBeanName == null ? "null bean name" : this.tBeanName.getCanonicalName()); //$NON-NLS-1$ //$NON-NLS-2$
            if (this.jmxc != null) {
                if (LOG.isInfoEnabled()) {
                    String conn = "JMX connection: " + this.jmxUrl; //$NON-NLS-1$
                    try {
                        // getConnectionId can fail on a broken connection; that is logged and
                        // close is still attempted.
                        LOG.info("Closing {} with id: {}", conn, this.jmxc.getConnectionId()); //$NON-NLS-1$
                    } catch (IOException e) {
                        LOG.info("{} {}", conn, e.getMessage()); //$NON-NLS-1$
                    }
                }
                this.jmxc.close();
            }
        } catch (IOException e) {
            LOG.error("Problem when stopping AgentStopper : " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /**
     * Connecting using the given jmxUrl, with the environment variables as connector environment.
     * 
     * @param url the JMX service URL to connect to
     * @return the connected JMXConnector if the connection is successful, else
     *         null.
     */
    private JMXConnector connectWithTimeout(JMXServiceURL url) {
        // The whole process environment becomes the connector environment, used both to create and
        // to connect.
        Map<String, String> env = new HashMap<String, String>(System.getenv());
        try {
            this.jmxc = JMXConnectorFactory.newJMXConnector(url, env);
            this.jmxc.connect(env);
            return this.jmxc;
        } catch (IOException e) {
            // Returning null makes the caller fall back to the platform MBeanServer.
            return null;
        }
    }

    /**
     * Sets the jmxUrl.
     * 
     * @param jmxUrl the jmxUrl to set
     */
    public void setJmxUrl(JMXServiceURL jmxUrl) {
        this.jmxUrl = jmxUrl;
    }

    /**
     * Sets the forceStop.
     * 
     * @param forceStop the forceStop to set
     */
    public void setForceStop(boolean forceStop) {
        this.forceStop = forceStop;
    }

    /**
     * Sets the waitForJobToFinish.
     * 
     * @param waitForJobToFinish the waitForJobToFinish to set
     */
    public void setWaitForJobToFinish(boolean waitForJobToFinish) {
        this.waitForJobToFinish = waitForJobToFinish;
    }

    /**
     * Sets the timeout.
     * 
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
