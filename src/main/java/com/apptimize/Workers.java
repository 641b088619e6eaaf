/*
 * Three shared executors that are made when the class loads: a four-thread worker pool, a
 * single-thread queue whose tasks run one at a time in order, and a one-thread scheduler. Every
 * thread is a daemon with a fixed name.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The SDK's shared thread pools; idle threads end, so none keeps the app alive. */
final class Workers {
    /**
     * Core size equals the maximum and the queue is unbounded, so at most four tasks run at once
     * and the rest wait in order.
     */
    static final ExecutorService executor = pool(4, "sdk-worker");
    static final Executor queueExecutor = pool(1, "sdk-queue");
    /**
     * The scheduler's one core thread gets no idle timeout here, so it relies only on being a
     * daemon to avoid holding the process open.
     */
    static final ScheduledExecutorService scheduler =
            new ScheduledThreadPoolExecutor(1, daemon("sdk-scheduler"));

    private static ThreadPoolExecutor pool(int threads, String name) {
        // Threads past the core size would end after 30 seconds idle, but because the core size
        // equals the maximum, that timeout matters only once core threads are allowed to time out.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), daemon(name));
        // Allowing core timeout lets even core threads end after 30 idle seconds, so an idle pool
        // holds no threads.
        ThreadPoolHelper.setCoreTimeout(pool, true);
        return pool;
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                // Daemon threads don't keep the JVM running once only they remain.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
