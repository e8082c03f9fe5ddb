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
    public VpnStopReconnectTask(NativeVpnBridge bridge, String reason, long generation, boolean refreshIdle) {
        this.bridge = bridge; this.reason = reason; this.generation = generation; this.refreshIdle = refreshIdle;
    }
    @Override public void run() {
        boolean stopped = false;
        // The stop runs before taking the bridge lock, and any failure only leaves stopped false,
        // so the outcome is decided below under the lock.
        try { bridge.core.stop(reason); stopped = true; } catch (Exception | LinkageError ignored) {}
        synchronized (bridge) {
            // A closed bridge or a newer generation means another session owns the state, so
            // nothing is published or reconnected.
            if (bridge.closed || bridge.generation != generation) { return; }
            try {
                bridge.retainReconnectForStop(reason);
                // Reconcile the pending flags with current entitlement: an entitled member needs
                // no expiry-free reconnect, and a non-member loses a pending paid upgrade.
                if (bridge.pendingExpiryFreeReconnect && NativeVpnBridge.memberEntitled()) { bridge.pendingExpiryFreeReconnect = false; }
                if (bridge.pendingUpgradePaidReconnect && !NativeVpnBridge.memberEntitled()) { bridge.cancelUpgradePaidReconnect(); }
                // The connection stays requested exactly when some reconnect is still pending
                // after that reconciliation.
                bridge.connectionRequested = bridge.pendingManagedSwitchConnect || bridge.pendingExpiryFreeReconnect
                        || bridge.pendingUpgradePaidReconnect;
                if (stopped && !SsVpnService.isRunning()) {
                    boolean available = ((SingBoxVpnCore) bridge.core).available;
                    // A missing core reports "not_configured" with "core_missing" instead of a
                    // plain disconnect.
                    bridge.state = available ? "disconnected" : "not_configured";
                    bridge.error = available ? "" : "core_missing";
                    bridge.publish();
                    // Precedence: a managed switch or expiry reconnect first, then a paid upgrade,
                    // then an idle refresh only if none is pending.
                    if (bridge.pendingManagedSwitchConnect || bridge.pendingExpiryFreeReconnect) {
                        bridge.pendingManagedSwitchConnect = false; bridge.pendingExpiryFreeReconnect = false; bridge.connectManaged();
                    } else if (bridge.pendingUpgradePaidReconnect) {
                        bridge.maybeCompleteUpgradePaidReconnect(false);
                    } else if (refreshIdle) {
                        bridge.refreshIdleAutoPreselection();
                    }
                    return;
                }
                // Reached when the stop threw or the service is still running.
                bridge.pendingManagedSwitchConnect = false; bridge.pendingExpiryFreeReconnect = false;
                bridge.cancelUpgradePaidReconnect(); bridge.fail("stop_failed");
            } catch (Exception | LinkageError failure) {
                // The same staleness guard as above applies before an exception from the steps
                // above is reported as "stop_failed".
                if (!bridge.closed && bridge.generation == generation) {
                    bridge.pendingManagedSwitchConnect = false; bridge.pendingExpiryFreeReconnect = false;
                    bridge.cancelUpgradePaidReconnect(); bridge.fail("stop_failed");
                }
            }
        }
    }
}
