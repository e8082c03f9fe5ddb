/*
 * Serves a scan of installed apps to a WebView as JSON strings. The scan runs once on a single
 * background thread, and its result is cached in response. getApps starts the first scan lazily,
 * and refreshApps raises epoch and starts a new one. The running task compares closed, trusted and
 * epoch with its captured generation, both while scanning and under lock before it publishes. A
 * result from a closed bridge, an untrusted shell or an older generation is therefore dropped.
 * Non-volatile fields are guarded by lock. trusted starts false, so every call returns an
 * untrusted_shell error until it is set.
 */
package com.example.vpnpreview;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class InstalledAppsBridge implements AutoCloseable {
    public final java.util.concurrent.ThreadPoolExecutor executor;
    public final InstalledAppsScanner scanner;
    public final Object lock = new Object();
    public volatile boolean closed;
    public volatile boolean trusted;
    public volatile long epoch;
    public boolean started;
    public boolean inFlight;
    public String response = "{\"state\":\"loading\",\"apps\":[]}";
    public Future<?> task;

    public InstalledAppsBridge(Context context) {
        // One thread and a queue of one, with AbortPolicy: a submit beyond that capacity, or after
        // shutdownNow, throws RejectedExecutionException. startScanLocked catches it. The thread
        // is a daemon.
        java.util.concurrent.ThreadPoolExecutor worker = new java.util.concurrent.ThreadPoolExecutor(
                1, 1,
                0L, java.util.concurrent.TimeUnit.MILLISECONDS,
                new java.util.concurrent.ArrayBlockingQueue<>(1),
                r -> {
                    Thread thread = new Thread(r, "apps-installed");
                    thread.setDaemon(true);
                    return thread;
                },
                new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
        Context appContext = context.getApplicationContext();
        // Only the application context reaches the scanner, and a null one fails construction.
        if (appContext == null) throw new IllegalArgumentException("application_context_required");
        executor = worker;
        scanner = new InstalledAppsScanner(appContext);
    }

    /**
     * Turns a true cancel check into InterruptedException, which the scan task handles as
     * cancellation.
     */
    public static void check(ScanCancelCheck cancelled) throws InterruptedException {
        if (cancelled.getAsBoolean()) {
            throw new InterruptedException();
        }
    }

    /**
     * The code is joined into the JSON text unescaped, so it must not contain quotes or
     * backslashes.
     */
    public static String error(String code) {
        return "{\"state\":\"error\",\"apps\":[],\"error\":\"" + code + "\"}";
    }

    @android.webkit.JavascriptInterface
    public String getApps() {
        synchronized (lock) {
            if (closed) return error("closed");
            if (!trusted) return error("untrusted_shell");
            // Only the first call starts a scan. Later calls return the cached response, which is
            // the loading placeholder until the task publishes.
            if (!started) startScanLocked();
            return response;
        }
    }

    @android.webkit.JavascriptInterface
    public String refreshApps() {
        synchronized (lock) {
            if (closed) return error("closed");
            if (!trusted) return error("untrusted_shell");
            // While a scan is running, a refresh returns the current response and does not start a
            // second scan.
            if (inFlight) return response;
            // Raising epoch makes any older task's cancel check return true and its publish step
            // skip.
            epoch++;
            started = false;
            response = "{\"state\":\"loading\",\"apps\":[]}";
            startScanLocked();
            return response;
        }
    }

    /**
     * Caller must hold lock. The captured generation ties this task to the current epoch. For
     * example, if epoch 3 is captured and a refresh makes it 4, the task stops or drops its
     * result.
     */
    public final void startScanLocked() {
        started = true;
        inFlight = true;
        long generation = epoch;
        try {
            task = executor.submit(() -> {
                try {
                    List<InstalledAppsScanner.App> apps = scanner.scan(
                            () -> closed || !trusted || epoch != generation
                                    || Thread.currentThread().isInterrupted());
                    JSONArray values = new JSONArray();
                    for (InstalledAppsScanner.App app : apps) {
                        JSONObject value = new JSONObject();
                        value.put("pkg", app.pkg);
                        value.put("label", app.label);
                        if (app.icon != null) value.put("icon", app.icon);
                        values.put(value);
                    }
                    JSONObject result = new JSONObject();
                    result.put("state", "ready");
                    result.put("apps", values);
                    synchronized (lock) {
                        // A stale task leaves inFlight alone, because the newer generation owns
                        // it.
                        if (closed || !trusted || epoch != generation) return;
                        inFlight = false;
                        response = result.toString();
                    }
                } catch (InterruptedException cancelled) {
                    // Restores the interrupt flag that the thrown exception cleared.
                    Thread.currentThread().interrupt();
                    synchronized (lock) {
                        // The error is published only while the bridge is open and this generation
                        // is still current.
                        if (!closed && epoch == generation) {
                            inFlight = false;
                            response = error("cancelled");
                        }
                    }
                } catch (SecurityException failure) {
                    synchronized (lock) {
                        if (!closed && epoch == generation) {
                            inFlight = false;
                            response = error("package_scan_denied");
                        }
                    }
                } catch (RuntimeException | JSONException failure) {
                    synchronized (lock) {
                        if (!closed && epoch == generation) {
                            inFlight = false;
                            response = error("package_scan_failed");
                        }
                    }
                }
            });
        } catch (RejectedExecutionException rejected) {
            // A rejected submission clears inFlight and publishes an error, so a later refreshApps
            // can try again.
            inFlight = false;
            response = error("executor_unavailable");
        }
    }

    @Override
    public final void close() {
        synchronized (lock) {
            // close is idempotent.
            if (closed) return;
            closed = true;
            trusted = false;
            // Raising epoch and cancelling with interrupt both make a running scan's check return
            // true.
            epoch++;
            if (task != null) task.cancel(true);
            response = error("closed");
        }
        // Runs outside the lock. It interrupts the worker and stops every later submission.
        executor.shutdownNow();
    }

    /**
     * Checked exception that carries a failure code string.
     */
    public static final class ScanFailure extends Exception {
        public final String code;

        public ScanFailure(String code) {
            this.code = code;
        }
    }
}
