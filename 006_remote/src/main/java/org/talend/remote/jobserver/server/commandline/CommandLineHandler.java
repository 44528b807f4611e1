/*
 * Contract for turning a command-line argument array into a rewritten one, given the job name and
 * deployed job path.
 */
package org.talend.remote.jobserver.server.commandline;

public interface CommandLineHandler {
    String[] rewrite(String[] args, String jobName, String deployedJobPath);
}
