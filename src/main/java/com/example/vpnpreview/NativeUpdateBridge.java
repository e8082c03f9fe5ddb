/*
 * Exposes app-update operations to JavaScript in a WebView and reports results back as JSON
 * events. Every call from the page is checked first: request ids by safeId, and manifest and APK
 * addresses by two URL filters that allow only fixed https hosts, plus loopback in debuggable
 * builds. Work then moves to a background thread, the UI thread or the AppUpdateInstaller. Results
 * come back through emit or event, which post to the UI thread, and dispatch passes them to the
 * evaluate callback as a script call. Once closed is set, nothing more is sent.
 */
package com.example.vpnpreview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeUpdateBridge {
    public final Consumer<String> evaluate;
    public final BooleanSupplier trustedShell;
    /**
     * Events held for later delivery. deliverQueued flushes them once the shell check passes.
     */
    public final java.util.ArrayList queued = new java.util.ArrayList();
    public final MainActivity activity;
    public final AppUpdateInstaller installer;
    public volatile boolean closed;
    /**
     * Set to the id of the latest startUpdate or retryInstall call. It starts as "retry" before
     * any call arrives.
     */
    public volatile String updateRequestId;
    public volatile String debugUrl;
    /**
     * Static, so it is shared by every bridge instance. startUpdate adds each download's callback,
     * and FailureCallback.failed removes it.
     */
    public static final java.util.concurrent.ConcurrentHashMap.KeySetView downloads = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public NativeUpdateBridge(MainActivity activity, BooleanSupplier trustedShell, Consumer<String> evaluate) {
        this.debugUrl = "";
        this.updateRequestId = "retry";
        this.activity = activity;
        this.trustedShell = trustedShell;
        this.evaluate = evaluate;
        this.installer = new AppUpdateInstaller(activity);
        // Only debuggable builds look for a debug manifest address. An acceptable intent extra
        // wins and is saved to the "xyg-debug" preferences; otherwise a previously saved value is
        // reused if it still passes the loopback-allowing filter.
        if (this.debuggable()) {
            String intentUrl = activity.getIntent() != null ? activity.getIntent().getStringExtra("xyg_debug_update_url") : null;
            if (intentUrl != null && NativeUpdateBridge.acceptedManifest(intentUrl, true)) {
                this.debugUrl = intentUrl;
                try {
                    activity.getSharedPreferences("xyg-debug", Context.MODE_PRIVATE)
                            .edit().putString("update_url", intentUrl).apply();
                } catch (Exception exception) {}
            } else {
                String cached = "";
                try {
                    cached = activity.getSharedPreferences("xyg-debug", Context.MODE_PRIVATE)
                            .getString("update_url", "");
                } catch (Exception exception) {}
                if (NativeUpdateBridge.acceptedManifest(cached, true)) {
                    this.debugUrl = cached;
                }
            }
            // Logs only whether a debug address is set, never the address itself.
            android.util.Log.i("XygUpdate", "bridge debugUrl=" + (this.debugUrl.isEmpty() ? "empty" : "loopback"));
        }
    }

    public final boolean debuggable() {
        return (this.activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // Only the official manifest is trusted, plus loopback sources when loopback is allowed.
    public static boolean acceptedManifest(String value, boolean loopback) {
        try {
            java.net.URI uri = java.net.URI.create(value);
            if (uri.getUserInfo() != null) return false;
            String host = uri.getHost();
            if (loopback && (("127.0.0.1".equals(host) || "localhost".equals(host))
                    && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                    && uri.getPath() != null && uri.getPath().endsWith("/version.json"))) return true;
            return "https".equals(uri.getScheme())
                    && "updates.example".equals(host)
                    && "/app/version.json".equals(uri.getPath());
        } catch (Exception exception) { return false; }
    }

    // APK downloads must come from the known mirrors over https, or loopback when allowed.
    public static boolean acceptedDownload(String value, boolean loopback) {
        try {
            java.net.URI uri = java.net.URI.create(value);
            if (uri.getUserInfo() != null) return false;
            String host = uri.getHost();
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (loopback && (("127.0.0.1".equals(host) || "localhost".equals(host))
                    && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                    && path.toLowerCase(Locale.US).endsWith(".apk"))) return true;
            // The ".apk" check ignores case, so "/App.APK" on downloads.example passes, but an
            // http address to the same host does not.
            return "https".equals(uri.getScheme()) && path.toLowerCase(Locale.US).endsWith(".apk") && ("downloads.example".equals(host) || "mirror.example".equals(host));
        } catch (Exception exception) { return false; }
    }

    public final void emit(String requestId, boolean ok, String body, String url, String errorKind) {
        JSONObject event = new JSONObject();
        try { event.put("type", "manifest").put("requestId", requestId).put("ok", ok)
                .put("body", body).put("url", url).put("error", errorKind); } catch (Exception exception) {}
        // Builds a "manifest" event. Field errors are swallowed, and the event is posted to the UI
        // thread only while the bridge is open.
        if (!this.closed) this.activity.runOnUiThread(new GoDnsTimingsTask(this, event));
    }

    public final void deliverQueued() {
        if (this.closed || this.activity.isFinishing() || this.activity.isDestroyed()
                || !this.trustedShell.getAsBoolean() || this.queued.isEmpty()) return;
        // Copies the list and clears it before dispatching. Nothing is delivered while the
        // activity is finishing or destroyed, or while trustedShell reports false.
        java.util.ArrayList pending = new java.util.ArrayList(this.queued);
        this.queued.clear();
        for (Object event : pending) this.dispatch((JSONObject) event);
    }

    public final void dispatch(JSONObject event) {
        if (this.closed || !this.trustedShell.getAsBoolean()) return;
        // The script checks that window.XiaoyaoUpdate exists before calling it, and the JSON text
        // is embedded directly as an object literal.
        this.evaluate.accept("window.XiaoyaoUpdate&&window.XiaoyaoUpdate.onNativeEvent(" + event.toString() + ")");
    }

    public final void event(String requestId, String type, String text) {
        JSONObject event = new JSONObject();
        // "type" is put in its own try, so it stays set even if a later put throws.
        try { event.put("type", type); } catch (Exception exception) {}
        try {
            event.put("requestId", requestId).put("message", text);
            if ("failed".equals(type)) {
                boolean cacheReady;
                // For failures, cacheReady reports whether AppUpdateInstaller.verifiedSha is
                // non-null, read under TRANSFER_LOCK.
                synchronized (AppUpdateInstaller.TRANSFER_LOCK) {
                    cacheReady = AppUpdateInstaller.verifiedSha != null;
                }
                event.put("cacheReady", cacheReady);
            }
        } catch (Exception exception) {}
        if (!this.closed) this.activity.runOnUiThread(new GoDnsTimingsTask(this, event));
    }

    @android.webkit.JavascriptInterface
    public void fetchManifest(String requestId, String requestJson) {
        if (!safeId(requestId) || this.closed) return;
        boolean debug = this.debuggable();
        String accepted;
        try { accepted = new JSONObject(requestJson == null ? "{}" : requestJson)
                .optString("url", ""); } catch (Exception exception) { accepted = ""; }
        if (debug && acceptedManifest(this.debugUrl, true)) accepted = this.debugUrl;
        else if (!debug || !acceptedManifest(accepted, true))
                accepted = "https://updates.example/app/version.json";
        android.util.Log.i("XygUpdate", "fetchManifest debug=" + debug
                + " official=" + "https://updates.example/app/version.json".equals(accepted)
                + " loopback=" + (accepted != null && accepted.contains("127.0.0.1")));
        // The loopback flag here is the build's debug state, so a release build only passes the
        // official manifest.
        if (!acceptedManifest(accepted, debug)) {
            android.util.Log.i("XygUpdate", "fetchManifest untrusted");
            this.emit(requestId, false, "", accepted, "untrusted_source");
            return;
        }
        final String source = accepted;
        new Thread(() -> this.loadManifest(requestId, source), "update-manifest").start();
    }

    /**
     * Runs on the update-manifest thread: GETs the accepted address without redirects or caches
     * and emits its body, which must be strict UTF-8 of at most 64 KiB, or a failure kind.
     */
    public final void loadManifest(String requestId, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.emit(requestId, false, "", url, "http_status");
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) > 0; ) {
                    if (body.size() + count > 65536) {
                        this.emit(requestId, false, "", url, "manifest_too_large");
                        return;
                    }
                    body.write(buffer, 0, count);
                }
            }
            // The decoder reports malformed input instead of replacing it.
            String text = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(body.toByteArray())).toString();
            this.emit(requestId, true, text, url, "");
        } catch (Exception exception) {
            this.emit(requestId, false, "", url, "fetch_failed");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @android.webkit.JavascriptInterface
    public void startUpdate(String requestId, String data) {
        if (!safeId(requestId) || this.closed) return;
        JSONObject value;
        try { value = new JSONObject(data == null ? "{}" : data); } catch (Exception exception) {
            this.event(requestId, "failed", "安装信息无效"); return;
        }
        boolean loopback = this.debuggable();
        String primary = value.optString("url", "");
        String backup = value.optString("backupUrl", "");
        String sha256 = value.optString("sha256", "");
        long size = value.optLong("size", 0);
        if (!acceptedDownload(primary, loopback) || !acceptedDownload(backup, loopback)
                || !sha256.matches("[a-f0-9]{64}") || size < 1024) {
            this.event(requestId, "failed", "安装信息不对，没有开始下载"); return;
        }
        this.updateRequestId = requestId;
        final FailureCallback callback = new FailureCallback(this, requestId);
        // The callback is registered before the download is handed to the UI thread.
        downloads.add(callback);
        this.activity.runOnUiThread(() -> this.installer.start(primary, backup, sha256, size, callback));
    }

    @android.webkit.JavascriptInterface
    public void retryInstall(String requestId, String unused) {
        if (!safeId(requestId) || this.closed) return;
        this.updateRequestId = requestId;
        this.installer.retryInstall(new FailureCallback(this, requestId), false);
    }

    @android.webkit.JavascriptInterface
    public void cancelDownload(String requestId, String unused) {
        // Cancels even when requestId is invalid. A success event is sent only for a valid id.
        this.installer.cancel(true);
        if (safeId(requestId)) this.emit(requestId, true, "", "", "");
    }

    @android.webkit.JavascriptInterface
    public String debugSourceUrl() {
        // Release builds always return an empty string.
        return this.debuggable() ? this.debugUrl : "";
    }

    public static boolean safeId(String value) {
        // Ids must be 4 to 40 letters, digits, '_' or '-'. "abc" fails on length, and "req_01"
        // passes.
        return value != null && value.length() >= 4 && value.length() <= 40 && value.matches("[A-Za-z0-9_-]+");
    }
}
