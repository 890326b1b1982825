package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valmeMex.valmeMex.util.RunnableEx;

/**
 * Runs posted work in order on one background thread; a failing piece of work is logged and the
 * next one still runs.
 */
public class GenericBackgroundThread {
    private static final GenericBackgroundThread INSTANCE = new GenericBackgroundThread();

    /**
     * A single thread, so posted work never overlaps and runs in posting order.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    private GenericBackgroundThread() {}

    public static GenericBackgroundThread getInstance() {
        return INSTANCE;
    }

    public void postWork(RunnableEx work) {
        thread.execute(() -> {
            // Only Exception is caught and logged; an Error is not caught here.
            try {
                work.run();
            } catch (Exception e) {
                Logger.logDebugException("background work failed", e);
            }
        });
    }
}
