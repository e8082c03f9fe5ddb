/*
 * Builds the identity under which a node's failure is remembered: the device boot count from
 * global settings, the network's handle, and the given failure class. Any missing input or
 * unusable identifier yields a Result whose scope is null and whose reason names the cause, so
 * callers check available() before using the scope.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.Network;
import android.provider.Settings;

final class AndroidHealthScope {
    static final class Result {
        final PersistentFailureHistory.Scope scope;
        final String reason;

        Result(PersistentFailureHistory.Scope scope, String reason) {
            this.scope = scope;
            this.reason = reason;
        }

        boolean available() {
            return scope != null;
        }
    }

    static Result resolve(Context context, Network network, String failureClass) {
        if (context == null || network == null || failureClass == null || failureClass.isEmpty()) {
            return new Result(null, "scope_input_missing");
        }
        try {
            long handle = network.getNetworkHandle();
            String bootValue = Settings.Global.getString(context.getContentResolver(), Settings.Global.BOOT_COUNT);
            // A missing setting becomes -1 so the check below rejects it; a non-numeric value
            // throws NumberFormatException, which the catch turns into the same reason as an
            // unusable handle.
            long bootCount = bootValue == null ? -1L : Long.parseLong(bootValue);
            if (handle <= 0L || bootCount < 0L) return new Result(null, "scope_identifier_unavailable");
            return new Result(new PersistentFailureHistory.Scope(
                    "boot:" + bootCount,
                    "network:" + handle,
                    failureClass), "");
        } catch (RuntimeException ex) {
            return new Result(null, "scope_identifier_unavailable");
        }
    }
}
