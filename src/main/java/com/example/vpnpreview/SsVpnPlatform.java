/*
 * Connects the libbox tunnel core to Android networking. It tracks usable non-VPN internet
 * networks from ConnectivityManager, picks one as the default underlying path, builds the TUN
 * device when the core asks for it, and reports interface details back to the core. The
 * constructor fills the two network maps from a snapshot and runs a first selection. After
 * startDefaultInterfaceMonitor registers the callback, capability, link and loss events rewrite
 * the maps and re-run update, which pushes any change to the service and to the core's listener.
 * Every callback is wrapped in begin/end on one PlatformCallbackTimings that is shared per
 * startup. Core features that are not backed here throw unsupported_feature or report themselves
 * as off.
 */
package com.example.vpnpreview;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

/**
 * Each instance is tied to one SsVpnService and to the startup of the session passed to the
 * constructor. close is what unregisters the network callback and empties the maps.
 */
final class SsVpnPlatform implements PlatformInterface, CommandServerHandler {
    private final SsVpnService service; private final PlatformCallbackTimings timings; private final ConnectivityManager manager;
    /**
     * Both maps are keyed by Network and written by the callback on the main looper, while
     * getInterfaces and the selection code read them. A callback can fill one map without the
     * other, so every reader checks both.
     */
    private final ConcurrentHashMap<Network, LinkProperties> properties = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Network, NetworkCapabilities> capabilities = new ConcurrentHashMap<>();
    /**
     * fingerprint and registered are only touched inside synchronized methods. fingerprint starts
     * as "" and can never equal "none" or a network string, so the first update always reports.
     */
    private volatile InterfaceUpdateListener listener; private volatile Network selected; private String fingerprint = ""; private boolean registered;

    /**
     * A null capability set, as for a network so far known only by its link properties, counts as
     * ineligible. So does anything flagged or carried as a VPN.
     */
    private static boolean eligible(NetworkCapabilities item) {
        return item != null && item.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && item.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && !item.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
    /**
     * Passed to the timings as their liveness check. It is true only while this service is the
     * live instance, still owns this session, the session is the active one and is not cancelled,
     * and no stop is queued.
     */
    private static boolean isSessionCurrent(SsVpnService service, SsVpnService.Session session) {
        return SsVpnService.instance == service && service.owned == session && SsVpnService.active == session && !session.cancelled && !service.stopQueued.get();
    }

    /**
     * Public entry to the same check, used by SsVpnPlatformSupplier case 0.
     */
    public static boolean checkSession(SsVpnService current, SsVpnService.Session expected) {
        return isSessionCurrent(current, expected);
    }

    public SsVpnPlatform(SsVpnService service, SsVpnService.Session owner) {
        this.service = service; SafeVpnDiagnostic.Startup startup = owner.startup; PlatformCallbackTimings shared;
        // Timings are shared by every platform built for the same startup.
        synchronized (startup) {
            // If the startup already has a stop reason, the shared timings are closed as soon as
            // they are created.
            if (startup.platformTimings == null) { startup.platformTimings = new PlatformCallbackTimings(startup.sessionId, startup.startedNs, System::nanoTime, () -> isSessionCurrent(service, owner)); if (!startup.stopReason.isEmpty()) startup.platformTimings.close(); }
            shared = startup.platformTimings;
        }
        timings = shared;
        // Every begin token is ended in a finally block, so the span closes even if
        // getSystemService or the snapshot throws.
        int token = timings.begin(PlatformCallbackTimings.Label.platform_construct);
        try { manager = service.getSystemService(ConnectivityManager.class);
            // Seeds the maps only with networks that are eligible and already have link
            // properties.
            for (Network item : manager.getAllNetworks()) { NetworkCapabilities caps = manager.getNetworkCapabilities(item); LinkProperties link = manager.getLinkProperties(item); if (eligible(caps) && link != null) { capabilities.put(item, caps); properties.put(item, link); } }
            // No listener exists yet at this point, so this first selection reaches
            // service.underlyingChanged only. notifyDefaultInterface returns early.
            update();
        } finally { timings.end(token); }
    }
    /**
     * SneakyThrows lets a checked exception from the core's updateDefaultInterface pass up without
     * being declared.
     */
    @SneakyThrows
    private void notifyDefaultInterface() {
        int block = timings.begin(PlatformCallbackTimings.Label.notify_default_interface);
        try { InterfaceUpdateListener value = listener; if (value == null) return; Network item = selected; LinkProperties link = item == null ? null : properties.get(selected); NetworkCapabilities caps = item == null ? null : capabilities.get(selected);
            // With no selection or no interface name, the core receives an empty name. If the
            // native lookup fails or finds nothing, the index stays at -1.
            String name = link == null || link.getInterfaceName() == null ? "" : link.getInterfaceName(); int index = -1;
            try { NetworkInterface nativeInterface = NetworkInterface.getByName(name); if (nativeInterface != null) index = nativeInterface.getIndex(); } catch (Exception ignored) { }
            int update = timings.begin(PlatformCallbackTimings.Label.update_default_interface);
            // Metered is reported as true only when capabilities are known and lack NOT_METERED.
            // An unknown network is reported as unmetered.
            try { value.updateDefaultInterface(name, index, caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), false); } finally { timings.end(update); }
        } finally { timings.end(block); }
    }
    /**
     * Only networks present in properties are candidates. The comparison is strict, so on a tie
     * the first one iterated wins. Worked scores: validated Wi-Fi 12, validated cellular 11,
     * unvalidated Wi-Fi 2, unvalidated other 1. A validated cellular network therefore beats
     * unvalidated Wi-Fi.
     */
    private synchronized void update() {
        int block = timings.begin(PlatformCallbackTimings.Label.network_selection_update);
        // Prefer validated networks, then Wi-Fi.
        try { Network candidate = null; int score = -1; for (Network item : properties.keySet()) { NetworkCapabilities caps = capabilities.get(item); if (!eligible(caps)) continue; int next = (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 10 : 0) + (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1); if (next > score) { score = next; candidate = item; } }
            // selected is assigned before the fingerprint check, so selectedNetwork tracks the
            // latest pick even when nothing is reported. The fingerprint combines the network with
            // its full LinkProperties text. An address change on the same network therefore
            // reports, while a change in capabilities alone does not.
            selected = candidate; LinkProperties link = candidate == null ? null : properties.get(candidate); String nextFingerprint = candidate == null || link == null ? "none" : candidate + ":" + link.toString();
            // A RuntimeException from the service is swallowed so the core's listener is still
            // notified.
            if (fingerprint.equals(nextFingerprint)) return; fingerprint = nextFingerprint; try { service.underlyingChanged(candidate); } catch (RuntimeException ignored) { }
            notifyDefaultInterface();
        } finally { timings.end(block); }
    }
    /**
     * Read without a lock, relying on the volatile field. openTun reads it through the service's
     * platform field.
     */
    public Network selectedNetwork() { return selected; }
    @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }
    /**
     * Protects core sockets so they bypass the tunnel. A refused protect is turned into an
     * exception rather than returned.
     */
    @Override public void autoDetectInterfaceControl(int fd) { if (!service.protect(fd)) throw new IllegalStateException("protect_failed"); }
    /**
     * The checks run in order, and each early failure records its reason on the session's startup
     * before throwing. The final check is repeated under the locks just before establish.
     */
    @Override public int openTun(TunOptions options) throws Exception {
        final SsVpnService current = service; final SsVpnService.Session session = current.owned;
        // With no owned session, the failure is recorded on the most recent startup instead, if
        // there is one.
        if (session == null) { SafeVpnDiagnostic.Startup latest = SsVpnService.latestStartup; if (latest != null) latest.fail("session_missing"); throw new IllegalStateException("session_missing"); }
        session.startup.mark("open_tun_enter");
        if (session.cancelled) { session.startup.fail("start_cancelled"); throw new IllegalStateException("session_cancelled"); }
        // A non-null prepare intent means VPN consent is not currently granted.
        if (VpnService.prepare(current) != null) { session.startup.fail("permission_required"); throw new IllegalStateException("permission_required"); }
        if (options.isHTTPProxyEnabled()) throw new IllegalArgumentException("system_proxy_unsupported");
        // setBlocking(false) makes the returned descriptor non-blocking.
        VpnService.Builder builder = current.new Builder().setSession("Example Tunnel").setMtu(options.getMTU()).setBlocking(false);
        GameRoutingSelection game = session.gameSelection;
        if (game != null) {
            List<String> packages = game.packages;
            game.validate(current);
            String rule = game.rule;
            // With rule "only", an empty package list adds no per-app rule, so every app is
            // routed. Otherwise the app's own package is always allowed, and the loop skips any
            // duplicate of it. Any other rule disallows each listed package, and an empty list
            // changes nothing.
            boolean allowList = "only".equals(rule);
            if (!allowList || !packages.isEmpty()) {
                if (allowList) {
                    builder.addAllowedApplication(current.getPackageName());
                    for (String item : packages) if (!item.equals(current.getPackageName())) builder.addAllowedApplication(item);
                } else for (String item : packages) builder.addDisallowedApplication(item);
            }
        } else if ("game".equals(session.mode)) throw new IllegalStateException("game_selection_invalid");
        // The underlying network is pinned to whatever the service's current platform has
        // selected. When that is null, it is left unset.
        SsVpnPlatform platform = current.platform; Network underlying = platform == null ? null : platform.selectedNetwork();
        if (underlying != null)
            builder.setUnderlyingNetworks(new Network[]{underlying});
        builder.setConfigureIntent(PendingIntent.getActivity(current, 0,
                new Intent(current, ShellActivity.class), PendingIntent.FLAG_IMMUTABLE));
        RoutePrefixIterator iterator = options.getInet4Address();
        while (iterator != null && iterator.hasNext()) { RoutePrefix item = iterator.next(); builder.addAddress(item.address(), item.prefix()); }
        iterator = options.getInet6Address();
        while (iterator != null && iterator.hasNext()) { RoutePrefix item = iterator.next(); builder.addAddress(item.address(), item.prefix()); }
        // With auto-route, the core's route ranges are used. Otherwise only its explicit route
        // addresses are added.
        iterator = options.getAutoRoute() ? options.getInet4RouteRange() : options.getInet4RouteAddress();
        while (iterator != null && iterator.hasNext()) { RoutePrefix item = iterator.next(); builder.addRoute(item.address(), item.prefix()); }
        iterator = options.getAutoRoute() ? options.getInet6RouteRange() : options.getInet6RouteAddress();
        while (iterator != null && iterator.hasNext()) { RoutePrefix item = iterator.next(); builder.addRoute(item.address(), item.prefix()); }
        StringIterator servers = options.getDNSServerAddress();
        while (servers != null && servers.hasNext()) builder.addDnsServer(servers.next());
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);
        int fd;
        // CONTROL is taken before tunLock. The session is rechecked under both locks because it
        // may have been cancelled or replaced while the builder was being filled.
        synchronized (SsVpnService.CONTROL) { synchronized (current.tunLock) {
            if (session.cancelled || SsVpnService.active != session || !session.permitted()) throw new IllegalStateException("cancelled");
            session.startup.mark("tun_establish_enter");
            // The ParcelFileDescriptor is kept on the service, which keeps ownership. Only the raw
            // int is handed to the core.
            current.tunFd = builder.establish();
            session.startup.mark("tun_establish_return");
            ParcelFileDescriptor tunFd = current.tunFd;
            if (tunFd == null) throw new IllegalStateException("tun_establish_failed");
            fd = tunFd.getFd();
        }}
        return fd;
    }
    /**
     * Each call replaces the listener. The callback is registered only once per open/close cycle,
     * with events delivered on the main looper. The final notify gives the new listener the
     * current state at once.
     */
    @Override public synchronized void startDefaultInterfaceMonitor(InterfaceUpdateListener value) {
        final int block = timings.begin(PlatformCallbackTimings.Label.start_default_monitor);
        try { listener = value; if (!registered) {
                NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
                int register = timings.begin(PlatformCallbackTimings.Label.register_network_callback);
                try { manager.registerNetworkCallback(request, callback, new Handler(Looper.getMainLooper()));
                } finally { timings.end(register); }
                registered = true;
            }
            notifyDefaultInterface();
        } finally { timings.end(block); }
    }
    /**
     * The listener argument is ignored; closing drops whichever listener is set.
     */
    @Override public synchronized void closeDefaultInterfaceMonitor(InterfaceUpdateListener value) { close(); }
    /**
     * Resets registered, so a later startDefaultInterfaceMonitor registers the callback again. An
     * unregister failure is ignored so the maps are still cleared.
     */
    public synchronized void close() {
        listener = null;
        if (registered) { try { manager.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) { } registered = false; }
        properties.clear(); capabilities.clear();
    }
    /**
     * Lists each eligible network that has an interface name with a matching native interface. The
     * flags are fixed, and the type is 0 for Wi-Fi, 1 for cellular and 3 for anything else.
     */
    @Override public NetworkInterfaceIterator getInterfaces() throws Exception {
        int block = timings.begin(PlatformCallbackTimings.Label.get_interfaces);
        try { ArrayList<io.nekohasekai.libbox.NetworkInterface> interfaces = new ArrayList<>();
            for (Network item : properties.keySet()) {
                LinkProperties link = properties.get(item); NetworkCapabilities caps = capabilities.get(item);
                if (link == null || link.getInterfaceName() == null || !eligible(caps)) continue;
                NetworkInterface nativeInterface = NetworkInterface.getByName(link.getInterfaceName()); if (nativeInterface == null) continue;
                io.nekohasekai.libbox.NetworkInterface value = new io.nekohasekai.libbox.NetworkInterface();
                value.setName(link.getInterfaceName()); value.setIndex(nativeInterface.getIndex());
                // On API 29 and later, a positive LinkProperties MTU wins. Otherwise 0 falls back
                // to the native interface's MTU.
                int mtu = Build.VERSION.SDK_INT >= 29 ? link.getMtu() : 0;
                value.setMTU(mtu > 0 ? mtu : nativeInterface.getMTU());
                value.setFlags(OsConstants.IFF_UP | OsConstants.IFF_RUNNING | OsConstants.IFF_MULTICAST);
                value.setType(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0 : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 3);
                value.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                ArrayList<String> addresses = new ArrayList<>(); ArrayList<String> servers = new ArrayList<>(); ArrayList<String> gateways = new ArrayList<>();
                // Drops any scope suffix after '%'. For example, fe80::1%wlan0 with prefix 64
                // becomes "fe80::1/64".
                for (LinkAddress address : link.getLinkAddresses()) addresses.add(address.getAddress().getHostAddress().split("%", 2)[0] + "/" + address.getPrefixLength());
                for (InetAddress server : link.getDnsServers()) servers.add(server.getHostAddress());
                // Only routes that have a gateway contribute. The same gateway can appear once per
                // route.
                for (RouteInfo route : link.getRoutes()) if (route.getGateway() != null) gateways.add(route.getGateway().getHostAddress());
                value.setAddresses(strings(addresses)); value.setDNSServer(strings(servers)); value.setGateway(strings(gateways));
                interfaces.add(value);
            }
            // Iterates the list built above, so later network changes do not affect an iterator
            // already returned.
            return new NetworkInterfaceIterator() { private int index; @Override public boolean hasNext() { return index < interfaces.size(); } @Override public io.nekohasekai.libbox.NetworkInterface next() { return interfaces.get(index++); } };
        } finally { timings.end(block); }
    }
    /**
     * len always reports the full size, whatever the current position.
     */
    private static StringIterator strings(List<String> values) { return new StringIterator() { private int index; @Override public boolean hasNext() { return index < values.size(); } @Override public int len() { return values.size(); } @Override public String next() { return values.get(index++); } }; }
    @Override public boolean underNetworkExtension() { return false; }
    @Override public boolean includeAllNetworks() { return false; }
    @Override public void clearDNSCache() { }
    @Override public WIFIState readWIFIState() { return null; }
    /**
     * The system proxy is always reported as unavailable and off. Passing false to
     * setSystemProxyEnabled does nothing, while true throws.
     */
    @Override public SystemProxyStatus getSystemProxyStatus() { SystemProxyStatus status = new SystemProxyStatus(); status.setAvailable(false); status.setEnabled(false); return status; }
    @Override public void setSystemProxyEnabled(boolean value) { if (value) throw unsupported(); }
    @Override public ConnectionOwner findConnectionOwner(int network, String local, int localPort, String destination, int destinationPort) { throw unsupported(); }
    @Override public boolean useProcFS() { return false; }
    @Override public boolean usePlatformBridge() { return false; }
    @Override public BridgeSession createBridge(BridgeOptions options) { throw unsupported(); }
    @Override public int connectSSHAgent() { throw unsupported(); }
    @Override public boolean usePlatformShell() { return false; }
    @Override public void checkPlatformShell() { throw unsupported(); }
    @Override public ShellSession openShellSession(PlatformUser user, String command, StringIterator arguments, String directory, int width, int height) { throw unsupported(); }
    @Override public String lookupSFTPServer() { throw unsupported(); }
    @Override public PlatformUser lookupUser(String name) { throw unsupported(); }
    @Override public void startNeighborMonitor(NeighborUpdateListener value) { throw unsupported(); }
    @Override public void closeNeighborMonitor(NeighborUpdateListener value) { }
    /**
     * Records the tunnel interface name on the service.
     */
    @Override public void registerMyInterface(String name) { service.tunName = name; }
    @Override public LocalDNSTransport localDNSTransport() { return null; }
    @Override public String tailscaleHostname() { return ""; }
    @Override public String readSystemSSHHostKey() { throw unsupported(); }
    @Override public void sendNotification(Notification value) { throw unsupported(); }
    @Override public void writeDebugMessage(String value) { }
    /**
     * A stop asked for by the core goes through the service's own stop request.
     */
    @Override public void serviceStop() { service.requestStop(); }
    @Override public void serviceReload() { throw unsupported(); }
    @Override public void triggerNativeCrash() { throw unsupported(); }
    @Override public void cancelNotification(String value, int identifier) { }
    private static UnsupportedOperationException unsupported() { return new UnsupportedOperationException("unsupported_feature"); }
    /**
     * Each event updates its map and then re-runs update. onLost removes the network from both
     * maps, so it can no longer be selected or listed.
     */
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override public final void onCapabilitiesChanged(Network item, NetworkCapabilities caps) { int token = timings.begin(PlatformCallbackTimings.Label.callback_capabilities); try { capabilities.put(item, caps); update(); } finally { timings.end(token); } }
        @Override public final void onLinkPropertiesChanged(Network item, LinkProperties link) { int token = timings.begin(PlatformCallbackTimings.Label.callback_link_properties); try { properties.put(item, link); update(); } finally { timings.end(token); } }
        @Override public final void onLost(Network item) { int token = timings.begin(PlatformCallbackTimings.Label.callback_lost); try { properties.remove(item); capabilities.remove(item); update(); } finally { timings.end(token); } }
    };
}
