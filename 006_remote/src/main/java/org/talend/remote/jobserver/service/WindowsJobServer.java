/*
 * Runs the job server as a service: main starts this thread, which runs the server's main, while a
 * stop request calls the stopper's main.
 */
package org.talend.remote.jobserver.service;

import com.roeschter.jsl.Stopable;

import java.io.IOException;

import org.talend.remote.jobserver.server.TalendJobServerMain;
import org.talend.remote.jobserver.server.TalendJobServerStopper;

public class WindowsJobServer extends Thread implements Stopable {

	private static final String[] EMPTY_ARGS = new String[0];

	   /**
	    * Set only by main, so stopService does nothing if it is called before main.
	    */
	   private static WindowsJobServer jobServerService;



	    public void onServiceStop() {
	       TalendJobServerStopper.main(EMPTY_ARGS);
	    }



	    public int timeToWait() {
	        return 0;
	    }
	    
	    public static void stopService() {
	        
	        if (jobServerService!=null) jobServerService.onServiceStop();
	        
	    } 
	    
	    

	    public static void main(String[] args) {

	        System.out.println("This is the System.out stream");
	        System.err.println("This is the System.err stream");


	        jobServerService = new WindowsJobServer();
	        jobServerService.start();
	              
	    }


		@Override
		public void run() {
			
			try {
				// An IOException from the server is only printed, after which run returns and this
				// thread ends.
				TalendJobServerMain.main(EMPTY_ARGS);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

}
