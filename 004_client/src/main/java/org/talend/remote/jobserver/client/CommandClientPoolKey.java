/*
 * A value object built to serve as a hash key for pools of command clients: equals and hashCode
 * use all nine constructor fields, so two keys match only when host, port, output stream, jobs
 * manager, timeout, user, password and both flags are equal.
 */
package org.talend.remote.jobserver.client;

import java.io.OutputStream;
import java.util.Objects;

import org.talend.remote.jobserver.commons.IJobsManager;

/**
 * The connection settings that identify one pool of command clients; equal settings share a pool.
 */
public class CommandClientPoolKey {

    private final String host;

    private final int portServer;

    /**
     * Compared with Objects.equals, so unless the stream class overrides equals, two distinct
     * stream objects give two different keys even when every other setting matches.
     */
    private final OutputStream stdOut;

    private final IJobsManager jobsManager;

    private final int timeout;

    private final String user;

    /**
     * The password takes part in equality and in the hash, so a changed password gives a different
     * key.
     */
    private final String password;

    private final boolean useSSL;

    private final boolean useConnectedMode;

    public CommandClientPoolKey(String host, int portServer, OutputStream stdOut, IJobsManager jobsManager, int timeout,
            String user, String password, boolean useSSL, boolean useConnectedMode) {
        this.host = host;
        this.portServer = portServer;
        this.stdOut = stdOut;
        this.jobsManager = jobsManager;
        this.timeout = timeout;
        this.user = user;
        this.password = password;
        this.useSSL = useSSL;
        this.useConnectedMode = useConnectedMode;
    }

    public String getHost() {
        return host;
    }

    public int getPortServer() {
        return portServer;
    }

    public OutputStream getStdOut() {
        return stdOut;
    }

    public IJobsManager getJobsManager() {
        return jobsManager;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    /**
     * A client that doesn't use the connected mode talks to the server as to a 5.x one: a connection per request.
     */
    public boolean isCompatibilityModeJobServer5x() {
        return !useConnectedMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CommandClientPoolKey)) {
            return false;
        }
        CommandClientPoolKey other = (CommandClientPoolKey) obj;
        // Primitives are compared with == and references with Objects.equals, which counts two
        // nulls as equal; hashCode hashes the same nine fields, so equal keys always have equal
        // hashes.
        return portServer == other.portServer && timeout == other.timeout && useSSL == other.useSSL
                && useConnectedMode == other.useConnectedMode && Objects.equals(host, other.host)
                && Objects.equals(stdOut, other.stdOut) && Objects.equals(jobsManager, other.jobsManager)
                && Objects.equals(user, other.user) && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, portServer, stdOut, jobsManager, timeout, user, password, useSSL, useConnectedMode);
    }
}
