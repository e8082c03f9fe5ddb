/*
 * Thin static wrappers that forward to platform calls with fixed arguments: starting a foreground
 * service, sending DNS queries on a given network, marking a VPN as unmetered and turning off
 * status-bar contrast enforcement. None of them keeps state; each call is a single pass-through to
 * the platform object it is given.
 */
package com.example.vpnpreview;

import android.app.Notification;
import android.app.Service;
import android.net.DnsResolver;
import android.net.Network;
import android.net.VpnService;
import android.os.CancellationSignal;
import android.view.Window;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class VpnApiHelpers {
    public static void startForegroundCompat(Service service, int id, Notification notification) {
        // The third argument fixes the foreground service type, so callers choose only the
        // notification id and the notification itself.
        service.startForeground(id, notification, 1024);
    }

    public static void queryDns(DnsResolver dnsResolver, Network network, String domain,
                         Executor executor, CancellationSignal cancellationSignal,
                         DnsResolver.Callback<List<InetAddress>> callback) {
        dnsResolver.query(network, domain, 0, executor, cancellationSignal, callback);
    }

    public static void queryDnsFlagged(DnsResolver dnsResolver, Network network, String domain,
                                Executor executor, CancellationSignal cancellationSignal,
                                DnsResolver.Callback<List<InetAddress>> callback) {
        // Uses the overload that takes a record type ahead of the flags, unlike queryDns, which
        // passes flags only.
        dnsResolver.query(network, domain, 1, 0, executor, cancellationSignal, callback);
    }

    public static void setNotMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void disableStatusBarContrastEnforcement(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
