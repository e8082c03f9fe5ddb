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

import org.json.JSONException;
import org.json.JSONObject;

final class TcpNodePreselection implements AutoCloseable {
    /** One TCP connect reading of a public node; elapsedMs is null unless it succeeded. */
    static final class Measurement {
        final String id;
        final String state;
        final String observedAt;
        final Long elapsedMs;

        Measurement(String id, String state, String observedAt, Long elapsedMs) {
            this.id = id;
            this.state = state;
            this.observedAt = observedAt;
            this.elapsedMs = elapsedMs;
        }

        JSONObject json() throws JSONException {
            JSONObject item = new JSONObject().put("id", id).put("state", state)
                    .put("observedAt", observedAt == null ? JSONObject.NULL : observedAt)
                    .put("measurementScope", "current_network_tcp");
            if (elapsedMs != null) item.put("elapsedMs", elapsedMs.longValue());
            return item;
        }
    }

    /**
     * One cancellable fetch or probe: check throws once it is no longer valid, attach registers a
     * closer for the blocking call in flight, and commit applies a result only while valid.
     */
    interface Request {
        void check() throws Exception;
        boolean valid();
        void attach(AutoCloseable closeable);
        void detach(AutoCloseable closeable);
        void commit(Runnable result);
    }

    static final class Snapshot {
        final String state;
        final ArrayList<Measurement> measurements = new ArrayList<>();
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

    TcpNodePreselection(Runnable listener) {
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
