/*
 * Stops the core off the bridge lock, then, under the bridge's monitor, decides what follows the
 * stop. If the stop worked and the service is down, it publishes an idle state and continues any
 * pending reconnect or an idle refresh; otherwise it clears every pending reconnect and fails with
 * "stop_failed". A task whose bridge has closed or whose generation is outdated still attempts the
 * stop but changes no state.
 */
package com.example.vpnpreview;

public final class VpnStopReconnectTask implements Runnable {
    public final NativeVpnBridge bridge; public final String reason; public final long generation; public final boolean refreshIdle;
    public VpnStopReconnectTask(NativeVpnBridge value, String reason, long generation, boolean refresh) {
        bridge = value; this.reason = reason; this.generation = generation; refreshIdle = refresh;
    }
    @Override public void run() {
        NativeVpnBridge value = bridge; String stopReason = reason; long scheduledGeneration = generation; boolean shouldRefreshIdle = refreshIdle;
        boolean stopped = false;
        // The stop runs before taking the bridge lock, and any failure only leaves stopped false,
        // so the outcome is decided below under the lock.
        try { ((SingBoxVpnCore) value.core).stop(stopReason); stopped = true; } catch (Exception | LinkageError ignored) {}
        synchronized (value) {
            // A closed bridge or a newer generation means another session owns the state, so
            // nothing is published or reconnected.
            if (value.closed || value.generation != scheduledGeneration) { return; }
            try {
                value.retainReconnectForStop(stopReason);
                // Reconcile the pending flags with current entitlement: an entitled member needs
                // no expiry-free reconnect, and a non-member loses a pending paid upgrade.
                if (value.pendingExpiryFreeReconnect && NativeVpnBridge.memberEntitled()) { value.pendingExpiryFreeReconnect = false; }
                if (value.pendingUpgradePaidReconnect && !NativeVpnBridge.memberEntitled()) { value.cancelUpgradePaidReconnect(); }
                // The connection stays requested exactly when some reconnect is still pending
                // after that reconciliation.
                value.connectionRequested = value.pendingManagedSwitchConnect || value.pendingExpiryFreeReconnect
                        || value.pendingUpgradePaidReconnect;
                if (stopped && !SsVpnService.isRunning()) {
                    boolean available = ((SingBoxVpnCore) value.core).available;
                    // A missing core reports "not_configured" with "core_missing" instead of a
                    // plain disconnect.
                    value.state = available ? "disconnected" : "not_configured";
                    value.error = available ? "" : "core_missing";
                    value.publish();
                    // Precedence: a managed switch or expiry reconnect first, then a paid upgrade,
                    // then an idle refresh only if none is pending.
                    if (value.pendingManagedSwitchConnect || value.pendingExpiryFreeReconnect) {
                        value.pendingManagedSwitchConnect = false; value.pendingExpiryFreeReconnect = false; value.connectManaged();
                    } else if (value.pendingUpgradePaidReconnect) {
                        value.maybeCompleteUpgradePaidReconnect(false);
                    } else if (shouldRefreshIdle) {
                        value.refreshIdleAutoPreselection();
                    }
                    return;
                }
                // Reached when the stop threw or the service is still running.
                value.pendingManagedSwitchConnect = false; value.pendingExpiryFreeReconnect = false;
                value.cancelUpgradePaidReconnect(); value.fail("stop_failed");
            } catch (Exception | LinkageError failure) {
                // The same staleness guard as above applies before an exception from the steps
                // above is reported as "stop_failed".
                if (!value.closed && value.generation == scheduledGeneration) {
                    value.pendingManagedSwitchConnect = false; value.pendingExpiryFreeReconnect = false;
                    value.cancelUpgradePaidReconnect(); value.fail("stop_failed");
                }
            }
        }
    }
}
