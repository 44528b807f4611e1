/*
 * Keeps idle PooledCommandClientWrapper connections for one CommandClientPoolKey in a queue,
 * handing them out through take and getting them back through offer. take reuses a queued wrapper
 * unless the queue is empty or the polled wrapper reports it needs reconnecting; in that case it
 * closes the stale one and builds a new one. Creation goes through a BoundedExecutor when the
 * constructor got a positive limit, and otherwise runs on the caller's thread. dispose sets a flag
 * that makes later creations throw and later offers close their wrapper, then stops the executor
 * and closes every queued wrapper.
 */
package org.talend.remote.jobserver.client;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.utils.thread.BoundedExecutor;

public class CommandClientPool {

	private static Logger log = Logger.getLogger(CommandClientPool.class);

	/**
	 * Stays null when the limit passed to the constructor is zero or negative, which makes
	 * createWrapper build connections directly.
	 */
	private BoundedExecutor boundedExecutor = null;

	/**
	 * Created with no capacity bound, so offer normally accepts and the close-on-refusal branch in
	 * offer is a fallback.
	 */
	private LinkedBlockingQueue<PooledCommandClientWrapper> wrapperQueue = new LinkedBlockingQueue<PooledCommandClientWrapper>();

	private CommandClientPoolKey commandClientPoolKey;

	/**
	 * Set once by dispose; read by createWrapperBase to refuse new connections and by offer to
	 * close returned clients instead of queueing them.
	 */
	private boolean poolDisposed;

	public CommandClientPool(CommandClientPoolKey commandClientPoolKey, int maxConcurrentJobServerConnectionCreation) {
		this.commandClientPoolKey = commandClientPoolKey;
		if (maxConcurrentJobServerConnectionCreation > 0) {
			boundedExecutor = new BoundedExecutor("CommandClientPool_ConcurrConnCreateLimiter_" + commandClientPoolKey.getHost() + ":" //$NON-NLS-1$ //$NON-NLS-2$
					+ commandClientPoolKey.getPortServer(), maxConcurrentJobServerConnectionCreation);
		}
	}

	/**
	 * The caller owns the returned wrapper until it hands it back through offer; creation failures
	 * propagate as the declared exceptions.
	 */
	public PooledCommandClientWrapper take() throws ClientServerException, IOException, InterruptedException, RejectedExecutionException,
			ExecutionException {
		PooledCommandClientWrapper pooledCommandClientWrapper;

		if (wrapperQueue.isEmpty()) {

			pooledCommandClientWrapper = createWrapper();
			if (log.isDebugEnabled()) {
				log.debug("Client Pool Empty: " + "Client " + pooledCommandClientWrapper.getId() + " created"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			// null when another thread took the last idle client since the check: one is created below
			pooledCommandClientWrapper = wrapperQueue.poll();
			boolean ok = true;
			// A stale wrapper is treated like a missing one: it is closed and replaced, so callers
			// never receive a client flagged for reconnection.
			if (pooledCommandClientWrapper == null || pooledCommandClientWrapper.isNeededToBeReconnected() == true) {
				ok = false;
			}

			if (ok) {
				if (log.isDebugEnabled()) {
					log.debug("Client Pool: " + "Client " + pooledCommandClientWrapper.getId() + " reused, pool size = " + wrapperQueue.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} else {
				/* generate new command client */

				if (log.isDebugEnabled() && pooledCommandClientWrapper != null) {
					log.debug("Client Pool: " + "Client " + pooledCommandClientWrapper.getId() + " not reachable, pool size = " + wrapperQueue.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				if (pooledCommandClientWrapper != null) {
					// closeWrapper logs and swallows close errors, so a broken stale client cannot
					// stop its replacement from being created.
					closeWrapper(pooledCommandClientWrapper);
				}
				pooledCommandClientWrapper = createWrapper();
				if (log.isDebugEnabled() && pooledCommandClientWrapper != null) {
					log.debug("Client Pool: " + "Client " + pooledCommandClientWrapper.getId() + " created, pool size = " + wrapperQueue.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}

		return pooledCommandClientWrapper;
	}

	private PooledCommandClientWrapper createWrapper() throws ClientServerException, IOException, InterruptedException {
		if (boundedExecutor != null) {
			// Creation is wrapped in a FutureTask so it can run on the limiter's thread while
			// get() blocks the calling thread until it finishes.
			FutureTask<PooledCommandClientWrapper> futureTask = new FutureTask<PooledCommandClientWrapper>(new Callable<PooledCommandClientWrapper>() {

				@Override
				public PooledCommandClientWrapper call() throws Exception {
					return createWrapperBase();
				}
			});
			try {
				boundedExecutor.submitTask(futureTask);
				return futureTask.get();
			} catch (ExecutionException e) {
				// Rethrowing the cause keeps IOException and ClientServerException as they are;
				// anything else, such as the IllegalStateException of a disposed pool, arrives
				// wrapped in a RuntimeException.
				try {
					throw e.getCause();
				} catch (IOException e1) {
					throw e1;
				} catch (ClientServerException e1) {
					throw e1;
				} catch (Throwable e1) {
					throw new RuntimeException(e1);
				}
			}

		}

		return createWrapperBase();
	}

	private PooledCommandClientWrapper createWrapperBase() throws ClientServerException, IOException {
		if (poolDisposed) {
			throw new IllegalStateException("Pool disposed, not able to create a PooledCommandClientWrapper."); //$NON-NLS-1$
		}
		PooledCommandClientWrapper pooledCommandClientWrapper = new PooledCommandClientWrapper(commandClientPoolKey);
		// The wrapper is initialised before connecting, and connect gets false for useNewThread,
		// so a returned wrapper has already finished its connect call.
		pooledCommandClientWrapper.init();
		boolean useNewThread = false;
		pooledCommandClientWrapper.connect(useNewThread);
		return pooledCommandClientWrapper;
	}

	/**
	 * Null is ignored; a non-null wrapper is either queued for reuse or closed, never both.
	 */
	public void offer(PooledCommandClientWrapper pooledCommandClientWrapper) {
		if (log.isDebugEnabled() && pooledCommandClientWrapper != null) {
			log.debug("Client Pool: " + "Client " + pooledCommandClientWrapper.getId() + " offer requested, pool size = " + wrapperQueue.size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// In 5.x compatibility mode, or once the pool is disposed, clients are never pooled; each one
		// is closed after use.
		if (commandClientPoolKey.isCompatibilityModeJobServer5x() || poolDisposed) {
			if (pooledCommandClientWrapper != null) {
				pooledCommandClientWrapper.close();
			}
		} else {
			if (pooledCommandClientWrapper != null) {
				boolean accepted = wrapperQueue.offer(pooledCommandClientWrapper);
				if (!accepted) {
					pooledCommandClientWrapper.close();
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Client Pool: " + "Client " + pooledCommandClientWrapper.getId() + " offered"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
	}

	public void dispose() {
		// The flag is set before draining, so an offer racing with dispose closes its wrapper
		// rather than leaving it queued after the drain.
		poolDisposed = true;
		shutdownBoundedExecutor();
		// Polls until the queue is empty, closing each idle wrapper and logging any close error.
		for (PooledCommandClientWrapper wrapper = null; (wrapper = wrapperQueue.poll()) != null;) {
			closeWrapper(wrapper);
		}
	}

	private void closeWrapper(PooledCommandClientWrapper wrapper) {
		try {
			wrapper.close();
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	private void shutdownBoundedExecutor() {
		if (boundedExecutor != null) {
			ExecutorService executorService = boundedExecutor.getExecutorService();
			executorService.shutdown();
			try {
				// Two-stage stop: graceful shutdown, then shutdownNow, each waiting up to 10
				// seconds, so dispose can block for about 20 seconds.
				if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
					executorService.shutdownNow();
					if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
						log.warn("ExecutionTaskRefresher Pool did not terminate"); //$NON-NLS-1$
					}
				}
			} catch (InterruptedException ie) {
				executorService.shutdownNow(); // (Re-)Cancel if current thread also interrupted
				Thread.currentThread().interrupt(); // Preserve interrupt status
			}
		}
	}

}
