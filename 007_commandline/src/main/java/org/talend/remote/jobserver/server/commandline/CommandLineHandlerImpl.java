/*
 * Rewrites a job's java launch command only when it contains a -Dtmc.engine= option. It drops that
 * option and inserts an extended-classpath system property plus the metrics client jar around the
 * first classpath option. When stream logging or encrypted context parameters are on, it also adds
 * a second jar and swaps the job's main class for a launcher wrapper that gets the original class
 * name and flags as arguments. The setters write static fields, so every instance shares those
 * flags. Under the CBP license property, existing agent options are stripped and a rebuilt one
 * from JavaAgentConfigurer goes right after the classpath value.
 */
package org.talend.remote.jobserver.server.commandline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandLineHandlerImpl implements CommandLineHandler {
    /**
     * Read once at class load; it is ":" on Unix-like systems and ";" on Windows.
     */
    static String javaClasspathSeparator = System.getProperty("path.separator");

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; it is
     * read once at class load.
     */
    private static final boolean LICENSE_CBP = Boolean.getBoolean("talend.license.cbp");

    private static final String JAVA_PARAM_TMC_ENGINE = "-Dtmc.engine=";

    private static final String JOB_LAUNCHER_WRAPPER_CLASS_NAME = "org.talend.job.wrapper.JobLauncher";

    private static final String ARG_JOB_ORIGINAL_CLASS_NAME = "-job_class_name";

    private static final String ARG_ENCRYPTED_JOB_PARAMETERS = "-encrypted_job_parameters";

    private static final String ARG_ENCRYPTED_JOB_PARAMETERS_PROCESSING_LOG_DEBUG =
            "-encrypted_job_parameters_processing_log_debug";

    private static final String ARG_LOG_JOB_SYSTEM_STREAMS = "-log_job_system_streams";

    /**
     * Static, so a value set through one instance's setter applies to every later rewrite call on
     * any instance.
     */
    private static boolean logJobSystemStreams;

    private static boolean jobCxtParamsFileSensitiveValuesEncrypted;

    private static boolean jobLauncherEncryptedParametersProcessingLogDebug;

    private static String omcLibraryPath;

    private static String omcLibraryClasspath;

    /**
     * If karaf.home is unset, String.format produces "null/lib".
     */
    private static String reLibraryPath = String.format("%s/lib", System.getProperty("karaf.home"));

    private static String tmcLibraryPath;

    static {
        // Derived from reLibraryPath, whose initializer runs first because static initializers
        // execute in textual order.
        omcLibraryPath = String.format("%s/omc/observability-metrics-client-jobs.jar", reLibraryPath);
        omcLibraryClasspath = String.format("-Dclasspath.extended=%s", omcLibraryPath);
        tmcLibraryPath = String.format("%s/tmc/job-system-streams-logger.jar", reLibraryPath);
    }

    public void setLogJobSystemStreams(boolean logJobSystemStreams) {
        CommandLineHandlerImpl.logJobSystemStreams = logJobSystemStreams;
    }

    public void setJobCxtParamsFileSensitiveValuesEncrypted(boolean encrypted) {
        CommandLineHandlerImpl.jobCxtParamsFileSensitiveValuesEncrypted = encrypted;
    }

    public void setJobLauncherEncryptedParametersProcessingLogDebug(boolean logDebug) {
        CommandLineHandlerImpl.jobLauncherEncryptedParametersProcessingLogDebug = logDebug;
    }

    /**
     * With ":" as separator, ("a.jar", "b.jar") and ("a.jar:", "b.jar") both give "a.jar:b.jar",
     * so the separator is never doubled.
     */
    private static String addLibOnClasspath(String originalClasspath, String libraryPath) {
        String resultClasspath = originalClasspath;
        if (!resultClasspath.endsWith(javaClasspathSeparator)) {
            resultClasspath = resultClasspath + javaClasspathSeparator;
        }
        return resultClasspath + libraryPath;
    }

    @Override
    public String[] rewrite(String[] cmdLine, String jobName, String deployedJobPath) {
        // Without the marker option the same array is returned untouched, null elements included.
        if (Arrays.stream(cmdLine).filter(o -> null != o && o.startsWith(JAVA_PARAM_TMC_ENGINE)).findAny().isEmpty()) {
            return cmdLine;
        }
        boolean patchJobStartClass = false;
        boolean patchClassPath = false;
        boolean isPatchingDone = false;
        // Matches the job name alone or prefixed by dotted Java identifiers: for jobName "myjob"
        // both "myjob" and "proj.myjob" match; jobName is inserted unquoted, so any regex
        // metacharacters in it act as regex syntax.
        Pattern jobJavaClassNamePattern = Pattern.compile("([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*" + jobName);
        List<String> patchedCmdLine = new ArrayList<>();
        for (String s : cmdLine) {
            if (null == s) {
                continue;
            }
            if (s.startsWith(JAVA_PARAM_TMC_ENGINE)) {
                continue;
            }
            if (isLicenseCBP() && (JavaAgentConfigurer.isJavaAgentOption(s) || JavaAgentConfigurer.isJavaAgentFakeOption(s))) {
                continue;
            }
            // A small state machine: seeing the first classpath option sets patchClassPath so the
            // next element is treated as the classpath value, and isPatchingDone stops any later
            // classpath option from being patched.
            if (!isPatchingDone && isClasspathOption(s)) {
                patchedCmdLine.add(omcLibraryClasspath);
                patchedCmdLine.add(s);
                patchClassPath = true;
            } else if (patchClassPath) {
                patchClassPath = false;
                // For example "lib/a.jar" becomes
                // "lib/a.jar:<home>/lib/omc/observability-metrics-client-jobs.jar".
                String libraryClassPath = addLibOnClasspath(s, omcLibraryPath);
                if (logJobSystemStreams || jobCxtParamsFileSensitiveValuesEncrypted) {
                    libraryClassPath = addLibOnClasspath(libraryClassPath, tmcLibraryPath);
                    // Arms main-class replacement, so each later element is tested against the job
                    // class pattern until one matches.
                    patchJobStartClass = true;
                }
                patchedCmdLine.add(libraryClassPath);
                // The agent option lands after the classpath value and so before the main class;
                // any LicenseExecutionException from the configurer propagates out of rewrite.
                if (isLicenseCBP()) {
                    // configure java agent
                    patchedCmdLine.add(JavaAgentConfigurer.configureJavaAgentOption(cmdLine, jobName, deployedJobPath));
                }
                isPatchingDone = true;
            } else if (patchJobStartClass) {
                // Trimming lets surrounding whitespace still match, while the untrimmed element is
                // passed on as the original class name.
                Matcher matcher = jobJavaClassNamePattern.matcher(s.trim());
                if (matcher.matches()) {
                    patchJobStartClass = false;
                    configureJobLauncherAsJobStartClass(patchedCmdLine, s);
                } else {
                    patchedCmdLine.add(s);
                }
            } else {
                patchedCmdLine.add(s);
            }
        }
        // Null elements and the marker option are absent from the result.
        return patchedCmdLine.toArray(new String[0]);
    }

    private boolean isClasspathOption(String option) {
        return "-cp".equals(option) || "-classpath".equals(option) || "--class-path".equals(option);
    }

    /**
     * Puts the wrapper class where the job class stood, followed by key=value arguments; the debug
     * flag is added only when encrypted parameters are also on.
     */
    private void configureJobLauncherAsJobStartClass(List<String> cmdLine, String jobOriginalClassName) {
        cmdLine.add(JOB_LAUNCHER_WRAPPER_CLASS_NAME);
        cmdLine.add(buildJobArgument(ARG_JOB_ORIGINAL_CLASS_NAME, jobOriginalClassName));
        if (logJobSystemStreams) {
            cmdLine.add(buildJobArgument(ARG_LOG_JOB_SYSTEM_STREAMS, "true"));
        }
        if (jobCxtParamsFileSensitiveValuesEncrypted) {
            cmdLine.add(buildJobArgument(ARG_ENCRYPTED_JOB_PARAMETERS, "true"));
            if (jobLauncherEncryptedParametersProcessingLogDebug) {
                cmdLine.add(buildJobArgument(ARG_ENCRYPTED_JOB_PARAMETERS_PROCESSING_LOG_DEBUG, "true"));
            }
        }
    }

    /**
     * For example ("-job_class_name", "proj.Job") gives "-job_class_name=proj.Job".
     */
    private static String buildJobArgument(String parameterName, String parameterValue) {
        return String.format("%s=%s", parameterName, parameterValue);
    }

    /**
     * Protected so a subclass can decide CBP mode without the system property.
     */
    protected boolean isLicenseCBP() {
        return LICENSE_CBP;
    }
}
