package com.zw.common.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each runnable on a pooled thread that carries the runnable's name while it runs.
 */
public class F3ExecutorPool {

    private final ExecutorService pool = Executors.newCachedThreadPool();

    public void executeRunnable(String name, Runnable runnable) {
        pool.execute(() -> {
            Thread thread = Thread.currentThread();
            String poolName = thread.getName();
            thread.setName(name);
            try {
                runnable.run();
            } finally {
                thread.setName(poolName);
            }
        });
    }
}
