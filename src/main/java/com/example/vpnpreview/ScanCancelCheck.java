/*
 * Reports whether an installed-apps scan for one epoch should stop: the bridge is closed or
 * untrusted, its epoch has moved past expectedEpoch, or the current thread is interrupted. It
 * reads the bridge's volatile fields without taking its lock.
 */
package com.example.vpnpreview;

import java.util.function.BooleanSupplier;

public final class ScanCancelCheck implements BooleanSupplier {
    private final InstalledAppsBridge bridge;
    private final long expectedEpoch;

    public ScanCancelCheck(InstalledAppsBridge bridge, long expectedEpoch) {
        this.bridge = bridge;
        this.expectedEpoch = expectedEpoch;
    }

    @Override
    public boolean getAsBoolean() {
        return bridge.closed || !bridge.trusted || bridge.epoch != expectedEpoch
                || Thread.currentThread().isInterrupted();
    }
}
