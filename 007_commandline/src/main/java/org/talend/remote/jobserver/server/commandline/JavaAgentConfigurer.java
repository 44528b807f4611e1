/*
 * Builds the agent option for CBP runs. It takes the first -javaagent: option, or failing that the
 * first -Djavaagent: option, from the client command line and checks that it names an agent jar
 * and a boot jar. It then finds jars with those file names under the deployed job's lib directory
 * and rebuilds the option from their absolute paths. Each failure along the way throws
 * LicenseExecutionException with the job name.
 */
package org.talend.remote.jobserver.server.commandline;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class JavaAgentConfigurer {

    private static final String OPTION_JAVA_AGENT_PREFIX = "-javaagent:";
    private static final String OPTION_JAVA_AGENT_FAKE_PREFIX = "-Djavaagent:";

    /**
     * Group 1 is the agent jar file name and group 2 the boot jar file name; for
     * "a/talendagent-x.jar=bootjar=b/talendboot-y.jar" they are "talendagent-x.jar" and
     * "talendboot-y.jar", and the original directories are discarded.
     */
    private static final Pattern JAVA_AGENT_CONFIG_PATTERN = Pattern.compile("^['\"]?.+/(talendagent-.+\\.jar)=bootjar=.+/(talendboot-.+\\.jar)['\"]?$");

    private JavaAgentConfigurer() {
        // static class
    }

    public static boolean isJavaAgentOption(String option) {
        return null != option && option.startsWith(OPTION_JAVA_AGENT_PREFIX);
    }

    public static boolean isJavaAgentFakeOption(String option) {
        return null != option && option.startsWith(OPTION_JAVA_AGENT_FAKE_PREFIX);
    }

    /**
     * Produces java agent configuration option
     * 
     * @param cmdLine client command line
     * @param jobName processed job name (used only for exception message)
     * @param deployedJobPath processed job path
     * @return agent configuration option
     * @exception LicenseExecutionException in case of issues.
     */
    public static String configureJavaAgentOption(String[] cmdLine, String jobName, String deployedJobPath) {
        // get original agent config
        String javaAgentOriginalConfig = getOriginalJavaAgentConfig(cmdLine);
        if (null == javaAgentOriginalConfig) {
            throw new LicenseExecutionException(jobName + " - job does not support CBP execution");
        }
        Matcher matcher = JAVA_AGENT_CONFIG_PATTERN.matcher(javaAgentOriginalConfig);
        if (!matcher.matches()) {
            throw new LicenseExecutionException(jobName + " - job does not support CBP execution (bad configuration)");
        }
        // Throws if the deployed job directory or its lib subdirectory does not exist.
        Path jobLibsPath = resolveJobLibsPath(deployedJobPath, jobName);
        Path talendAgentLibPath = findJavaAgentLibrary(jobLibsPath, matcher.group(1));
        Path talendBootLibPath = findJavaAgentLibrary(jobLibsPath, matcher.group(2));
        // A null path means the jar was not found or the directory walk failed.
        if (null == talendAgentLibPath || null == talendBootLibPath) {
            throw new LicenseExecutionException(jobName + " - job does not support CBP execution (absent libraries)");
        }

        return buildJavaAgentOption(talendAgentLibPath, talendBootLibPath);
    }

    /**
     * The real prefix is preferred over the fake one, and only the text after the prefix is
     * returned; null when neither is present, while null elements are skipped by the predicates.
     */
    static String getOriginalJavaAgentConfig(String[] cmdLine) {
        String javaAgentOriginalConfig = Arrays.stream(cmdLine)
                .filter(JavaAgentConfigurer::isJavaAgentOption)
                .findFirst()
                .map(o -> (o.substring(OPTION_JAVA_AGENT_PREFIX.length())))
                .orElse(null);
        if (null == javaAgentOriginalConfig) {
            javaAgentOriginalConfig = Arrays.stream(cmdLine)
                    .filter(JavaAgentConfigurer::isJavaAgentFakeOption)
                    .findFirst()
                    .map(o -> (o.substring(OPTION_JAVA_AGENT_FAKE_PREFIX.length())))
                    .orElse(null);
        }
        return javaAgentOriginalConfig;
    }

    static Path resolveJobLibsPath(String deployedJobPath, String jobName) {
        // A relative path is resolved against the process working directory before normalizing.
        Path deployedJob = FileSystems.getDefault().getPath(deployedJobPath).toAbsolutePath().normalize();
        if (!deployedJob.toFile().isDirectory()) {
            throw new LicenseExecutionException("cannot resolve deployed job '" + jobName + "' path: " + deployedJobPath);
        }
        Path deployedJobLibs = deployedJob.resolve("lib");
        if (!deployedJobLibs.toFile().isDirectory()) {
            throw new LicenseExecutionException("cannot resolve deployed job '" + jobName + "' libraries path: " + deployedJobLibs);
        }
        return deployedJobLibs;
    }

    static String buildJavaAgentOption(Path talendAgentLibPath, Path talendBootLibPath) {
        return new StringBuilder()//
                .append(OPTION_JAVA_AGENT_PREFIX)//
                .append(talendAgentLibPath.toString())//
                .append("=bootjar=")//
                .append(talendBootLibPath.toString())//
                .toString();
    }

    static Path findJavaAgentLibrary(Path jobLibsPath, String fileName) {
        // Files.walk descends recursively, and the first regular file with the exact name in walk
        // order wins; try-with-resources closes the stream.
        try (Stream<Path> walkStream = Files.walk(jobLibsPath)) {
            return walkStream.filter(file -> Files.isRegularFile(file))
                    .filter(path -> path.getFileName().toString().equals(fileName))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            // Any error, including an I/O failure mid-walk, becomes null, which the caller reports
            // as absent libraries.
            return null;
        }
    }
}
