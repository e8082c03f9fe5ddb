/*
 * Connects page script to native membership operations and to the cached skin preference. request
 * checks its input on the calling thread and admits the request on the UI thread against a replay
 * set and a one-per-operation map. The worker thread then runs the client's perform, and run
 * posts the outcome back to the UI thread. There it is published only if the Work is still
 * current, and its payment reservation is released. invalidate advances epoch, aborts every
 * pending Work and releases its reservation. cachedSkinRemainingMs leaves a short-lived snapshot
 * that cachedSkinPref then uses up.
 */
package com.example.vpnpreview;

import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class NativeMembershipBridge {
    private static final int QUEUE = 3;
    /**
     * Milliseconds during which a snapshot left by cachedSkinRemainingMs can still be used by
     * cachedSkinPref.
     */
    private static final long SNAPSHOT_TTL = 2_000L;

    public final MainActivity activity;
    public final BooleanSupplier trustedShell;
    public final Consumer<String> evaluate;
    public final Consumer<String> skinApplied;
    public final ThreadPoolExecutor worker;
    public final ScheduledExecutorService timer;
    public final HashMap<String, Work> operations = new HashMap<>();
    public final LinkedHashSet<String> seen = new LinkedHashSet<>();
    /**
     * Snapshot from the last cachedSkinRemainingMs call, with its elapsedRealtime timestamp in
     * launchAt, so that a following cachedSkinPref can answer from the same read.
     */
    public volatile MembershipSkinCache.Snapshot launch;
    public volatile long launchAt;
    /**
     * Volatile result of gate, which setSkinPref reads on the JavaScript thread instead of the
     * non-volatile trusted, resumed and closed fields.
     */
    public volatile boolean admitted;
    public boolean trusted;
    public boolean resumed;
    public boolean closed;
    public long epoch;

    public NativeMembershipBridge(
        MainActivity activity,
        BooleanSupplier trustedShell,
        Consumer<String> evaluate,
        Consumer<String> skinApplied
    ) {
        this.activity = activity;
        this.trustedShell = trustedShell;
        this.evaluate = evaluate;
        this.skinApplied = skinApplied;
        worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(QUEUE), runnable -> {
                Thread entry = new Thread(runnable, "membership-auth");
                entry.setDaemon(true);
                return entry;
            }, new ThreadPoolExecutor.AbortPolicy());
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread entry = new Thread(runnable, "membership-entitlement");
            entry.setDaemon(true);
            return entry;
        });
    }

    /**
     * Like the account bridge's teardown, but it also releases each Work's payment reservation.
     * Any run callback that fires later fails the map check, so nothing is published and the
     * reservation is not released twice.
     */
    public final void invalidate() {
        epoch += 1L;
        for (Work work : operations.values()) {
            MembershipApiClient client = work.client;
            client.cancelled.set(true);
            HttpURLConnection connection = client.connection;
            if (connection != null) connection.disconnect();
            if (work.future != null) work.future.cancel(true);
            work.releasePayment();
        }
        operations.clear();
        worker.purge();
    }

    /**
     * admitted shows the flags only as they were at the last call to gate.
     */
    public final void gate() {
        admitted = !closed && trusted && resumed;
    }

    @JavascriptInterface
    public String cachedSkinPref() {
        MembershipSkinCache.Snapshot value = launch;
        // Example: a snapshot taken at 10,000 ms and read at 11,500 ms is reused; read at 12,500
        // ms it is 2,500 ms old, which exceeds SNAPSHOT_TTL, so the cache is read again.
        if (value == null || SystemClock.elapsedRealtime() - launchAt > SNAPSHOT_TTL) {
            value = MembershipSkinCache.snapshot(activity);
        }
        // Each snapshot serves one read only; a later call with no new cachedSkinRemainingMs reads
        // the cache afresh.
        launch = null;
        return value.pref;
    }

    @JavascriptInterface
    public long cachedSkinRemainingMs() {
        MembershipSkinCache.Snapshot value = MembershipSkinCache.snapshot(activity);
        launch = value;
        launchAt = SystemClock.elapsedRealtime();
        return value.remaining;
    }

    @JavascriptInterface
    public boolean setSkinPref(String value) {
        if (!admitted || value == null || value.length() > 8) return false;
        // Synchronizing on MembershipSkinCache.class makes this read-modify-write of the skin
        // record run one at a time against other code that locks that class.
        synchronized (MembershipSkinCache.class) {
            if (!"paid".equals(value) && !"free".equals(value)) return false;
            try {
                // The revision is read before the session is loaded and checked again afterwards,
                // so nothing is written if the account changed in between.
                long accountRevision = AccountSessionStore.REVISION.get();
                AccountSessionStore.Session active =
                    new AccountSessionStore(activity).valid();
                JSONObject cached = MembershipSkinCache.stored(activity, active);
                if (cached == null
                    || MembershipSkinCache.remaining(activity, cached, active) <= 0L
                    || accountRevision != AccountSessionStore.REVISION.get()) return false;
                // Writes the record back with the new pref and a dirty flag; any exception,
                // including one from this write, returns false.
                new ManagedNodeRepository(activity).writeSecret(
                    "membership-skin-v1.bin",
                    cached.put("pref", value).put("dirty", true).toString()
                );
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    @JavascriptInterface
    public void onSkinApplied(String value) {
        // Only the two known skin ids are forwarded, and only while the activity is still alive.
        if (!"v80".equals(value) && !"v81".equals(value)) return;
        activity.runOnUiThread(() -> {
            if (closed || activity.isFinishing() || activity.isDestroyed()) return;
            skinApplied.accept(value);
        });
    }

    @JavascriptInterface
    public void request(String id, String operation, String payload) {
        if (!MembershipPolicy.uuid(id)) return;
        if (operation == null || operation.length() > 24
            || payload == null || payload.length() > 2048) {
            activity.runOnUiThread(() -> {
                if (live()) publish(id, "membership_invalid_payload", null);
            });
            return;
        }
        // Captured when the request arrives and carried in the Work to perform.
        long accountRevision = AccountSessionStore.REVISION.get();
        JSONObject input;
        try {
            input = MembershipApiClient.input(operation, payload);
        } catch (Exception ignored) {
            activity.runOnUiThread(() -> {
                if (live()) publish(id, "membership_invalid_payload", null);
            });
            return;
        }
        activity.runOnUiThread(() -> {
            // seen.add returns false for a repeated id, so a replay is ignored with no reply;
            // because the id is recorded before the busy check, an id that was answered busy
            // cannot be reused.
            if (!live() || !seen.add(id)) return;
            // Evict the oldest request id so the replay guard stays bounded.
            if (seen.size() > 128) seen.remove(seen.iterator().next());
            // There is no total cap here; once the worker's queue is full, submit throws and the
            // catch below answers busy.
            if (operations.containsKey(operation)) {
                publish(id, "membership_busy", null);
                return;
            }
            Work work = new Work(id, operation, epoch, accountRevision, new MembershipApiClient(activity));
            // Every operation except skin_set counts as a payment request until released;
            // skin_set holds no reservation.
            if ("skin_set".equals(operation)) work.paymentReservation.set(false);
            else AccountIdentityLock.PAYMENT_REQUESTS.incrementAndGet();
            operations.put(operation, work);
            try {
                work.future = worker.submit(() -> run(work, input));
            } catch (RejectedExecutionException ignored) {
                work.releasePayment();
                operations.remove(operation);
                publish(id, "membership_busy", null);
            }
        });
    }

    /**
     * Each of the three outcomes posts a UI-thread task. That task acts only if this Work is still
     * the current entry for its operation in the same epoch; it then publishes, removes the entry
     * and releases the reservation. A 24 s deadline cancels the client and is dropped once
     * perform returns.
     */
    private void run(Work work, JSONObject input) {
        Future<?> deadline = timer.schedule(new DeferredTask(work.client, 4), 24, TimeUnit.SECONDS);
        try {
            final JSONObject result = work.client.perform(
                work.accountRevision, work.id, work.operation, input);
            activity.runOnUiThread(() -> {
                if (work.epoch != epoch || operations.get(work.operation) != work) return;
                publish(work.id, null, result);
                operations.remove(work.operation);
                work.releasePayment();
            });
        } catch (MembershipApiClient.Failure error) {
            final String code = error.code;
            activity.runOnUiThread(() -> {
                if (work.epoch != epoch || operations.get(work.operation) != work) return;
                publish(work.id, code, null);
                operations.remove(work.operation);
                work.releasePayment();
            });
        } catch (Exception ignored) {
            activity.runOnUiThread(() -> {
                if (work.epoch != epoch || operations.get(work.operation) != work) return;
                publish(work.id, "membership_remote_rejected", null);
                operations.remove(work.operation);
                work.releasePayment();
            });
        } finally {
            deadline.cancel(false);
        }
    }

    public final boolean live() {
        return !closed && trusted && resumed
            && !activity.isFinishing() && !activity.isDestroyed()
            && trustedShell.getAsBoolean();
    }

    /**
     * The page's membership handler receives requestId, ok, result and an error object with a
     * code; ok is true exactly when error is null, and any failure is swallowed.
     */
    public final void publish(String id, String error, JSONObject result) {
        if (!live()) return;
        try {
            final JSONObject message = new JSONObject()
                .put("requestId", id)
                .put("ok", error == null)
                .put("result", result == null ? JSONObject.NULL : result)
                .put("error", error == null ? JSONObject.NULL
                    : new JSONObject().put("code", error));
            evaluate.accept(
                "window.XiaoyaoMembership&&window.XiaoyaoMembership.onNativeResult("
                    + message.toString() + ");"
            );
        } catch (Exception ignored) {
        }
    }

    public static final class Work {
        public final String id;
        public final String operation;
        public final long epoch;
        public final long accountRevision;
        public final MembershipApiClient client;
        public final AtomicBoolean paymentReservation = new AtomicBoolean(true);
        public Future future;

        public Work(
            String id,
            String operation,
            long epoch,
            long accountRevision,
            MembershipApiClient client
        ) {
            this.id = id;
            this.operation = operation;
            this.epoch = epoch;
            this.accountRevision = accountRevision;
            this.client = client;
        }

        /**
         * compareAndSet makes the counter decrement happen once, even when invalidate and a run
         * callback both call this method.
         */
        public final void releasePayment() {
            if (paymentReservation.compareAndSet(true, false)) {
                AccountIdentityLock.PAYMENT_REQUESTS.decrementAndGet();
            }
        }
    }
}
