/*
 * Runs one deferred action chosen by kind on target. The actions are disconnecting a connection,
 * running one warmup pass for a CertificateWarmupController, running counted connection work,
 * cancelling an API client, delivering queued updates, moving a transport to its body phase,
 * releasing a semaphore, closing a document, or stopping the VPN service. Each cast is unchecked,
 * so the target must match its kind or run throws ClassCastException. Any kind outside 0 to 9
 * falls to the service stop.
 */
package com.example.vpnpreview;

import android.app.Service;

import io.nekohasekai.libbox.Libbox;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public final class DeferredTask implements Runnable {
    private final int kind;
    private final Object target;

    public DeferredTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> ((HttpsURLConnection) target).disconnect();
            case 1 -> {
                CertificateWarmupController controller = (CertificateWarmupController) target;
                long generation;
                long epoch;
                boolean invalidate;
                synchronized (controller) {
                    // This return comes before the try, so on this path running is cleared but
                    // schedule is not called.
                    if (!controller.eligible || !controller.requested) {
                        controller.running = false;
                        return;
                    }
                    // Consuming the request here means one that arrives during the pass stays set
                    // when schedule runs in the finally block.
                    controller.requested = false;
                    generation = controller.generation;
                    // Controller fields are copied under lock, and the Libbox calls below run
                    // outside it.
                    invalidate = !controller.loaded || !controller.tokenValid;
                    // 0 is used only when nothing is loaded, and in that case invalidate is true,
                    // so the value is replaced before use.
                    epoch = controller.loaded ? controller.token : 0L;
                }
                try {
                    try {
                        if (invalidate) {
                            epoch = Libbox.invalidateSystemCertificateSnapshot();
                            synchronized (controller) {
                                controller.loaded = true;
                                controller.token = epoch;
                                controller.tokenValid = true;
                                // A stale run only refreshes the snapshot token and skips warming.
                                if (generation != controller.generation || !controller.eligible) {
                                    controller.tokenValid = false;
                                    controller.token = Libbox.invalidateSystemCertificateSnapshot();
                                    controller.tokenValid = true;
                                    return;
                                }
                            }
                        }
                        synchronized (controller) {
                            // A newer generation or lost eligibility skips the warm, and the
                            // finally block still runs.
                            if (generation != controller.generation || !controller.eligible)
                                return;
                            controller.runGeneration = generation;
                            controller.runEpoch = epoch;
                            // Times are milliseconds from nanoTime, a monotonic clock rather than
                            // wall time. finished = -1 marks a pass in progress.
                            controller.started = System.nanoTime() / 1_000_000L;
                            controller.finished = -1L;
                            controller.outcome = "started";
                        }
                        Libbox.warmSystemCertificateSnapshot(epoch);
                        synchronized (controller) {
                            controller.finished = System.nanoTime() / 1_000_000L;
                            // The pass counts as succeeded only if no newer generation began and
                            // the controller is still eligible.
                            controller.succeeded =
                                    generation == controller.generation && controller.eligible;
                            controller.outcome = controller.succeeded ? "returned" : "stale_returned";
                        }
                    } catch (Exception | LinkageError ignored) {
                        synchronized (controller) {
                            controller.finished = System.nanoTime() / 1_000_000L;
                            controller.succeeded = false;
                            controller.outcome = generation == controller.generation
                                    ? "failed" : "stale_failed";
                        }
                    }
                } finally {
                    // Every path that enters the try clears running and calls schedule under the
                    // same lock.
                    synchronized (controller) {
                        controller.running = false;
                        controller.schedule();
                    }
                }
            }
            case 2 -> {
                Runnable runnable = (Runnable) target;
                // The counter is decremented whether the runnable returns or throws.
                try {
                    runnable.run();
                } finally {
                    ConnectionWork.inFlight.decrementAndGet();
                }
            }
            case 3 -> {
                AccountApiClient client = (AccountApiClient) target;
                // The cancelled flag is set before the disconnect. The field is read once into a
                // local, so a concurrent change to null cannot cause a NullPointerException.
                client.cancelled.set(true);
                HttpURLConnection connection = client.connection;
                if (connection != null) connection.disconnect();
            }
            case 4 -> {
                MembershipApiClient client = (MembershipApiClient) target;
                client.cancelled.set(true);
                HttpURLConnection connection = client.connection;
                if (connection != null) connection.disconnect();
            }
            case 5 -> {
                PointsApiClient client = (PointsApiClient) target;
                client.cancelled = true;
                HttpURLConnection connection = client.connection;
                if (connection != null) connection.disconnect();
            }
            case 6 -> ((NativeUpdateBridge) target).deliverQueued();
            case 7 -> {
                VerificationTransport.Resources resources =
                        (VerificationTransport.Resources) target;
                // The phase moves to body only when the resources are not already cancelled.
                if (!resources.cancelled()) resources.phase = "body";
            }
            case 8 -> ((java.util.concurrent.Semaphore) target).release();
            case 9 -> ((DownloadedPdfActivity) target).closeDocument();
            // Any unmatched kind treats target as the VPN service: it removes the notification and
            // stops the service.
            default -> {
                SsVpnService service = (SsVpnService) target;
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
            }
        }
    }
}
