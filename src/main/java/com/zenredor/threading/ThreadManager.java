/*
 * Holds one eagerly created, app-wide single-thread scheduled executor, so the tasks handed to it
 * run one at a time on the same thread.
 */
package com.zenredor.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadManager {

    private static final ThreadManager instance = new ThreadManager();
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    public static ThreadManager getInstance() {
        return instance;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }
}
