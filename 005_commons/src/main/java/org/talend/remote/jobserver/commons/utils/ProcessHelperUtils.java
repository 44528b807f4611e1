/*
 * Gets the pid of a started Process and kills a whole process tree on Unix-like shells.
 * killProcessTree walks the tree by repeatedly running ps for each parent pid, collecting
 * descendant pids into a set, then sends a single kill -9 for all of them, optionally through sudo
 * as another user. Command output is read through readStream, and failures are logged rather than
 * thrown, except number parsing errors from the ps output.
 */
package org.talend.remote.jobserver.commons.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessHelperUtils {

    /** The {@link Logger} of this class. */
    private static final Logger LOG = LoggerFactory.getLogger( ProcessHelperUtils.class );
	
    /**
     * Returns -1 when neither Process.pid() nor a "pid" field on the runtime class can be read.
     */
    public static long getPid(Process process) {
        try {
            Method pidMethod = Process.class.getDeclaredMethod("pid");
            return (Long) pidMethod.invoke(process);
        } catch (Exception e) {
            // no Process.pid() available, read the pid field of the implementation by reflection
            try {
                Class<?> processImpl = process.getClass();
                // The fallback reads the field as int, so it expects an int-typed pid field on the
                // implementation class.
                Field pidField = processImpl.getDeclaredField("pid");
                if (!pidField.isAccessible()) {

                    pidField.setAccessible(true);
                }
                return pidField.getInt(process);
            } catch (Exception ex) {
                LOG.debug("While trying to get pid caught ", ex);
            }
        }
        return -1;
    }
    
    /**
     * The root pid is killed only when isSubProcess is true; descendants are always included.
     * Example: root 100 with children 101 and 102 and isSubProcess false kills just 101 and 102.
     */
    public static void killProcessTree(String user, long pid, boolean isSubProcess, boolean isSudoSuMode){
        
        Set<Long> pIdSet = new HashSet<>();
        getAllSubProcesses(pid, pIdSet, isSubProcess);

        killProcesses(user, pIdSet, isSudoSuMode);
    }	
	
    /**
     * All pids go into one "kill -9" shell command; an empty set yields "kill -9 " with no pids.
     */
    private static void killProcesses(String user, Set<Long> pidSet, boolean isSudoSuMode){

        String pIds = pidSet.stream().map(Object::toString).collect(Collectors.joining(" "));
        
        
        String[] commandLineArray;

        // With a user, the kill runs either through a login shell via sudo su or through sudo -u
        // with /bin/sh; without a user it runs directly in /bin/sh.
        if (user != null) {
            if(isSudoSuMode){
                commandLineArray =  new String[] { "sudo", "su", "-", user, "-c", "kill -9 "+pIds};

            } else {
                commandLineArray =  new String[] { "sudo", "-u", user, "/bin/sh","-c", "kill -9 "+pIds};
            }
            
        } else {
            commandLineArray =  new String[] { "/bin/sh","-c", "kill -9 "+pIds};
        }
        
        try {
            LOG.debug("killing job sub process: {}", Arrays.toString(commandLineArray));

            Process psKill = Runtime.getRuntime().exec(commandLineArray, null, null);
            // Waits for kill to finish; its exit code is only logged, not checked.
            int retVal = psKill.waitFor();

            LOG.debug("Tried to kill job sub process, return value = {}", retVal);
            
        } catch (IOException ex) {
            LOG.error("error while killing job process", ex);
        } catch (InterruptedException e) {
            LOG.error("Thread interrupted: ", e);
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }                
       
    }	
	
    /**
     * Depth-first walk; the Set removes duplicate pids, and a null child list from a failed ps
     * stops descent on that branch only.
     */
    private static void getAllSubProcesses(long pid, Set<Long> pidSet, boolean isSubProcess){

        if(isSubProcess) {
            pidSet.add(pid);
        }

        List<Long> subIds = executeGetSubProcesses(pid);
        if(subIds != null) {
            for(long subId : subIds){
                getAllSubProcesses(subId, pidSet, true);
            }
        }
    }	
	
    private static List<Long> executeGetSubProcesses(long pid){

        // grep matches the digits anywhere in a line, so pid 12 also matches 112 or 1203;
        // getPidList then keeps only lines whose first column equals the parent.
        String cmd = "ps -o ppid= -o pid= -A | grep \""+pid+"\"";

        String[] commandLineArray = new String[]{"/bin/sh", "-c", cmd};
        
        String result;

        try {
            LOG.debug("get sub process id: {}", Arrays.toString(commandLineArray));

            result = executeCommand(commandLineArray);
            
            LOG.debug("get sub process id result = {}", result);
        } catch (Exception e) {
            LOG.error("error get sub process id: {}", e.getMessage());
            return null;
        }
        
        // Outside the try, so a NumberFormatException from unparsable ps output propagates to the
        // caller.
        List<Long> subPids = getPidList(result, pid);
        
        LOG.debug("get sub process id result pids = {}", subPids);
        
        return subPids;
        
    }

    /**
     * Reads stdout to the end, then stderr, then waits; any stderr text is logged but the stdout
     * is still returned.
     */
    private static String executeCommand(String[] commandLineArray) throws IOException, InterruptedException  {
        Process ps = Runtime.getRuntime().exec(commandLineArray);

        String reply = readStream(ps.getInputStream());
        String error = readStream(ps.getErrorStream());

        ps.waitFor();

        if (!error.isEmpty()) {
            LOG.error("Error executing command: {} error = {}", StringEscapeUtils.escapeHtml4(Arrays.toString(commandLineArray)), error);
        }

        return reply;
    }	
	
    /**
     * Each line is expected as "ppid pid"; lines without exactly two tokens are skipped, and empty
     * input gives an empty list.
     */
    private static List<Long> getPidList(String input, long parentPid) {

        String[] lines = input.split("\n");
        List<Long> pidList = new ArrayList<>();

        for (String line : lines) {

            line = line.trim();
            String[] tokens = line.split("\\s+"); // Splits by one or more whitespace characters

            if (tokens.length == 2) {
                long ppid = Long.parseLong(tokens[0]);
                if(ppid == parentPid){
                    pidList.add(Long.parseLong(tokens[1]));
                }
            }           
        }

        return pidList;
    }
    
    /**
     * Appends a newline after every line, including the last; on IOException, logs it and returns
     * what was read so far.
     */
    public static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader input = new BufferedReader(new InputStreamReader(is))) {

            Stream<String> lines = input.lines();

            lines.forEach(line -> sb.append(line).append("\n")); // for each line

        } catch (IOException e) {
            LOG.error( "Error reading command response: {}", e.getMessage());
        }
        return sb.toString();
    }	
}
