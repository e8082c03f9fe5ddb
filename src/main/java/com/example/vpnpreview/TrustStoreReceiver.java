/*
 * Forwards trust store change broadcasts to a warmup controller and ignores any other intent.
 */
package com.example.vpnpreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TrustStoreReceiver extends BroadcastReceiver {
    private final CertificateWarmupController controller;

    TrustStoreReceiver(CertificateWarmupController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"android.security.action.TRUST_STORE_CHANGED".equals(intent.getAction())) {
            return;
        }
        synchronized (controller) {
            // Holds the controller's monitor, the lock onBackground uses while clearing
            // eligibility, so the flag read here is consistent.
            controller.change(controller.eligible);
        }
    }
}
