/*
 * Runnable whose kind picks one of two paths: 0 refreshes NativeVpnBridge's paid-line state
 * under the bridge's monitor, and any other id reposts itself with id 0 onto the MainActivity UI
 * thread. Case 0 clears a PAID_POOL_EMPTY error once the paid directory has lines and country
 * codes. It starts a paid probe when a refresh or an upgrade reconnect is waiting. It then
 * publishes the state unless the upgrade reconnect completes first.
 */
package com.example.vpnpreview;

public final class NativeVpnBridge$PaidLinesRefresh
implements Runnable {
    public final int kind;
    public final NativeVpnBridge nativeVpnBridge;
    public final MainActivity mainActivity;

    public NativeVpnBridge$PaidLinesRefresh(NativeVpnBridge nativeVpnBridge, MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.nativeVpnBridge = nativeVpnBridge;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Holding the bridge lock keeps state, error and both flags consistent with other
                // code that locks the same bridge, and a closed bridge is left untouched.
                synchronized (nativeVpnBridge) {
                    if (nativeVpnBridge.closed) {
                        return;
                    }
                    if (NativeVpnBridge.memberEntitled()) {
                        if (!PaidLineDirectory.isPoolEmpty(mainActivity) && !PaidLineDirectory.countryCodes(mainActivity).isEmpty() && "error".equals(nativeVpnBridge.state) && "PAID_POOL_EMPTY".equals(nativeVpnBridge.error)) {
                            nativeVpnBridge.state = "idle";
                            nativeVpnBridge.error = "";
                        }
                        // The refresh flag is cleared before probing so a later run does not probe
                        // again for the same request, but pendingUpgradePaidReconnect is not
                        // cleared here.
                        if ((nativeVpnBridge.paidRefreshRequested || nativeVpnBridge.pendingUpgradePaidReconnect) && PaidLineDirectory.hasList(mainActivity)) {
                            nativeVpnBridge.paidRefreshRequested = false;
                            nativeVpnBridge.managedSync.probePaid(nativeVpnBridge.preselectionNetwork.snapshot, false);
                        }
                        // When maybeCompleteUpgradePaidReconnect reports completion, the run
                        // returns without calling publish.
                        if (nativeVpnBridge.pendingUpgradePaidReconnect && nativeVpnBridge.maybeCompleteUpgradePaidReconnect(false)) {
                            return;
                        }
                    }
                    nativeVpnBridge.publish();
                }
                return;
            }
            default: {
                // Runs the same refresh again on the UI thread.
                mainActivity.runOnUiThread(new NativeVpnBridge$PaidLinesRefresh(nativeVpnBridge, mainActivity, 0));
                return;
            }
        }
    }
}
