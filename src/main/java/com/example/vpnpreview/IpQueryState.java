/*
 * Holds the state of one IP query at a time, keyed by an increasing requestId. The states are
 * idle, querying, unavailable, succeeded, failed and cancelled. begin starts a request; succeed
 * and fail settle only the current pending one; cancel ends it and runs the registered disconnect
 * hook. Methods lock the instance, the same lock IpQueryHttp takes to register that hook.
 */
package com.example.vpnpreview;

final class IpQueryState {
    public static final class Snapshot {
        public final String state;
        public final String ipv4;
        public final String observedAt;
        public final String error;
        public final long requestId;

        public Snapshot(String state, String ipv4, String observedAt, String error, long requestId) {
            this.requestId = requestId;
            this.state = state;
            this.ipv4 = ipv4;
            this.observedAt = observedAt;
            this.error = error;
        }
    }

    public long requestId;
    public String state = "idle";
    public String ipv4;
    public String observedAt;
    public String error;
    public Runnable disconnect;

    public final synchronized long begin(boolean vpnReady) {
        // A registered hook means a request is still connected, so callers must cancel it before
        // beginning again.
        if (disconnect != null) {
            throw new IllegalStateException("cancel_before_begin");
        }
        requestId++;
        state = vpnReady ? "querying" : "unavailable";
        ipv4 = null;
        observedAt = null;
        error = vpnReady ? null : "vpn_unavailable";
        return requestId;
    }

    public final synchronized void restoreIdleIfUnavailable() {
        if (!"unavailable".equals(state)) return;
        state = "idle";
        ipv4 = null;
        observedAt = null;
        error = null;
    }

    public final void cancel(long expectedId) {
        Runnable task;
        synchronized (this) {
            // An expectedId of 0 cancels whatever request is current, and any other id cancels
            // only a matching one.
            if (expectedId != 0 && requestId != expectedId) return;
            task = disconnect;
            disconnect = null;
            // Failed and unavailable results are kept as they are, and only querying or succeeded
            // become cancelled.
            if ("querying".equals(state) || "succeeded".equals(state)) {
                state = "cancelled";
                ipv4 = null;
                observedAt = null;
                error = null;
            }
        }
        // The hook runs outside the lock, so a slow disconnect does not block other state calls.
        if (task != null) task.run();
    }

    public final synchronized boolean pending(long expectedId) {
        return expectedId == requestId && "querying".equals(state);
    }

    public final synchronized boolean succeed(long expectedId, String value, String time) {
        if (!pending(expectedId)) return false;
        state = "succeeded";
        ipv4 = value;
        observedAt = time;
        error = null;
        return true;
    }

    public final synchronized void fail(String code, long expectedId) {
        if (!pending(expectedId)) return;
        state = "failed";
        ipv4 = null;
        observedAt = null;
        error = code;
    }

    public final synchronized String copyError(String copyRequestId) {
        // Accepts up to 19 digits with no leading zero, such as 42 but not 042.
        if (copyRequestId == null || !copyRequestId.matches("0|[1-9][0-9]{0,18}")) {
            return "invalid_request_id";
        }
        try {
            if (!Long.toString(Long.parseLong(copyRequestId)).equals(copyRequestId)) {
                return "invalid_request_id";
            }
        } catch (NumberFormatException overflow) {
            // A 19-digit value above Long.MAX_VALUE, such as 9999999999999999999, ends up here.
            return "invalid_request_id";
        }
        if (!Long.toString(requestId).equals(copyRequestId)) return "stale_request";
        // An empty string means the current request's IP is ready to copy.
        return "succeeded".equals(state) && ipv4 != null && observedAt != null
                ? "" : "ip_not_ready";
    }

    public final synchronized Snapshot snapshot() {
        return new Snapshot(state, ipv4, observedAt, error, requestId);
    }
}
