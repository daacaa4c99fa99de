package com.brabelia.dqp.internal.process;

import com.brabelia.common.queue.QueueSuspendedException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Work handed to a worker on a pool of threads; after {@link #shutdown()} it takes no more work.
 */
public class WorkQueue {

    /** Does one piece of work of the queue. */
    public interface Worker {
        void process(Object work);
    }

    private final String name;
    private final Worker worker;
    private final ExecutorService threads;

    public WorkQueue(String name, int threadCount, Worker worker) {
        this.name = name;
        this.worker = worker;
        this.threads = Executors.newFixedThreadPool(threadCount, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void addWork(final Object work) throws QueueSuspendedException {
        try {
            threads.execute(() -> worker.process(work));
        } catch (RejectedExecutionException e) {
            throw new QueueSuspendedException(name);
        }
    }

    public void shutdown() {
        threads.shutdown();
    }
}
