// Stand-in for the maker's utils library class BoundedExecutor, written from its callers in this project.
package org.talend.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a thread pool, at most {@code bound} at a time: submitting blocks while that many are running.
 */
public class BoundedExecutor {

    private final ExecutorService executorService;

    private final Semaphore semaphore;

    public BoundedExecutor(String name, int bound) {
        this.semaphore = new Semaphore(bound);
        AtomicInteger count = new AtomicInteger();
        this.executorService = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name + "_" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Blocks until fewer than {@code bound} submitted tasks are running, then hands the task to the pool.
     *
     * @throws InterruptedException if interrupted while waiting for a free slot
     * @throws RejectedExecutionException if the pool has been shut down
     */
    public void submitTask(final Runnable command) throws InterruptedException {
        semaphore.acquire();
        try {
            executorService.execute(() -> {
                try {
                    command.run();
                } finally {
                    semaphore.release();
                }
            });
        } catch (RejectedExecutionException e) {
            semaphore.release();
            throw e;
        }
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
