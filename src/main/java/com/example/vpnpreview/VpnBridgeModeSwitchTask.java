/*
 * Kinds 0 and 2 are timeouts that finish the mode switch with "mode_switch_timeout"; kind 1 and
 * any other kind run the switch.
 */
package com.example.vpnpreview;

public final class VpnBridgeModeSwitchTask implements Runnable {
    public final int kind; public final NativeVpnBridge bridge; public final ModeSwitchOperation operation;
    public VpnBridgeModeSwitchTask(NativeVpnBridge bridge, ModeSwitchOperation operation, int kind) {
        this.kind = kind; this.bridge = bridge; this.operation = operation;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> {
                // The identity check means an outdated timer never finishes a newer switch; the
                // operation's own stopped flag is passed through.
                synchronized (bridge) { if (bridge.modeSwitch == operation) {
                    bridge.finishModeSwitch(operation, "mode_switch_timeout", operation.stopped); } } }
            case 1 -> bridge.executeModeSwitch(operation);
            case 2 -> {
                synchronized (bridge) { if (bridge.modeSwitch == operation) {
                    bridge.finishModeSwitch(operation, "mode_switch_timeout", operation.stopped); } } }
            default -> bridge.executeModeSwitch(operation);
        }
    }
}
