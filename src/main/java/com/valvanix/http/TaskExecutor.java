/*
 * Holds the thread pool that runs each RequestTask. A count of 1 gives a single-thread executor,
 * so requests run one at a time in submission order.
 */
package com.valvanix.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskExecutor {

    private final ExecutorService executor;
    private final Object lock = new Object();

    public TaskExecutor() {
        this(1);
    }

    public TaskExecutor(int taskCount) {
        if (taskCount == 1) {
            executor = Executors.newSingleThreadExecutor();
        } else {
            // newFixedThreadPool throws IllegalArgumentException for a count below 1.
            executor = Executors.newFixedThreadPool(taskCount);
        }
    }

    protected Future<?> submit(RequestTask task) {
        synchronized (lock) {
            return executor.submit(task);
        }
    }
}
