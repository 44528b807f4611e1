/*
 * Static helpers that match protocol text to enum constants, cut a request id out of a response
 * and build the servers' compatibility labels.
 */
package org.talend.remote.jobserver.commons.constants;

public class ConstantsUtils {
	
	/**
	 * Resuming logs HTTP transfer
	 */
	public static final String KEY_RESUMING_LOGS_DIR_PATH = "resuming_logs_dir_path";
	/**
	 * Resuming logs HTTP transfer
	 */
	public static final String KEY_RESUMING_CHECKPOINT_PATH = "resuming_checkpoint_path";
	
	
	 /**
	  * Returns the first element whose toString is a prefix of text, so array order decides
	  * between overlapping names; null when none matches.
	  */
	 public static Object getEnumIfPossible(Object[] enums, String text){
    	for (Object commandItem : enums) {
    		if (text.startsWith(commandItem.toString())){
    			return commandItem;
    		}
    	}
    	return null;
    }
	 
	 public static String getIdRequestResponsePair(String currentCommand, String response) {
	    	// The id is the six characters after the command and one separator; for "RUN_JOB",
	    	// begin is 8, giving substring(8, 14).
	    	int begin = currentCommand.length()+1;
	    	return response.substring(begin, begin+6);
	    }

	    public static String getFileServerCompatibilityInfos() {
	    	return "FileServer-"+getCompatibilityId();
	    }
	    
	    
	    public static String getCommandServerCompatibilityInfos() {
	    	return "CommandServer-"+getCompatibilityId();
	    }
	    
	    public static String getCompatibilityId() {
	    	return "5.0.0";
	    }
	    
	    public static String getCompatibilityVersionsLabel() {
	    	return "6.0.1, 6.1.1";
	    }
	   
}
