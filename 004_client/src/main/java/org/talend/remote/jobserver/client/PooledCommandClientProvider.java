package org.talend.remote.jobserver.client;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.talend.remote.jobserver.commons.IJobsManager;

/**
 * Manages a pool of CommandClient connections.
 * This class provides one CommandClientPool per client configuration, created on first request.
 */
public class PooledCommandClientProvider {

	private static Logger log = Logger.getLogger(PooledCommandClientProvider.class);

	/**
	 * The class object itself is the monitor, shared with any static synchronized method of this
	 * class.
	 */
	private static Class lock = PooledCommandClientProvider.class;

	/**
	 * JobServer Command client pool by client key.<br>
	 * keys are: CommandClientPoolKey built from the connection configuration.<br>
	 * values are CommandClientPool.<br>
	 */
	private static Map<CommandClientPoolKey, CommandClientPool> mapKeyToPool = new HashMap<CommandClientPoolKey, CommandClientPool>();

	/** if the pool has been disposed. */
	private static boolean poolDisposed;

	/**
	 * Dispose and reopen happen under one lock, so a pool request blocks until both are done.
	 */
	public static void restart() {		
		synchronized (lock) {
			dispose();
			poolDisposed = false;	
			log.debug("PooledCommandClientProvider restarted." );
		}		
	}

	/**
	 *
	 * Get a CommandClientPool associated to a specified configuration, creating it if none exists yet.
	 *
	 * @param maxConcurrentJobServerConnectionCreation passed to a newly created pool.
	 * @param host name of the server.
	 * @param portServer port used by the JobServer of the server.
	 * @param stdOut where to write the records.
	 * @param jobsManager the jobs manager.
	 * @param timeout the timeout.
	 * @param user the user.
	 * @param password the password.
	 * @param useSSL whether SSL is used.
	 * @param useConnectedMode whether connected mode is used.
	 * @return the pool of this client.
	 * @throws IllegalStateException if the pool has been disposed.
	 */
	public static CommandClientPool getCommandClientPool(int maxConcurrentJobServerConnectionCreation, String host, int portServer,
			OutputStream stdOut, IJobsManager jobsManager, int timeout,	String user, String password, boolean useSSL, boolean useConnectedMode) {
		// Calls whose keys the HashMap finds equal share one pool.
		CommandClientPoolKey commandClientPoolKey = new CommandClientPoolKey(host, portServer, stdOut, jobsManager, timeout, user, password, useSSL, useConnectedMode);
		CommandClientPool commandClientPool;
		
		synchronized (lock) {
	
			// After dispose every request fails here until restart clears the flag.
			if (poolDisposed) {
				throw new IllegalStateException("CommandClient pool disposed, JobServer client is shutting down.");
			}
			
			commandClientPool = mapKeyToPool.get(commandClientPoolKey);
			
			if (commandClientPool == null) {
				// The creation limit applies only when the pool is created; later calls with the
				// same key and a different limit get the existing pool.
				commandClientPool = new CommandClientPool(commandClientPoolKey, maxConcurrentJobServerConnectionCreation);
				mapKeyToPool.put(commandClientPoolKey, commandClientPool);
			} 
		}
		
		return commandClientPool;
		
	}
	
	
	public static void dispose() {
		synchronized (lock) {
		
			poolDisposed = true;
			for (CommandClientPool commandClientPool : mapKeyToPool.values()) {
				commandClientPool.dispose();
			}
			// Clearing the map lets a later restart build fresh pools rather than hand out
			// disposed ones.
			mapKeyToPool.clear();
			log.debug("PooledCommandClientProvider disposed, all pooled connections have been closed.");
		}
	}

}
