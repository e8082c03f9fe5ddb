/*
 * Tracks which non-VPN, internet-capable network the device is using and publishes it as an
 * immutable Snapshot. The Snapshot's epoch goes up each time the chosen network or its link
 * details change. A ConnectivityManager callback triggers refresh on every availability,
 * capability, link or loss event. refresh picks the active network if it is eligible, otherwise
 * any eligible network with Wi-Fi preferred. It builds a text signature from the handle and link
 * properties and replaces the snapshot only when that signature differs, then runs the changed
 * callback outside the lock. The snapshot also carries the SHA-256 hex of that signature and the
 * boot count from global settings.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class PreselectionNetwork implements AutoCloseable {
    /**
     * scopeHash is empty when no hash was computed; bootCount is -1 when unknown.
     */
    static final class Snapshot {
        final Network network;
        final long epoch;
        final String scopeHash;
        final long bootCount;

        Snapshot(Network network, long epoch) {
            this(network, epoch, "", -1L);
        }

        Snapshot(Network network, long epoch, String scopeHash, long bootCount) {
            this.network = network;
            this.epoch = epoch;
            this.scopeHash = scopeHash;
            this.bootCount = bootCount;
        }
    }

    private final ConnectivityManager manager;
    private final Runnable changed;
    private final long bootCount;
    /**
     * Volatile so that snapshot() can read without locking while refresh swaps it under the lock.
     */
    volatile Snapshot snapshot = new Snapshot(null, 0L);
    private boolean registered;
    private boolean closed;
    /**
     * Signature of the last published network, compared on each refresh to decide whether to
     * publish.
     */
    private String signature = "";

    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network network) { refresh(); }
                public void onLost(Network network) { refresh(); }
                public void onCapabilitiesChanged(
                        Network network, NetworkCapabilities capabilities) { refresh(); }
                public void onLinkPropertiesChanged(
                        Network network, LinkProperties properties) { refresh(); }
            };

    PreselectionNetwork(Context context, Runnable changed) {
        bootCount = readBootCount(context);
        // Replaces the field initializer's snapshot so the initial snapshot carries the boot
        // count.
        snapshot = new Snapshot(null, 0L, "", bootCount);
        manager = context.getSystemService(ConnectivityManager.class);
        this.changed = changed;
        if (manager == null) return;
        try {
            manager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            .build(),
                    callback);
            // Must be set before refresh, which returns early while registered is false.
            synchronized (this) { registered = true; }
            refresh();
        } catch (RuntimeException registrationFailure) {
            // A failed registration still bumps the epoch and notifies, so listeners see an
            // explicit no-network snapshot.
            synchronized (this) {
                registered = false;
                signature = "";
                snapshot = new Snapshot(null, snapshot.epoch + 1L, "", bootCount);
            }
            if (changed != null) changed.run();
        }
    }

    Snapshot snapshot() {
        return snapshot;
    }

    /** True while an eligible non-VPN, internet-capable network is chosen. */
    boolean underlyingNetworkAvailable() {
        return snapshot.network != null;
    }

    private static boolean eligible(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private void refresh() {
        Network candidate;
        String value;
        String scopeHash;
        // The lock covers only the state checks, so the ConnectivityManager queries below run
        // without holding this monitor.
        synchronized (this) {
            if (closed || !registered) return;
            candidate = null;
            value = "";
            scopeHash = "";
        }
        try {
            candidate = manager == null ? null : manager.getActiveNetwork();
            if (candidate == null || !eligible(manager.getNetworkCapabilities(candidate))) {
                candidate = null;
            }
            if (candidate == null && manager != null) {
                // Fall back to any eligible network, preferring Wi-Fi.
                for (Network item : manager.getAllNetworks()) {
                    NetworkCapabilities capabilities = manager.getNetworkCapabilities(item);
                    if (!eligible(capabilities)) continue;
                    if (candidate == null || capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI)) {
                        candidate = item;
                    }
                    // Stops at the first Wi-Fi network; otherwise the first eligible network seen
                    // is kept.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) break;
                }
            }
            if (candidate != null) {
                LinkProperties properties = manager.getLinkProperties(candidate);
                value = candidate.getNetworkHandle() + ":" + (properties == null ? ""
                        : properties.getInterfaceName() + ":" + properties.getDnsServers()
                        + ":" + properties.getLinkAddresses() + ":"
                        + properties.getRoutes());
                // Hashes only when link properties exist, the handle is positive and the boot
                // count is known; otherwise scopeHash stays empty.
                if (properties != null
                        && candidate.getNetworkHandle() > 0L
                        && bootCount >= 0L) {
                    scopeHash = hashSignature(value);
                }
            }
        } catch (RuntimeException unavailableState) {
            // Any failure while querying is treated as having no network.
            candidate = null;
            value = "";
        }
        synchronized (this) {
            // Rechecks the state because close may have run during the unlocked queries.
            if (closed || !registered) return;
            // The epoch changes only with the signature, so a capability callback that leaves the
            // handle and link properties unchanged publishes nothing.
            boolean changedNetwork = !signature.equals(value);
            if (changedNetwork) {
                signature = value;
                snapshot = new Snapshot(candidate, snapshot.epoch + 1L, scopeHash, bootCount);
            }
            if (!changedNetwork) return;
        }
        // Runs outside the lock so the listener can call snapshot() or other methods without
        // holding this monitor.
        if (changed != null) changed.run();
    }

    /**
     * Null, non-numeric or negative text maps to -1.
     */
    static long parseBootCount(String value) {
        try {
            long parsed = Long.parseLong(value);
            return parsed >= 0L ? parsed : -1L;
        } catch (RuntimeException invalid) {
            return -1L;
        }
    }

    private static long readBootCount(Context context) {
        try {
            return parseBootCount(Settings.Global.getString(
                    context.getContentResolver(), Settings.Global.BOOT_COUNT));
        } catch (RuntimeException unavailable) {
            return -1L;
        }
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 signature; empty or null input
     * gives an empty string.
     */
    static String hashSignature(String signature) {
        if (signature == null || signature.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signature.getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder(64);
            for (byte value : digest) {
                encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return encoded.toString();
        } catch (NoSuchAlgorithmException error) {
            return "";
        }
    }

    @Override
    public synchronized void close() {
        // Once closed is set, any refresh still in flight exits at its recheck without publishing
        // or notifying.
        closed = true;
        if (registered) {
            try { manager.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) {}
        }
        registered = false;
    }
}
