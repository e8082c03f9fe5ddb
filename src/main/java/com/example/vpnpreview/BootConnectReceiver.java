/*
 * Starts the boot connection service after the device finishes booting, but only if the
 * boot_connect preference is enabled, VPN permission is already granted (prepare returns null) and
 * no VPN is running. Each start carries the current generation as its attempt. requestedAttempt
 * records a pending start, so repeated broadcasts for the same generation do not start the service
 * twice.
 */
package com.example.vpnpreview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class BootConnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        try {
            android.content.SharedPreferences preferences =
                    context.getSharedPreferences("boot_connect", Context.MODE_PRIVATE);
            if (!preferences.getBoolean("enabled", false)
                    || android.net.VpnService.prepare(context) != null
                    || SsVpnService.isRunning()) {
                return;
            }
            long attempt = BootConnectService.generation.get();
            // A start for this generation is already pending, so nothing more is requested.
            if (BootConnectService.requestedAttempt == attempt) return;
            Intent service = new Intent(context, BootConnectService.class)
                    .putExtra("attempt", attempt);
            // The attempt is recorded before the start call, so a second broadcast that arrives
            // during it sees the start as pending.
            BootConnectService.requestedAttempt = attempt;
            ComponentName started;
            try {
                started = context.startForegroundService(service);
            } catch (Throwable error) {
                // The pending mark is cleared before rethrowing, so a later broadcast can try
                // again.
                BootConnectService.requestedAttempt = -1L;
                throw error;
            }
            // A null component means the service was not started, so the mark is cleared for a
            // retry.
            if (started == null) {
                BootConnectService.requestedAttempt = -1L;
            }
        } catch (RuntimeException ignored) {
            // The foreground service start may be refused.
            android.util.Log.w("BootConnect", "Boot connection could not start");
        }
    }
}
