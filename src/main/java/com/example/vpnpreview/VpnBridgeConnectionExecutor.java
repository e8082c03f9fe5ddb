/*
 * Runs connection work on the bridge's connection executor while keeping ConnectionWork.inFlight
 * equal to tasks submitted but not yet finished.
 */
package com.example.vpnpreview;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class VpnBridgeConnectionExecutor implements Executor {
    public final NativeVpnBridge bridge;
    public VpnBridgeConnectionExecutor(NativeVpnBridge bridge) { this.bridge = bridge; }
    @Override public void execute(Runnable command) {
        // Counts connection work from submission until it has run.
        synchronized (ConnectionWork.class) { ConnectionWork.inFlight.incrementAndGet(); }
        // The finally block decrements even when the command throws; a rejected submission undoes
        // its increment and rethrows.
        try { bridge.connectionExecutor.execute(() -> { try { command.run(); } finally { ConnectionWork.inFlight.decrementAndGet(); } }); }
        catch (RejectedExecutionException rejected) { ConnectionWork.inFlight.decrementAndGet(); throw rejected; }
    }
}
