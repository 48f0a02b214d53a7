package me.pm2.infiniteshops.interfaces.sql;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One background thread that runs queued database queries in order. The plugin starts it on
 * reload, and stops it and empties the queue before the database connection is closed.
 */
public class SQLQueryThread {

    private static final BlockingQueue<Runnable> QUERIES = new LinkedBlockingQueue<>();
    private static Thread thread;

    public static void startRun() {
        // A start while a thread is set does nothing, so repeated reloads don't add threads.
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // take blocks until a query is queued, and queries run one after another in
                    // queue order.
                    QUERIES.take().run();
                }
            } catch (InterruptedException ignored) {
                // stopRun interrupts the wait for the next query.
            }
        }, "InfiniteShops-SQL");
        // A daemon thread never keeps the server from shutting down.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Does nothing when the thread was never started.
     */
    public static void stopRun() {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        // Clearing the field lets the next startRun create a new thread.
        thread = null;
    }

    public static void clearQuery() {
        // Queued queries that have not started are dropped, not run.
        QUERIES.clear();
    }

}
