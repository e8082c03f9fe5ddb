/*
 * Owns the executors for TCP node preselection and reports through snapshots whether it has been
 * closed.
 */
package com.example.vpnpreview;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

final class TcpNodePreselection implements AutoCloseable {
    static final class Snapshot {
        final String state;
        final ArrayList<NodeMeasurement> measurements = new ArrayList<>();
        final int completed;
        /**
         * completed is taken from the list right after it is created, so it is always 0.
         */
        Snapshot(String state) { this.state = state; completed = measurements.size(); }
    }

    private final ExecutorService tasks = Executors.newFixedThreadPool(3);
    private final ExecutorService cleanup = Executors.newFixedThreadPool(2);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledThreadPoolExecutor progress =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("node-progress-delivery"));
    private boolean closed;

    TcpNodePreselection(NodeListener listener) {
        // Cancelled progress tasks leave the queue at once instead of waiting out their delay.
        progress.setRemoveOnCancelPolicy(true);
    }

    synchronized void ready() {}

    @Override
    public void close() {
        // Waits for any call currently holding the lock before closing.
        synchronized (this) {}
        synchronized (this) {
            closed = true;
        }
        // Worker, timer and progress executors are interrupted, while cleanup only stops accepting
        // work so tasks already queued there still run.
        progress.shutdownNow();
        tasks.shutdownNow();
        timer.shutdownNow();
        cleanup.shutdown();
    }

    synchronized Snapshot snapshot() { return new Snapshot(closed ? "cancelled" : "idle"); }
}
