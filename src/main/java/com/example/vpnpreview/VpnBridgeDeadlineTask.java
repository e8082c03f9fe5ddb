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
                synchronized (bridge) {
                    // A deadline acts only while its reconnect is still pending in the same
                    // generation.
                    if (!bridge.closed && bridge.pendingUpgradePaidReconnect
                            && bridge.generation == generation) {
                        // The deadline is cleared before completing with true, the timed-out path.
                        bridge.upgradeReconnectDeadline = null;
                        bridge.maybeCompleteUpgradePaidReconnect(true);
                    }
                }
            } case 4 -> {
                synchronized (bridge) {
                    if (bridge.closed || !bridge.pendingManagedConnect
                            || bridge.generation != generation) { return; }
                    // Marking the wait as timed out before onManagedSync lets that call proceed
                    // without the free probe result.
                    bridge.freeProbeWaitDeadline = null; bridge.freeProbeWaitTimedOut = true;
                    bridge.onManagedSync();
                } } default -> bridge.activity.runOnUiThread(new VpnBridgeDeadlineTask(bridge, generation, 3));
        }
    }
}
