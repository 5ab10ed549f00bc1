package com.callera.ui.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Runs database and file I/O work on background threads so it never freezes
 * the UI, then hands the result (or the error) back to the JavaFX thread.
 *
 * Two pools, one per kind of work. Database work gets a single thread, so
 * database jobs run one at a time in submission order. File I/O runs
 * independently of the database, so it gets a small pool of its own.
 */
public final class AsyncTask {

    /**
     * One thread, so database jobs never overlap and run in submission order. The hook and
     * lastDbWork also run on this thread.
     */
    private static final ExecutorService DB_EXECUTOR =
        Executors.newSingleThreadExecutor(r -> daemon(r, "gecko-db"));

    private static final ExecutorService IO_EXECUTOR =
        Executors.newFixedThreadPool(4, r -> daemon(r, "gecko-io"));

    private AsyncTask() {}

    /** A hook to run after each background database job, e.g. to save a copy
     *  to meta/. Does nothing by default. */
    private static volatile Runnable afterDbWork = () -> {};

    /** Registers the hook that runs after every database background job. */
    public static void setAfterDbWork(Runnable hook) {
        afterDbWork = hook;
    }

    /** Runs database work in the background; see {@link #runIo} for the rest. */
    public static <T> void runDb(Supplier<T> work, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        run(DB_EXECUTOR, () -> {
            try {
                // The hook runs in finally, so it also runs when the work throws. It runs on the
                // database thread before any callback is posted. Only RuntimeException is caught,
                // so an Error from the hook replaces the job's result.
                return work.get();
            } finally {
                // The job has finished, so run the hook now. Do not break
                // the job's result if the hook fails.
                try {
                    afterDbWork.run();
                } catch (RuntimeException e) {
                    System.err.println("Gecko: could not save to meta/: " + e.getMessage());
                }
            }
        }, onSuccess, onError);
    }

    /** Variant for database work with no result. */
    public static void runDb(Runnable work, Runnable onSuccess, Consumer<Throwable> onError) {
        runDb(() -> { work.run(); return null; }, ignored -> onSuccess.run(), onError);
    }

    /** Runs file I/O in the background, outside the database executor, so it
     *  doesn't hold up database work and several jobs can run at once. */
    public static <T> void runIo(Supplier<T> work, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        run(IO_EXECUTOR, work, onSuccess, onError);
    }

    private static <T> void run(ExecutorService executor, Supplier<T> work,
                                Consumer<T> onSuccess, Consumer<Throwable> onError) {
        // Catches Throwable, so Errors also reach onError. Both callbacks always run on the JavaFX
        // thread, never on the pool thread.
        executor.submit(() -> {
            try {
                T result = work.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (Throwable t) {
                Platform.runLater(() -> onError.accept(t));
            }
        });
    }

    /**
     * Queues {@code lastDbWork} as the database pool's final job, waits up to
     * five seconds for the pool to finish, then stops all background work.
     */
    public static void shutdown(Runnable lastDbWork) {
        // Queued behind any pending database jobs. It must be queued before shutdown() below;
        // once the pool is shut down, execute throws RejectedExecutionException. Unlike submit,
        // execute hands a failure of this last save to the thread's uncaught-exception handler,
        // which reports it, instead of keeping it in a Future nobody reads.
        DB_EXECUTOR.execute(lastDbWork);
        DB_EXECUTOR.shutdown();
        try {
            DB_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Database jobs still running after the wait are interrupted. I/O jobs get no wait at all.
        shutdown();
    }

    /** Stops any background work still running. */
    public static void shutdown() {
        DB_EXECUTOR.shutdownNow();
        IO_EXECUTOR.shutdownNow();
    }

    /**
     * Daemon threads let the JVM exit even if shutdown is never called.
     */
    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }
}
