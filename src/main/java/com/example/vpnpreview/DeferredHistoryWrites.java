/*
 * Funnels storage writes through a single background thread so callers never wait on disk,
 * coalescing queued writes that share a key. A dispatcher holds the pending work in insertion
 * order, runs one entry at a time outside its lock, and counts the outcomes. Each
 * DeferredHistoryWrites instance is a handle on a dispatcher, and several handles can share one. A
 * handle's submit attaches the trace set by withTrace on the calling thread. The hints and
 * failures wrappers queue writes and answer reads from the values they accepted.
 */
package com.example.vpnpreview;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class DeferredHistoryWrites implements AutoCloseable {
    static final int MAX_PENDING = 256;
    static final int MAX_VIEW = 256;
    /**
     * No-op trace used whenever the caller set none, so the dispatcher can call trace methods
     * without null checks.
     */
    private static final Trace NONE = new Trace() {
        @Override
        public void begin(long timestampMs) {}

        @Override
        public void end(long timestampMs, long durationMs, Boolean durable) {}

        @Override
        public void dropped(long timestampMs) {}

        @Override
        public void queued(long timestampMs) {}
    };
    /**
     * Dispatcher shared by every instance built with the no-argument constructor; its clock turns
     * the monotonic nanosecond counter into milliseconds.
     */
    private static final Dispatcher PROCESS = new Dispatcher(() -> System.nanoTime() / 1_000_000L, MAX_PENDING);

    interface Trace {
        void begin(long timestampMs);
        void end(long timestampMs, long durationMs, Boolean durable);
        void dropped(long timestampMs);
        void queued(long timestampMs);
    }

    /**
     * TRUE counts as reported success, FALSE as failure, and null as unconfirmed; a thrown
     * RuntimeException or LinkageError counts as FALSE.
     */
    interface Work {
        Boolean run();
    }

    static final class Snapshot {
        final int pending;
        final boolean active;
        final boolean closed;
        final long accepted;
        final long superseded;
        final long rejected;
        final long reportedSuccessful;
        final long failed;
        final long unconfirmed;
        final long lastDurationMs;

        Snapshot(int pending, boolean active, boolean closed, long accepted, long superseded,
                 long rejected, long reportedSuccessful, long failed, long unconfirmed,
                 long lastDurationMs) {
            this.pending = pending;
            this.active = active;
            this.closed = closed;
            this.accepted = accepted;
            this.superseded = superseded;
            this.rejected = rejected;
            this.reportedSuccessful = reportedSuccessful;
            this.failed = failed;
            this.unconfirmed = unconfirmed;
            this.lastDurationMs = lastDurationMs;
        }
    }

    /**
     * Records its owning handle so close() and drain() can tell which entries belong to a closed
     * handle.
     */
    private static final class Entry {
        final DeferredHistoryWrites owner;
        final Work work;
        final Trace trace;

        Entry(DeferredHistoryWrites owner, Work work, Trace trace) {
            this.owner = owner;
            this.work = work;
            this.trace = trace;
        }
    }

    private static final class Dispatcher {
        final Object lock = new Object();
        final LinkedHashMap<String, Entry> pending = new LinkedHashMap<>();
        final LongSupplier clock;
        final int capacity;
        final ExecutorService executor;
        /**
         * True while a drain task is scheduled or running, so submit schedules at most one drain
         * at a time.
         */
        boolean draining;
        boolean active;
        long accepted;
        long superseded;
        long rejected;
        long reportedSuccessful;
        long failed;
        long unconfirmed;
        long lastDurationMs;

        Dispatcher(LongSupplier clock, int capacity) {
            this.clock = java.util.Objects.requireNonNull(clock);
            // Capacity is limited to 1..MAX_PENDING.
            if (capacity < 1 || capacity > MAX_PENDING) throw new IllegalArgumentException("capacity");
            this.capacity = capacity;
            ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), task -> {
                Thread result = new Thread(task, "vpn-history-write");
                result.setDaemon(true);
                return result;
            });
            // The worker thread ends when idle, so a dispatcher that is no longer used keeps no
            // thread; close() cannot stop it, as copies may still share this dispatcher.
            worker.allowCoreThreadTimeOut(true);
            executor = worker;
        }

        boolean submit(DeferredHistoryWrites owner, String key, Work work, Trace callerTrace) {
            Trace trace;
            synchronized (lock) {
                trace = callerTrace;
                // A full queue still accepts a key that is already pending. With capacity 256 and
                // 256 distinct keys queued, resubmitting one of them succeeds, but a 257th key is
                // rejected.
                if (owner.closed || (!pending.containsKey(key) && pending.size() >= capacity)) {
                    rejected++;
                    trace.dropped(clock.getAsLong());
                    return false;
                }
                // Removing before putting moves a resubmitted key to the tail, so it runs after
                // every key queued earlier; the older work is dropped unrun.
                Entry replaced = pending.remove(key);
                if (replaced != null) {
                    superseded++;
                    replaced.trace.dropped(clock.getAsLong());
                }
                pending.put(key, new Entry(owner, work, trace));
                accepted++;
                trace.queued(clock.getAsLong());
                if (!draining) {
                    draining = true;
                    executor.execute(this::drain);
                }
                return true;
            }
        }

        /**
         * Loops until the map is empty, then clears draining under the lock, so a submit arriving
         * afterwards schedules a fresh drain.
         */
        void drain() {
            while (true) {
                Entry entry;
                synchronized (lock) {
                    if (pending.isEmpty()) {
                        draining = false;
                        active = false;
                        lock.notifyAll();
                        return;
                    }
                    // Takes the oldest key, since LinkedHashMap iterates in insertion order.
                    String key = pending.keySet().iterator().next();
                    entry = pending.remove(key);
                    // Entries whose handle closed after queuing are discarded and counted as
                    // superseded rather than run.
                    if (entry.owner.closed) {
                        superseded++;
                        entry.trace.dropped(clock.getAsLong());
                        continue;
                    }
                    active = true;
                }
                // The work and the begin and end trace calls run outside the lock, so submits and
                // snapshots are not blocked by a slow write.
                long started = clock.getAsLong();
                entry.trace.begin(started);
                Boolean durable = Boolean.FALSE;
                try {
                    durable = entry.work.run();
                } catch (RuntimeException | LinkageError ignored) {
                }
                long ended = clock.getAsLong();
                // Clamped so the recorded duration is never negative.
                long duration = Math.max(0, ended - started);
                entry.trace.end(ended, duration, durable);
                synchronized (lock) {
                    active = false;
                    lastDurationMs = duration;
                    if (durable == null) unconfirmed++;
                    else if (durable) reportedSuccessful++;
                    else failed++;
                    lock.notifyAll();
                }
            }
        }
    }

    private final Dispatcher dispatcher;
    private final ThreadLocal<Trace> callerTrace = new ThreadLocal<>();
    /**
     * Volatile because the drain thread reads it through Entry.owner outside this handle's
     * methods.
     */
    private volatile boolean closed;

    DeferredHistoryWrites() {
        dispatcher = PROCESS;
    }

    /**
     * Shares the source's dispatcher, so both handles feed one queue and one set of counters,
     * while each keeps its own closed flag and trace.
     */
    DeferredHistoryWrites(DeferredHistoryWrites source) {
        dispatcher = java.util.Objects.requireNonNull(source).dispatcher;
    }

    DeferredHistoryWrites(LongSupplier clock, int capacity) {
        dispatcher = new Dispatcher(clock, capacity);
    }

    /**
     * Sets the thread-local trace only for the action and then restores the previous one, so calls
     * can nest.
     */
    void withTrace(Trace trace, Runnable action) {
        Trace previous = callerTrace.get();
        callerTrace.set(trace == null ? NONE : trace);
        try {
            action.run();
        } finally {
            if (previous == null) callerTrace.remove();
            else callerTrace.set(previous);
        }
    }

    boolean submit(String key, Work work) {
        java.util.Objects.requireNonNull(key);
        java.util.Objects.requireNonNull(work);
        Trace trace = callerTrace.get();
        return dispatcher.submit(this, key, work, trace == null ? NONE : trace);
    }

    Snapshot snapshot() {
        // Reads under the dispatcher lock so the counters are mutually consistent; pending and the
        // counters cover every handle sharing the dispatcher.
        synchronized (dispatcher.lock) {
            return new Snapshot(
                    dispatcher.pending.size(), dispatcher.active, closed, dispatcher.accepted,
                    dispatcher.superseded, dispatcher.rejected, dispatcher.reportedSuccessful,
                    dispatcher.failed, dispatcher.unconfirmed, dispatcher.lastDurationMs);
        }
    }

    @Override
    public void close() {
        // Closing marks only this handle and drops only its own pending entries. The shared worker
        // keeps serving other handles and stops by itself once idle.
        synchronized (dispatcher.lock) {
            if (closed) return;
            closed = true;
            java.util.Iterator<Entry> iterator = dispatcher.pending.values().iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                if (entry.owner == this) {
                    iterator.remove();
                    dispatcher.superseded++;
                    entry.trace.dropped(dispatcher.clock.getAsLong());
                }
            }
            dispatcher.lock.notifyAll();
        }
    }

    /**
     * Wraps the storage so a write only queues work, and read returns the last accepted value from
     * then on, falling back to the source before any write is accepted.
     */
    RecentRouteHints.Storage hints(RecentRouteHints.Storage source) {
        return new RecentRouteHints.Storage() {
            // Last accepted value, served until the queued write has landed.
            private volatile String view;

            @Override
            public String read() {
                String cached = view;
                if (cached != null) return cached;
                return source.read();
            }

            @Override
            public synchronized boolean write(String value) {
                if (value == null || value.length() > 8192) return false;
                // Every hint write uses one fixed key, so a newer hint replaces a hint that is
                // still queued.
                boolean accepted = submit("route-hints", () -> source.write(value));
                if (accepted) {
                    view = value;
                }
                return accepted;
            }
        };
    }

    PersistentFailureHistory.Storage failures(
            PersistentFailureHistory.Storage source) {
        // Wraps failure storage the same way, with a bounded map of accepted values per key
        // shadowing the source.
        return new PersistentFailureHistory.Storage() {
            private final LinkedHashMap<String, PersistentFailureHistory.Stored> view =
                    new LinkedHashMap<>();

            @Override
            public PersistentFailureHistory.Stored read(String key) {
                synchronized (view) {
                    // containsKey rather than a null check, so a key whose removal was accepted
                    // reads as null instead of reaching the source.
                    if (view.containsKey(key)) return view.get(key);
                }
                return source.read(key);
            }

            @Override
            public synchronized boolean write(
                    String key, PersistentFailureHistory.Stored value) {
                if (value == null) return false;
                // Write and remove share one queue key per entry, so a later remove supersedes a
                // pending write for that key and vice versa.
                boolean accepted = submit("negative:" + key,
                        () -> source.write(key, value));
                if (accepted) remember(key, value);
                return accepted;
            }

            @Override
            public synchronized void remove(String key) {
                // Returns null, so each executed removal counts as unconfirmed.
                boolean accepted = submit("negative:" + key, () -> {
                    source.remove(key);
                    return null;
                });
                if (accepted) remember(key, null);
            }

            // Stores the value as the newest entry and evicts the oldest ones beyond MAX_VIEW.
            // With 256 keys held, a new key evicts the oldest one, and those reads go back to the
            // source.
            private void remember(String key,
                    PersistentFailureHistory.Stored value) {
                synchronized (view) {
                    // Removing first moves an existing key to the end, so eviction follows the
                    // order of last write rather than first write.
                    view.remove(key);
                    view.put(key, value);
                    while (view.size() > MAX_VIEW) {
                        view.remove(view.keySet().iterator().next());
                    }
                }
            }
        };
    }
}
