/*
 * Sets up, once per process, a certificate warmup controller with a single-thread callback
 * executor and a receiver for system trust store change broadcasts, then exposes its state as
 * snapshots. unavailable records why setup failed so snapshot can still report a reason while no
 * controller exists.
 */
package com.example.vpnpreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class SystemCertificateWarmup {
    static CertificateWarmupController controller;
    private static String unavailable = "not_started";

    static boolean ensure(MainActivity activity) {
        // A failed setup leaves controller null, so a later call tries again from the start.
        if (controller != null) return true;
        Context context = activity.getApplicationContext();
        ExecutorService callback;
        try {
            callback = Executors.newSingleThreadExecutor(new NamedThreadFactory("system-trust-receiver"));
        } catch (RuntimeException e) {
            unavailable = "executor_unavailable";
            return false;
        }
        CertificateWarmupController value = new CertificateWarmupController(
            new CertificateWarmupSource() {},
            callback,
            new CertificateWarmupController.TaskController()
        );
        BroadcastReceiver receiver = new TrustStoreReceiver(value);
        try {
            IntentFilter filter = new IntentFilter("android.security.action.TRUST_STORE_CHANGED");
            // From Android 13 a runtime receiver must declare its export state; it is registered
            // exported because the broadcast comes from the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        } catch (RuntimeException e) {
            // Stops the executor created above so its thread does not outlive a failed
            // registration.
            callback.shutdownNow();
            unavailable = "receiver_failed";
            return false;
        }
        controller = value;
        return true;
    }

    static synchronized void onBackground(Object owner) {
        if (controller != null) {
            synchronized (controller) {
                // Only a call from the controller's current owner clears it; any other owner
                // changes nothing.
                if (controller.owner == owner) {
                    controller.owner = null;
                    controller.eligible = false;
                    controller.startup = false;
                    controller.change(false);
                }
            }
        }
    }

    static synchronized CertificateWarmupController.Snapshot snapshot() {
        // Placeholder values of -1 and none, carrying the recorded setup failure reason.
        return controller == null
            ? new CertificateWarmupController.Snapshot(
                -1, -1, "none", false, false, -1, -1, -1, -1, unavailable
            )
            : controller.snapshot();
    }

    static synchronized String diagnosticJson() {
        return snapshot().json();
    }
}
