/*
 * Takes account requests from page script, checks them, runs each on one background thread and
 * returns the outcome to the page as a script call. request checks its input on the calling thread
 * and then admits the request on the UI thread, where the operations map, the replay set and epoch
 * are consulted. run fills in a Work and posts deliver back to the UI thread. invalidate advances
 * epoch so that pending results are dropped. notifyResume retries results that finished while the
 * bridge was not live.
 */
package com.example.vpnpreview;

import android.webkit.JavascriptInterface;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class NativeAccountBridge {
    /**
     * At most three tasks wait behind the running one, so the worker accepts four tasks in all,
     * which matches ACTIVE; any further submit throws RejectedExecutionException, and request
     * reports that as busy.
     */
    private static final int QUEUE = 3;
    private static final int ACTIVE = 4;
    private static final int SEEN = 128;

    public final MainActivity activity;
    public final BooleanSupplier trustedShell;
    public final Consumer<String> evaluate;
    public final ThreadPoolExecutor worker;
    public final ScheduledExecutorService timer;
    /**
     * Keyed by operation name, so only one request per operation can be pending at a time; request
     * and deliver change it on the UI thread.
     */
    public final HashMap<String, Work> operations = new HashMap<>();
    public final LinkedHashSet<String> seen = new LinkedHashSet<>();
    public volatile boolean trusted;
    public volatile boolean resumed;
    public volatile boolean closed;
    public volatile long epoch;
    public volatile long recoveryEpoch;

    public NativeAccountBridge(
        MainActivity activity,
        BooleanSupplier trustedShell,
        Consumer<String> evaluate
    ) {
        this.activity = activity;
        this.trustedShell = trustedShell;
        this.evaluate = evaluate;
        // A single daemon thread runs account calls one at a time, and AbortPolicy makes a full
        // queue throw instead of blocking the submitting thread.
        worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(QUEUE),
            runnable -> {
                Thread entry = new Thread(runnable, "account-auth");
                entry.setDaemon(true);
                return entry;
            },
            new ThreadPoolExecutor.AbortPolicy()
        );
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread entry = new Thread(runnable, "account-recovery");
            entry.setDaemon(true);
            return entry;
        });
    }

    /**
     * Advances epoch first, so any result already posted to the UI thread fails deliver's epoch
     * check. It then stops each client and interrupts its task, and purge drops cancelled tasks
     * that are still queued so they stop using queue capacity.
     */
    public final void invalidate() {
        epoch += 1L;
        for (Work work : operations.values()) {
            AccountApiClient client = work.client;
            client.cancelled.set(true);
            HttpURLConnection connection = client.connection;
            if (connection != null) connection.disconnect();
            if (work.future != null) work.future.cancel(true);
        }
        operations.clear();
        worker.purge();
    }

    @JavascriptInterface
    public void request(String requestId, String operation, String payload) {
        // A malformed id is dropped without a reply, since there is no valid id to answer to.
        if (!MembershipPolicy.uuid(requestId)) return;
        if (operation == null || operation.length() > 24 || payload == null || payload.length() > 8192) {
            activity.runOnUiThread(() -> {
                if (live()) publish(requestId, "ACCOUNT_INVALID_PAYLOAD", null);
            });
            return;
        }
        // State is captured on the calling thread so that the UI-thread check below can refuse a
        // request that arrived before an invalidate or while the bridge was not accepting.
        long admittedEpoch = epoch;
        long admittedRecoveryEpoch = recoveryEpoch;
        boolean accepting = trusted && resumed && !closed;
        JSONObject input;
        try {
            input = AccountApiClient.input(operation, payload);
        } catch (Exception error) {
            activity.runOnUiThread(() -> {
                if (live()) publish(requestId, "ACCOUNT_INVALID_PAYLOAD", null);
            });
            return;
        }
        activity.runOnUiThread(() -> {
            // The id is recorded only after these checks pass, so a request refused here can be
            // sent again with the same id.
            if (!accepting || closed || !trusted || admittedEpoch != epoch
                || activity.isFinishing() || activity.isDestroyed()
                || !trustedShell.getAsBoolean() || seen.contains(requestId)) return;
            seen.add(requestId);
            // Evict the oldest request id so the replay guard stays bounded.
            if (seen.size() > SEEN) seen.remove(seen.iterator().next());
            // Example: with three other operations pending, a fourth is admitted and a fifth is
            // answered busy; a second request for an operation that is already pending is always
            // answered busy.
            if (operations.containsKey(operation) || operations.size() >= ACTIVE) {
                publish(requestId, "ACCOUNT_BUSY", null);
                return;
            }
            Work work = new Work(requestId, operation, epoch, admittedRecoveryEpoch,
                new AccountApiClient(activity));
            operations.put(operation, work);
            try {
                work.future = worker.submit(() -> run(work, input));
            } catch (RejectedExecutionException error) {
                operations.remove(operation);
                publish(requestId, "ACCOUNT_BUSY", null);
            }
        });
    }

    public final boolean live() {
        return !closed && trusted && resumed && !activity.isFinishing()
            && !activity.isDestroyed() && trustedShell.getAsBoolean();
    }

    /**
     * On the worker thread either result or error is set, with unexpected failures mapped to
     * ACCOUNT_REMOTE_REJECTED; completed is set last, and then the Work is handed to the UI
     * thread. A 24 s deadline cancels the client and is dropped once perform returns.
     */
    private void run(Work work, JSONObject input) {
        Future<?> deadline = timer.schedule(new DeferredTask(work.client, 3), 24, TimeUnit.SECONDS);
        try {
            work.result = work.client.perform(work.id, work.operation, input);
        } catch (Exception error) {
            work.error = error instanceof AccountApiClient.Failure failure
                ? failure.code : "ACCOUNT_REMOTE_REJECTED";
        } finally {
            deadline.cancel(false);
        }
        work.completed = true;
        activity.runOnUiThread(() -> deliver(work));
    }

    public final void deliver(Work work) {
        // A Work is published at most once, because it is removed from operations before
        // publishing. While the bridge is not live the Work stays in the map, so notifyResume can
        // deliver it later.
        if (!work.completed || !live() || work.epoch != epoch
            || operations.get(work.operation) != work) {
            return;
        }
        operations.remove(work.operation);
        publish(work.id, work.error, work.result);
        work.result = null;
        work.error = null;
    }

    /**
     * The message carries requestId, ok, result and an error object with a code, using JSON null
     * for absent parts; ok is true exactly when error is null, and any failure is swallowed.
     */
    public final void publish(String id, String error, JSONObject result) {
        if (!live()) return;
        try {
            JSONObject message = new JSONObject()
                .put("requestId", id)
                .put("ok", error == null)
                .put("result", result == null ? JSONObject.NULL : result)
                .put(
                    "error",
                    error == null ? JSONObject.NULL : new JSONObject().put("code", error)
                );
            evaluate.accept(
                "window.XiaoyaoAccount&&window.XiaoyaoAccount.onNativeResult(" +
                    message.toString() + ");"
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Iterates over a copy because deliver removes entries from operations.
     */
    public final void notifyResume() {
        if (!live()) return;
        evaluate.accept(
            "window.XiaoyaoAccount&&window.XiaoyaoAccount.onNativeResume&&window.XiaoyaoAccount.onNativeResume();"
        );
        for (Work work : new ArrayList<>(operations.values())) deliver(work);
    }

    /**
     * State for one request, shared by the UI thread and the worker: its id, operation and
     * admission epoch; the client that invalidate stops; and the outcome fields that run fills in.
     */
    public static final class Work {
        public final String id;
        public final String operation;
        public final long epoch;
        public final long recoveryEpoch;
        public final AccountApiClient client;
        public Future future;
        public JSONObject result;
        public String error;
        public volatile boolean completed;

        public Work(
            String id,
            String operation,
            long epoch,
            long recoveryEpoch,
            AccountApiClient client
        ) {
            this.id = id;
            this.operation = operation;
            this.epoch = epoch;
            this.recoveryEpoch = recoveryEpoch;
            this.client = client;
        }
    }
}
