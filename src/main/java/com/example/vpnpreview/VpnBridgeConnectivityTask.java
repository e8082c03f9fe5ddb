/*
 * Completes a connectivity query with its elapsed time, but only while queryId is still pending in
 * the query's gate.
 */
package com.example.vpnpreview;

import java.time.Instant;

public final class VpnBridgeConnectivityTask implements Runnable {
    public final NativeVpnBridge bridge; public final long queryId, startNanos, endNanos;
    public VpnBridgeConnectivityTask(NativeVpnBridge bridge, long queryId, long startNanos, long endNanos) {
        this.bridge = bridge; this.queryId = queryId; this.startNanos = startNanos; this.endNanos = endNanos;
    }
    @Override public void run() {
        ConnectivityQueryState query = bridge.connectivityQuery;
        String completedAt = Instant.now().toString();
        synchronized (query.gate) {
            if (!query.gate.pending(queryId)) {
                return;
            }
            long elapsed = endNanos - startNanos;
            // A negative interval fails the query and clears elapsedMs.
            if (elapsed < 0 || completedAt == null) {
                query.gate.fail("query_failed", queryId); query.elapsedMs = null; return;
            }
            if (!query.gate.succeed(queryId, null, completedAt)) { return; }
            // Truncating nanoseconds to milliseconds, for example 250_900_000 ns becomes 250 ms;
            // it is set only if succeed accepted this query.
            query.elapsedMs = elapsed / 1_000_000L;
        }
    }
}
