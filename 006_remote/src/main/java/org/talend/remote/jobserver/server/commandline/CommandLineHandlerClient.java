/*
 * Holds one eagerly built singleton that looks up CommandLineHandlerImpl by name through
 * reflection and, when found, routes every rewriteCommandLine call to it. When that class cannot
 * be loaded or instantiated, any exception is logged and swallowed, the handler stays null, and
 * command lines pass through unchanged.
 */
package org.talend.remote.jobserver.server.commandline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineHandlerClient {
    private static final Logger LOG = LoggerFactory.getLogger(CommandLineHandlerClient.class);

    /**
     * Built during class initialisation, so the reflective lookup runs once, on first use of
     * rewriteCommandLine.
     */
    private static CommandLineHandlerClient commandLineHandlerClient = new CommandLineHandlerClient();

    /**
     * Null when no implementation could be loaded; rewrite checks this to decide between
     * delegating and passing through.
     */
    private CommandLineHandler rewriter;

    private CommandLineHandlerClient() {
        try {
            ClassLoader classLoader = CommandLineHandlerClient.class.getClassLoader();
            // Loaded through this class's own class loader, so the implementation must be visible
            // to it; a missing class, a missing no-arg constructor or a failing constructor all
            // land in the catch below.
            Class<?> rewriterClass = classLoader.loadClass("org.talend.remote.jobserver.server.commandline.CommandLineHandlerImpl");
            this.rewriter = (CommandLineHandler) rewriterClass.getDeclaredConstructor().newInstance();
            LOG.info("Found instance of CommandLineHandler");
        } catch (Exception e) {
            LOG.info("No instance of CommandLineHandler found");
        }
    }

    public static String[] rewriteCommandLine(String[] cmdLine, String jobName, String deployedJobPath) {
        return commandLineHandlerClient.rewrite(cmdLine, jobName, deployedJobPath);
    }

    private String[] rewrite(String[] cmdLine, String jobName, String deployedJobPath) {
        if (this.rewriter != null) {
            String[] overwritten = this.rewriter.rewrite(cmdLine, jobName, deployedJobPath);
            if (LOG.isDebugEnabled()) {
                // The guard avoids building both joined strings when debug logging is off.
                LOG.debug("Changed command line for job " + jobName + " from '" + String.join(" ", cmdLine) + "' to '" + String.join(" ", overwritten) + "'");
            }
            return overwritten;
        } else {
            LOG.debug("Command line for job " + jobName + " '" + String.join(" ", cmdLine) + "'");
            return cmdLine;
        }
    }

}
