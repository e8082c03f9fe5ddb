/*
 * Pairs an IpQueryState gate with a measured elapsed time, guarding both with the gate's monitor
 * so that snapshot reads them together. A caller gets an id from begin and then reports complete
 * or fail with that id. Each of these checks gate.pending first, so reports for a request that is
 * no longer pending are ignored.
 */
package com.example.vpnpreview;

/** Device-VPN connectivity state layered on an IP query gate. */
final class ConnectivityQueryState {
    static final class Snapshot {
        final long requestId;
        final String state;
        final String observedAt;
        final String error;
        final Long elapsedMs;
        final Boolean passed;

        /**
         * Elapsed time is dropped unless the state is succeeded; passed is TRUE for succeeded,
         * FALSE for failed and null for every other state.
         */
        Snapshot(IpQueryState.Snapshot base, Long elapsedMs) {
            requestId = base.requestId;
            state = base.state;
            observedAt = base.observedAt;
            error = base.error;
            this.elapsedMs = "succeeded".equals(state) ? elapsedMs : null;
            passed = "succeeded".equals(state) ? Boolean.TRUE
                    : "failed".equals(state) ? Boolean.FALSE : null;
        }
    }

    final IpQueryState gate = new IpQueryState();
    Long elapsedMs;

    IpQueryState transport() { return gate; }

    /**
     * Clears the previous request's duration so it is never paired with the new id.
     */
    long begin(boolean accessibleRefresh) {
        synchronized (gate) {
            elapsedMs = null;
            return gate.begin(accessibleRefresh);
        }
    }

    /**
     * Returns true only when the gate accepts the success; start 1_000_000 and end 251_500_000
     * give 250_500_000 ns, which truncates to 250 ms.
     */
    boolean complete(long requestId, long startNanos, long endNanos,
                     String observedAt) {
        synchronized (gate) {
            if (!gate.pending(requestId)) return false;
            long nanos = endNanos - startNanos;
            // A negative span or a missing observedAt turns the request into a query_failed
            // failure.
            if (nanos < 0L || observedAt == null) {
                gate.fail("query_failed", requestId);
                elapsedMs = null;
                return false;
            }
            if (!gate.succeed(requestId, null, observedAt)) return false;
            elapsedMs = nanos / 1_000_000L;
            return true;
        }
    }

    void fail(long requestId, String code) {
        synchronized (gate) {
            if (gate.pending(requestId)) {
                gate.fail(code, requestId);
                elapsedMs = null;
            }
        }
    }

    void cancel() {
        // Zero makes the overload below clear elapsedMs whatever the current request id is.
        cancel(0L);
    }

    void cancel(long requestId) {
        // The gate cancel runs before this class takes the monitor; elapsedMs is then cleared only
        // for id 0 or when the gate's current request id matches.
        gate.cancel(requestId);
        synchronized (gate) {
            if (requestId == 0L || gate.snapshot().requestId == requestId) {
                elapsedMs = null;
            }
        }
    }

    void restoreIdleIfUnavailable() {
        synchronized (gate) { gate.restoreIdleIfUnavailable(); }
    }

    Snapshot snapshot() {
        synchronized (gate) { return new Snapshot(gate.snapshot(), elapsedMs); }
    }
}
