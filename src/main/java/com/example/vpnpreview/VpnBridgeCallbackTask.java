/*
 * Routes callbacks into the bridge by kind; kinds 4 and 7 repost to the UI thread as kinds 6 and
 * 8, which fall to the default membership-change handler, and kind 5 does nothing.
 */
package com.example.vpnpreview;

public final class VpnBridgeCallbackTask implements Runnable {
    public final int kind; public final NativeVpnBridge bridge;
    public VpnBridgeCallbackTask(NativeVpnBridge bridge, int kind) { this.kind = kind; this.bridge = bridge; }
    @Override public void run() {
        switch (kind) { case 0 -> {
            // Stop errors during a mode-switch cancel are swallowed.
            try { bridge.core.stop("mode_switch_cancel"); } catch (Exception | LinkageError ignored) {}
        } case 1 -> {
            bridge.managedSync.cancelPaidProbe();
            // The paid probe is cancelled without the lock; publishing then happens under it only
            // if the bridge is open.
            synchronized (bridge) { if (!bridge.closed) { bridge.publish(); } }
        } case 2 -> bridge.onCoreState(); case 3 -> bridge.onManagedSync(); case 4 -> {
            bridge.activity.runOnUiThread(new VpnBridgeCallbackTask(bridge, 6));
        } case 5 -> {} case 7 -> {
            bridge.activity.runOnUiThread(new VpnBridgeCallbackTask(bridge, 8));
        } default -> { synchronized (bridge) { bridge.onMembershipStateChanged(); } } }
    }
}
