/*
 * Checks a requested OS user against an allow list and a validation regex, and builds the command
 * that runs a job as that user. buildRunAsPrefixCommand picks sudo or runas by OS, and
 * insertRunAsPrefixCommand splits that prefix into arguments and appends the whole job command as
 * one final argument. The execution log directory can also be made world-accessible for the other
 * user.
 */
package org.talend.remote.jobserver.commons.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Helpers to check and build the commands for running a job as another OS user.
 */
public class RunAsUserUtils {

    private static final Logger LOG = LoggerFactory.getLogger(RunAsUserUtils.class);

    private static final String ANYBODY_RUN_AS_USER_KEY = "runAsAnybodyUser";
    private static final String ANYBODY_DEFAULT_RUN_AS_USER = "anybody";

    /**
     * Read once at class load; the system property runAsAnybodyUser can replace the "anybody"
     * keyword.
     */
    private static final String ANYBODY_RUN_AS_USER = System.getProperty(ANYBODY_RUN_AS_USER_KEY,
            ANYBODY_DEFAULT_RUN_AS_USER);

    /**
     * Check if given {@code user} is allowed by given {@code allowList}.
     * <ul>
     * <li>'user' provided may not be null if allow list contains something.</li>
     * <li>{@code allowList} may contains generic regex * expression;</li>
     * <li>{@code allowList} may contain {@link #ANYBODY_RUN_AS_USER} expression alone to authorize anybody.</li>
     * <li>{@code user} must match {@code runAsUserValidationRegexp}.</li>
     * </ul>
     * 
     * @param user
     *            should be execute as user
     * @param runAsUserValidationRegexp
     *            regular expression the user must match
     * @param allowList
     *            allow list that contains allowed users
     * @throws Exception
     *             if the user is not allowed or not valid
     */
    public static void verifyOsUser( String user, String runAsUserValidationRegexp, List<String> allowList )
            throws Exception {
        // A list holding only the keyword allows every user, though a non-null user must still
        // pass the validation regex.
        boolean checkOk = allowList.size() == 1 && ANYBODY_RUN_AS_USER.equals(allowList.get(0));

        if (user != null) {
            user = user.trim();
            // An empty allow list also allows any user.
            if (!checkOk && allowList.size() > 0) {
                for (String authorizedUser : allowList) {
                    // Only "*" is turned into ".*"; other regex characters in an entry keep their
                    // meaning. Example: "svc_*" becomes "^svc_.*$" and matches "svc_etl".
                    String authorizedUsersRegex = "^" + authorizedUser.replace("*", ".*") + "$";
                    if (user.matches(authorizedUsersRegex)) {
                        checkOk = true;
                        break;
                    }
                }
            }

            if (!checkOk) {
                String errorMessage = "User '" + StringEscapeUtils.escapeHtml4(user)
                                + "' not allowed to start a job.";
                LOG.warn(errorMessage);
                throw new Exception(errorMessage);
            }

            // Checked after the allow list, on the trimmed name, so an allowed user can still be
            // rejected here.
            if (!user.matches(runAsUserValidationRegexp)) {
                String errorMessage = "User set to start job contains unexpected characters '"
                        + StringEscapeUtils.escapeHtml4(user) + "'";
                LOG.warn(errorMessage);
                throw new Exception(errorMessage);
            }

        } else if (!checkOk && allowList.size() > 0) {
            String errorMessage = "'Run as user' field in task is mandatory when 'run as' allow list property is set.";
            LOG.warn(errorMessage);
            throw new Exception(errorMessage);
        }
    }

    /**
     * The prefix is split on single spaces. On non-Windows, each argument is single-quoted and a
     * cd is prepended, e.g. prefix "sudo -u bob sh -c" with ["java", "a b"] gives [sudo, -u, bob,
     * sh, -c, "cd '/dir'; 'java' 'a b'"]. On Windows, the arguments are joined unquoted and
     * executionDirectory is not used.
     */
    public static String[] insertRunAsPrefixCommand( String runAsPrefixCommand, String[] commandArray, String executionDirectory) {
        String[] runAsPrefixCommandArray = runAsPrefixCommand.split(" ");
        List<String> runAsPrefixCommandList = new ArrayList<>(Arrays.asList(runAsPrefixCommandArray));
        String javaCommand;
        
        if(!EnvironmentUtils.isWindowsSystem()){
            javaCommand = Arrays.stream(commandArray).map(RunAsUserUtils::quoteShellArgument)
                    .collect(Collectors.joining(" "));
            javaCommand = "cd "+quoteShellArgument(executionDirectory)+"; "+javaCommand;
        } else {
            javaCommand = StringUtils.join(commandArray, " ");
        }
        
        runAsPrefixCommandList.add(javaCommand);
        return runAsPrefixCommandList.toArray(new String[0]);
    }

    private static String quoteShellArgument(String argument) {
        // Each embedded quote becomes '\'' (close quote, escaped quote, reopen): it's becomes
        // 'it'\''s'. A null argument becomes 'null'.
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }
    
    
    /**
     * Returns null when runAsUser is null or the OS is none of Windows, Linux/Unix or macOS. The
     * Unix forms end in -c so the next argument is run as a shell command.
     */
    public static String buildRunAsPrefixCommand(String runAsUser, boolean isSudoSuMode){
        
        String runAsPrefixCommand = null;
        
        if (runAsUser != null) {
            String linuxRunAs = isSudoSuMode ? "sudo su - "+runAsUser+" -c" : "sudo -u "+runAsUser+" sh -c";
            String windowsRunAs = "runas /user:" + runAsUser;
        
            if (EnvironmentUtils.isWindowsSystem()) {
                runAsPrefixCommand = windowsRunAs;
            } else if (EnvironmentUtils.isLinuxUnixSystem() || EnvironmentUtils.isMacOsSytem()) {
                runAsPrefixCommand = linuxRunAs;
            }
        } 
        
        return runAsPrefixCommand;
    }

    public static void setAllPermissionsForDirExecLogPath(String executionLogsPath) throws IOException {

        Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);

        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_WRITE);
        perms.add(PosixFilePermission.GROUP_EXECUTE);

        perms.add(PosixFilePermission.OTHERS_READ);
        perms.add(PosixFilePermission.OTHERS_WRITE);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);

        Path execLogPath = Paths.get(executionLogsPath);
        
        // Sets rwxrwxrwx on the path only, not its contents; file systems without POSIX attributes
        // throw UnsupportedOperationException.
        Files.setPosixFilePermissions(execLogPath, perms);
    }
    
}
