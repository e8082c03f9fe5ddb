/*
 * One runnable type whose kind picks its job. Kind 0 runs on the boot service's worker: it
 * increments ConnectionWork.inFlight, runs a kind 1 copy of itself and always decrements the
 * counter afterwards. Kind 1 performs the boot attempt: if the attempt is active, no VPN is
 * running and a network arrives, it records the attempt in the thread-local and calls connect.
 * Whatever the outcome, it then releases preparing and stops the service. owner and extra are cast
 * according to kind.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

// Shared task: kind 0 tracks boot connection work, kind 1 runs it,
// any other kind delivers a PDF error to its activity.
public final class BootConnectService$ConnectTask implements Runnable {
    public final int kind;
    public final ContextWrapper owner;
    public final long value;
    public final Object extra;

    public BootConnectService$ConnectTask(ContextWrapper owner, long value, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BootConnectService service = (BootConnectService) owner;
                Context context = (Context) extra;
                BootConnectService$ConnectTask task =
                        new BootConnectService$ConnectTask(service, value, context, 1);
                AtomicInteger inFlight;
                // The counter is read and incremented under the ConnectionWork class lock, and the
                // same instance is decremented later even if the field is replaced meanwhile.
                synchronized (ConnectionWork.class) {
                    inFlight = ConnectionWork.inFlight;
                    inFlight.incrementAndGet();
                }
                try {
                    task.run();
                } finally {
                    inFlight.decrementAndGet();
                }
                return;
            }
            case 1: {
                BootConnectService service = (BootConnectService) owner;
                Context context = (Context) extra;
                AtomicReference<BootConnectService> preparing = BootConnectService.preparing;
                ThreadLocal<Long> startingAttempt = BootConnectService.startingAttempt;
                // connected is handed to the attempt check and becomes true only after connect
                // returns normally.
                AtomicBoolean connected = new AtomicBoolean();
                BooleanSupplier attemptActive = new VpnBridgeReadyCheck(connected, value, context, 2);
                try {
                    if (attemptActive.getAsBoolean() && !SsVpnService.isRunning()
                            && BootConnectService.awaitNetwork(context, attemptActive)) {
                        // The attempt number is visible to code running on this worker thread
                        // during connect, and is removed in the finally block.
                        startingAttempt.set(value);
                        BootConnectService.connect(context, attemptActive);
                        connected.set(true);
                    }
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored so the thread stays marked as interrupted.
                    Thread.currentThread().interrupt();
                } catch (Exception | LinkageError error) {
                    // Paid failures, storage errors and linkage errors are logged without detail,
                    // and the service still stops.
                    Log.w("BootConnect", "Boot connection was unavailable");
                } finally {
                    startingAttempt.remove();
                    while (!preparing.compareAndSet(service, null) && preparing.get() == service) {}
                    service.stopSelf();
                }
                return;
            }
            default: {
                DownloadedPdfActivity activity = (DownloadedPdfActivity) owner;
                // The error is shown only if value still identifies the activity's current
                // request.
                if (activity.current(value)) {
                    activity.showError((String) extra);
                }
                return;
            }
        }
    }
}
