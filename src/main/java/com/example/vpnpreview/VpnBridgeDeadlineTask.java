/*
 * Runs bridge deadlines by kind: kinds 0 and 1 prepare the given generation, kind 2 reposts itself
 * to the UI thread as kind 4 and any unlisted kind as kind 3. Kind 3 ends a paid upgrade reconnect
 * wait as timed out; kind 4 ends the free probe wait and reruns managed sync. Both act only under
 * the bridge lock with a matching generation.
 */
package com.example.vpnpreview;

public final class VpnBridgeDeadlineTask implements Runnable {
    public final int kind; public final NativeVpnBridge bridge; public final long generation;
    public VpnBridgeDeadlineTask(NativeVpnBridge bridge, long generation, int kind) {
        this.kind = kind; this.bridge = bridge; this.generation = generation;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> bridge.prepare(generation);
            case 1 -> bridge.prepare(generation);
            case 2 -> bridge.activity.runOnUiThread(new VpnBridgeDeadlineTask(bridge, generation, 4));
            case 3 -> {
                NativeVpnBridge value = bridge; long scheduledGeneration = generation;
                synchronized (value) {
                    // A deadline acts only while its reconnect is still pending in the same
                    // generation.
                    if (!value.closed && value.pendingUpgradePaidReconnect
                            && value.generation == scheduledGeneration) {
                        // The deadline is cleared before completing with true, the timed-out path.
                        value.upgradeReconnectDeadline = null;
                        value.maybeCompleteUpgradePaidReconnect(true);
                    }
                }
            } case 4 -> { NativeVpnBridge value = bridge; long scheduledGeneration = generation;
                synchronized (value) {
                    if (value.closed || !value.pendingManagedConnect
                            || value.generation != scheduledGeneration) { return; }
                    // Marking the wait as timed out before onManagedSync lets that call proceed
                    // without the free probe result.
                    value.freeProbeWaitDeadline = null; value.freeProbeWaitTimedOut = true;
                    value.onManagedSync();
                } } default -> bridge.activity.runOnUiThread(new VpnBridgeDeadlineTask(bridge, generation, 3));
        }
    }
}
