/*
 * Runs each given task on a shared cached thread pool, which reuses idle threads and creates new
 * ones when none are free.
 */
package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private ThreadPoolManager() {}

    public static void execute(Runnable runnable) {
        threadPool.execute(runnable);
    }
}
