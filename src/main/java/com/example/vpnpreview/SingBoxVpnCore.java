/*
 * Implements the VPN core on the libbox sing-box library: the constructor decides once whether the
 * native core can be used, and every start path then validates a node profile, resolves its server
 * hostname to a fixed address on the physical network, builds a sing-box JSON config and hands it
 * to SsVpnService.startAndAwait. Mode switches are split in two: prepareModeSwitch does all
 * checking and config building while the old session keeps running, and startPrepared consumes and
 * clears that result. Session state belongs to SsVpnService; stop and cancelSession change its
 * active Session under SsVpnService.CONTROL and then ask the service to stop. The other methods
 * only read service statics to report mode, verification state and startup diagnostics.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.CancellationSignal;

import go.Seq;

import io.nekohasekai.libbox.Libbox;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/** VpnCore backed by the libbox sing-box library with a tun inbound. */
final class SingBoxVpnCore implements VpnCore {
    /**
     * Must equal Libbox.version() exactly for the core to be marked available; any other bundled
     * library build leaves available false.
     */
    static final String LIBBOX_VERSION =
            "1.14.2-sample-dns-ingress119-candidate";

    /**
     * Stays empty when the core loaded; otherwise it holds a core_load: code for either the ABI or
     * version mismatch or the simple class name of the thrown error.
     */
    public String loadFailure = "";
    /**
     * Gates supportedProtocols and every start path; it is assigned once from the local flag, so
     * any thrown load error leaves it false.
     */
    public final boolean available;

    /** Checks the device ABI and the bundled libbox version. */
    public SingBoxVpnCore(final Context app) {
        boolean ready = false;
        try {
            // The library is touched only on devices listing arm64-v8a; other ABIs make no native
            // call and fall through to the mismatch code.
            final boolean arm64 = java.util.Arrays.asList(Build.SUPPORTED_ABIS)
                    .contains("arm64-v8a");
            if (arm64) {
                // Seq gets the application context before the first Libbox call, so this must stay
                // ahead of Libbox.version().
                Seq.setContext(app.getApplicationContext());
                ready = LIBBOX_VERSION.equals(Libbox.version());
            }
            if (!ready) {
                loadFailure = "core_load:version_or_abi_mismatch";
            }
        } catch (final RuntimeException | LinkageError failure) {
            // LinkageError covers a native library that cannot be loaded or linked, which is
            // thrown as an error rather than an exception; ready stays false in both cases.
            loadFailure = "core_load:" + failure.getClass().getSimpleName();
        }
        available = ready;
    }

    /** Builds the sing-box config that routes default and DNS traffic through the proxy. */
    public static String makeConfig(final String protocol, final JSONObject profile,
                             final RoutingPolicy policy) throws JSONException {
        // Only the mode string is read here; the rule-set paths are read later, and only in fast
        // mode.
        final String mode = policy.mode;
        final boolean shadowsocks = "shadowsocks".equals(protocol);
        // Because && binds tighter than ||, this rejects any protocol other than shadowsocks or
        // trojan, and also any profile that NodeProfileValidator refuses, with the same
        // unsupported_profile code.
        if (!shadowsocks && !"trojan".equals(protocol)
                || !NodeProfileValidator.isValid(protocol, profile)) {
            throw new IllegalArgumentException("unsupported_profile");
        }

        // The proxy outbound is a copy of the node profile.
        final JSONObject proxy = new JSONObject(profile.toString());
        // type and tag overwrite any keys of the same name in the profile copy; domain_resolver
        // points the outbound at the UDP bootstrap server for its own server name.
        proxy.put("type", protocol).put("tag", "proxy").put("domain_resolver", "bootstrap");

        // The tun inbound gets a /30 IPv4 and a /126 IPv6 interface address, MTU 1500, auto_route
        // and strict_route on, and the gvisor stack.
        final JSONObject tun = new JSONObject().put("type", "tun").put("tag", "vpn-tun")
                .put("address", new org.json.JSONArray(java.util.Arrays.asList("172.19.0.1/30",
                        "fdfe:dcba:9876::1/126"))).put("mtu", 1500)
                .put("auto_route", true).put("strict_route", true).put("stack", "gvisor");
        final JSONObject direct = new JSONObject().put("type", "direct").put("tag", "direct");
        // bootstrap has no detour, while remote-dns sets detour to proxy, so only remote-dns
        // queries are carried inside the proxy outbound.
        final JSONObject bootstrap = new JSONObject().put("type", "udp").put("tag", "bootstrap")
                .put("server", "1.1.1.1");
        final JSONObject remoteDns = new JSONObject().put("type", "https").put("tag", "remote-dns")
                .put("server", "1.1.1.1").put("path", "/dns-query").put("detour", "proxy");

        // The rules array put here is replaced wholesale by routeRules before returning, so route
        // rule edits belong in routeRules.
        final JSONObject route = new JSONObject().put("auto_detect_interface", true)
                .put("final", "proxy").put("default_domain_resolver", "bootstrap")
                .put("rules", new org.json.JSONArray().put(new JSONObject().put("protocol", "dns")
                        .put("action", "hijack-dns")));
        // Rules sit in array order: sniff, then DNS hijack, then every IPv6 connection is
        // rejected, the one listed IPv4 address on TCP ports 443 and 8444 goes direct, and the two
        // listed domains go to proxy. Fast-mode rules are appended after all of these.
        final org.json.JSONArray routeRules = new org.json.JSONArray()
                .put(new JSONObject().put("action", "sniff"))
                .put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
                .put(new JSONObject().put("ip_version", 6).put("action", "reject").put("no_drop", true))
                .put(new JSONObject().put("ip_cidr",
                        new org.json.JSONArray().put("203.0.113.10/32")).put("network", "tcp")
                        .put("port", new org.json.JSONArray().put(443).put(8444))
                        .put("action", "route").put("outbound", "direct"))
                .put(new JSONObject().put("domain", new org.json.JSONArray()
                        .put("api.ipify.org").put("www.google.com"))
                        .put("action", "route").put("outbound", "proxy"));
        // Fast mode declares two local rule sets from the policy paths; the domain set is read as
        // binary and the IP set as source, so the files at those paths must be in those formats.
        if ("fast".equals(mode)) {
            route.put("rule_set", new org.json.JSONArray()
                    .put(new JSONObject().put("type", "local").put("tag", "cn-domain")
                            .put("format", "binary").put("path", policy.domainPath))
                    .put(new JSONObject().put("type", "local").put("tag", "cn-ip")
                            .put("format", "source").put("path", policy.ipPath)));
            // In fast mode private addresses, then cn-domain names, then cn-ip addresses go
            // direct; anything matching no rule falls to final, which is proxy.
            routeRules.put(new JSONObject().put("ip_is_private", true)
                    .put("action", "route").put("outbound", "direct"));
            routeRules.put(new JSONObject().put("rule_set", new org.json.JSONArray().put("cn-domain"))
                    .put("action", "route").put("outbound", "direct"));
            routeRules.put(new JSONObject().put("rule_set", new org.json.JSONArray().put("cn-ip"))
                    .put("action", "route").put("outbound", "direct"));
        }
        route.put("rules", routeRules).put("final", "proxy");

        // Answers are limited to IPv4 while the route rejects IPv6 connections; a query matching
        // no DNS rule goes to remote-dns.
        final JSONObject dns = new JSONObject()
                .put("servers", new org.json.JSONArray().put(bootstrap).put(remoteDns))
                .put("final", "remote-dns").put("strategy", "ipv4_only");
        // The two listed domains always resolve through remote-dns; this rule comes first, so it
        // also holds in fast mode.
        final org.json.JSONArray dnsRules = new org.json.JSONArray()
                .put(new JSONObject().put("domain", new org.json.JSONArray()
                        .put("api.ipify.org").put("www.google.com"))
                        .put("action", "route").put("server", "remote-dns"));
        // In fast mode, names in cn-domain are resolved by bootstrap instead of through the proxy.
        if ("fast".equals(mode)) {
            dnsRules.put(new JSONObject().put("rule_set", new org.json.JSONArray().put("cn-domain"))
                    .put("action", "route").put("server", "bootstrap"));
        }
        dns.put("rules", dnsRules);
        // Logging is disabled; the returned string is what Libbox.checkConfig and startAndAwait
        // receive.
        return new JSONObject().put("log", new JSONObject().put("disabled", true))
                .put("inbounds", new org.json.JSONArray().put(tun))
                .put("outbounds", new org.json.JSONArray().put(proxy).put(direct))
                .put("dns", dns).put("route", route).toString();
    }

    /** Picks the best non-VPN internet network, preferring validated and Wi-Fi networks. */
    public static Network physicalNetwork(final Context app) {
        // Returns null with no ConnectivityManager, the same result as having no usable network.
        final ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return null;
        }

        Network best = null;
        int bestScore = -1;
        // The loop keeps the first network with the highest score, so ties go to the order
        // getAllNetworks returns.
        for (final Network candidate : manager.getAllNetworks()) {
            final NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            final LinkProperties properties = manager.getLinkProperties(candidate);
            // Networks lacking internet or NOT_VPN capability, or with a VPN transport, are
            // skipped, so the app's own tunnel is never chosen.
            if (capabilities == null || properties == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            // Validation outweighs transport: validated Wi-Fi scores 12, other validated 11,
            // unvalidated Wi-Fi 2, other unvalidated 1, so any validated network beats any
            // unvalidated one.
            final int score = (capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 10 : 0)
                    + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Pairs the profile to build the config from with the network its server was resolved on;
     * network is null when the server was already a literal address, and samePhysical treats null
     * as matching any network.
     */
    public static final class RuntimeProfile {
        public final JSONObject profile;
        public final Network network;

        public RuntimeProfile(final JSONObject runtimeProfile, final Network physicalNetwork) {
            profile = runtimeProfile;
            network = physicalNetwork;
        }
    }

    /**
     * Resolves a hostname server on the physical network so the profile carries a fixed address.
     */
    public static RuntimeProfile runtimeProfile(final Context app, final JSONObject profile,
                                                 final BooleanSupplier gate)
            throws InterruptedException, JSONException {
        // getString throws JSONException when the profile has no server.
        final String address = profile.getString("server");
        if (address.indexOf(':') >= 0 || address.matches("[0-9.]+")) {
            return new RuntimeProfile(new JSONObject(profile.toString()), null);
        }
        // DnsResolver, needed to query on one chosen network, exists only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IllegalStateException("node_dns_platform_unavailable");
        }
        final Network network = physicalNetwork(app);
        if (network == null) {
            throw new IllegalStateException("node_dns_network_unavailable");
        }

        final CancellationSignal dnsSignal = new CancellationSignal();
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<InetAddress>> dnsResult = new AtomicReference<>();
        // Both the callback and this method clear dnsPending; whichever flips it first wins, so a
        // late answer can never replace the result.
        final AtomicBoolean dnsPending = new AtomicBoolean(true);
        final long startedNs = System.nanoTime();
        // The lookup gets 3 seconds measured on nanoTime, which does not jump with wall-clock
        // changes.
        final long deadlineNs = startedNs + TimeUnit.MILLISECONDS.toNanos(3_000);
        try {
            // Checked before the query is sent so a cancelled start or changed network costs no
            // lookup.
            if (!gate.getAsBoolean() || !samePhysical(app, network)) {
                throw new IllegalStateException("start_cancelled");
            }
            final DnsAnswerHandler answerHandler =
                    new DnsAnswerHandler(deadlineNs, dnsPending, dnsResult, latch);
            // FLAG_NO_CACHE_LOOKUP skips cached answers; the inline executor runs the callback on
            // whatever thread delivers the result, and the callback only touches atomics and the
            // latch.
            DnsResolver.getInstance().query(network, address, DnsResolver.FLAG_NO_CACHE_LOOKUP,
                    runnable -> runnable.run(), dnsSignal,
                    new DnsResolver.Callback<List<InetAddress>>() {
                        @Override
                        public void onAnswer(final List<InetAddress> answer, final int rcode) {
                            // A non-zero rcode is passed on as null, which later ends as
                            // node_dns_no_address.
                            answerHandler.answer(rcode == 0 ? answer : null);
                        }

                        @Override
                        public void onError(final DnsResolver.DnsException error) {
                            answerHandler.answer(null);
                        }
                    });
            // The latch is a wakeup hint only. Every iteration verifies the monotonic deadline.
            while (latch.getCount() != 0) {
                // The gate and network are polled at least every 40 ms, since nothing would count
                // down the latch when they change.
                if (!gate.getAsBoolean() || !samePhysical(app, network)) {
                    throw new IllegalStateException("start_cancelled");
                }
                final long remainingNs = deadlineNs - System.nanoTime();
                if (remainingNs <= 0) {
                    throw new IllegalStateException("node_dns_timeout");
                }
                // With 100 ms left the wait is 40 ms; with 25 ms left it is 25 ms, so the wait
                // never passes the deadline.
                final long nextPollNs = Math.min(remainingNs,
                        TimeUnit.MILLISECONDS.toNanos(40));
                latch.await(nextPollNs, TimeUnit.NANOSECONDS);
            }
            // An answer accepted just before the deadline still fails if the time has run out by
            // now.
            if (System.nanoTime() >= deadlineNs) {
                throw new IllegalStateException("node_dns_timeout");
            }
            // Rechecked after waking, because the gate or network can change while the answer
            // arrives.
            if (!gate.getAsBoolean() || !samePhysical(app, network)) {
                throw new IllegalStateException("start_cancelled");
            }
            InetAddress resolved = null;
            final List<InetAddress> addresses = dnsResult.get();
            if (addresses != null) {
                for (final InetAddress candidate : addresses) {
                    // Skip unusable addresses; take the first IPv4, else the last IPv6.
                    if (candidate == null || candidate.isAnyLocalAddress()
                            || candidate.isLoopbackAddress() || candidate.isLinkLocalAddress()
                            || candidate.isMulticastAddress()) {
                        continue;
                    }
                    // The first usable IPv4 ends the scan; IPv6 entries keep overwriting, so [v6a,
                    // v4, v6b] gives v4 and [v6a, v6b] gives v6b.
                    if (candidate instanceof Inet4Address) {
                        resolved = candidate;
                        break;
                    }
                    if (candidate instanceof Inet6Address) {
                        resolved = candidate;
                    }
                }
            }
            if (resolved == null) {
                throw new IllegalStateException("node_dns_no_address");
            }
            // Picking an address takes time, so the deadline is tested once more before the result
            // is committed.
            if (System.nanoTime() >= deadlineNs) {
                throw new IllegalStateException("node_dns_timeout");
            }
            // Clearing pending before cancelling means a callback arriving now is ignored rather
            // than accepted.
            dnsPending.set(false);
            dnsSignal.cancel();
            final JSONObject runtimeProfile = new JSONObject(profile.toString());
            // getHostAddress can append a %scope suffix to an IPv6 address; only the text before
            // the first percent sign is written to server.
            runtimeProfile.put("server", resolved.getHostAddress().split("%", 2)[0]);
            return new RuntimeProfile(runtimeProfile, network);
        } finally {
            // Runs on every exit, including exceptions, so a query never keeps a live pending
            // flag.
            dnsPending.set(false);
            dnsSignal.cancel();
        }
    }

    public static boolean samePhysical(final Context app, final Network expected) {
        // Each call rescores all networks, so this is false when a better-scoring network appears,
        // not only when the expected one is lost.
        return expected == null || expected.equals(physicalNetwork(app));
    }

    /** Accepts the first DNS answer that arrives before the deadline. */
    static final class DnsAnswerHandler {
        private final long deadlineNanos;
        private final AtomicBoolean dnsPending;
        private final AtomicReference<List<InetAddress>> dnsResult;
        private final CountDownLatch latch;

        DnsAnswerHandler(final long deadlineNs, final AtomicBoolean pending,
                         final AtomicReference<List<InetAddress>> result,
                         final CountDownLatch completion) {
            deadlineNanos = deadlineNs;
            dnsPending = pending;
            dnsResult = result;
            latch = completion;
        }

        /**
         * An answer counts only before the deadline and while still pending; compareAndSet lets
         * the first of onAnswer, onError or the caller's own shutdown win. The result is stored
         * before countDown so the waiting thread reads it after waking, and a null answer also
         * ends the wait early.
         */
        void answer(final List<InetAddress> answer) {
            if (System.nanoTime() < deadlineNanos && dnsPending.compareAndSet(true, false)) {
                dnsResult.set(answer);
                latch.countDown();
            }
        }
    }

    public GameRoutingSelection appliedGameSelection() {
        // Read under CONTROL so running, cancelled, mode and gameSelection come from one
        // consistent view.
        synchronized (SsVpnService.CONTROL) {
            final SsVpnService.Session session = SsVpnService.active;
            return session != null && session.running && !session.cancelled
                    && "game".equals(session.mode) ? session.gameSelection : null;
        }
    }

    public String appliedMode() {
        // Unlike appliedGameSelection this reads active without taking CONTROL; any missing,
        // stopped or cancelled session reports none.
        final SsVpnService.Session session = SsVpnService.active;
        if (session != null && session.running && !session.cancelled) {
            return session.mode;
        }
        return "none";
    }

    public void cancelSession() {
        // The failure code is start_cancelled only when the session never reached running; config
        // and memoryProfile are dropped so a cancelled session cannot be restarted from them.
        synchronized (SsVpnService.CONTROL) {
            final SsVpnService.Session session = SsVpnService.active;
            if (session != null) {
                session.startup.stop(SsVpnService.stopReason("mode_switch_cancel"),
                        session.running ? "" : "start_cancelled");
                session.cancelled = true;
                session.verified = false;
                session.config = null;
                session.memoryProfile = null;
                // Releases any thread waiting on started, which then sees cancelled set.
                session.started.countDown();
            }
        }
        // requestStop runs after CONTROL is released.
        final SsVpnService service = SsVpnService.instance;
        if (service != null) {
            service.requestStop();
        }
    }

    @Override
    public String[] supportedProtocols() {
        return available ? new String[]{"shadowsocks", "trojan"} : new String[0];
    }

    /** Builds and checks a config for the verified session's profile without touching the running core. */
    @Override
    public PreparedRouting prepareModeSwitch(final Context app, final String requestedMode,
            final GameRoutingSelection requestedGameSelection) throws Exception {
        // A game selection is only accepted together with game mode.
        if (requestedGameSelection != null && !"game".equals(requestedMode)) {
            throw new IllegalStateException("game_selection_invalid");
        }
        final JSONObject current = sessionSnapshot();
        // A sessionId of 0 means no session, and that is treated like a missing profile.
        final long sessionId = current.optLong("sessionId", 0L);
        final String encoded = SsVpnService.borrowVerifiedProfile(sessionId);
        if (encoded == null || sessionId == 0) {
            throw new IllegalStateException("mode_profile_missing");
        }
        final JSONObject profile = new JSONObject(encoded);
        final String protocol = current.optString("protocol", "");
        // The borrowed profile is checked again with the same rules as a fresh start.
        if (!available || (!"shadowsocks".equals(protocol) && !"trojan".equals(protocol))
                || !NodeProfileValidator.isValid(protocol, profile)) {
            throw new IllegalStateException("mode_profile_missing");
        }

        // An explicit selection wins, otherwise the saved one is loaded; non-game modes always get
        // null.
        final GameRoutingSelection selection = "game".equals(requestedMode)
                ? requestedGameSelection != null
                ? requestedGameSelection
                : GameRoutingSelection.load(app)
                : null;
        if (selection != null) {
            selection.validate(app);
        }
        final RoutingPolicy policy = RoutingPolicy.prepare(app, requestedMode);
        // The DNS wait aborts if the active session changes id or internet verification lapses
        // while resolving.
        final RuntimeProfile prepared = runtimeProfile(app, profile,
                () -> sessionSnapshot().optLong("sessionId", 0) == sessionId
                        && SsVpnService.internetVerified());
        final String config = makeConfig(protocol, prepared.profile, policy);
        // The config is validated by libbox here, so a bad one fails before the running core is
        // replaced.
        Libbox.checkConfig(config);

        final PreparedRouting result = new PreparedRouting(config, encoded, sessionId,
                current.optString("publicNodeId", ""), requestedMode, protocol);
        result.gameSelection = selection;
        result.physicalNetwork = prepared.network;
        result.paidGrant = SsVpnService.borrowPaidGrant(sessionId);
        // A paid session without a borrowed grant counts as expired authorization.
        if (current.optBoolean("paidAccess", false) && result.paidGrant == null) {
            throw new IllegalStateException("paid_authorization_expired");
        }
        return result;
    }

    /** Returns the service's session snapshot. */
    @Override
    public JSONObject sessionSnapshot() {
        return SsVpnService.sessionSnapshot();
    }

    @Override
    public void startPaidRouted(final Context app, final PaidAccessClient.Grant grant,
                                final String mode, final BooleanSupplier gate)
            throws InterruptedException, JSONException {
        final PaidLease lease = grant.lease;
        // The grant and gate are tested up front and again inside the DNS and start gates, so
        // expiry at any stage aborts.
        if (!grant.current() || !gate.getAsBoolean()) {
            throw new IllegalStateException("paid_authorization_expired");
        }
        // The paid lease carries a Trojan profile; it is copied before use.
        final String protocol = "trojan";
        final JSONObject profile = new JSONObject(lease.profile.toString());
        if (!available || !NodeProfileValidator.isValid(protocol, profile)) {
            throw new IllegalStateException("invalid_profile");
        }
        final GameRoutingSelection selection =
                "game".equals(mode) ? GameRoutingSelection.load(app) : null;
        // Game selection is validated before any DNS or config work.
        if (selection != null) selection.validate(app);
        final RoutingPolicy policy = RoutingPolicy.prepare(app, mode);
        final RuntimeProfile prepared = runtimeProfile(app, profile,
                () -> grant.current() && gate.getAsBoolean());
        final String config = makeConfig(protocol, prepared.profile, policy);
        // substring throws unless profileHash has at least 12 characters.
        final String profileHash = lease.profileHash.substring(0, 12);
        // This is the profile as received, with its original server text, not the resolved copy.
        final String materialJson = profile.toString();
        // The start gate adds the physical-network check so startup aborts if the resolving
        // network is replaced.
        SsVpnService.startAndAwait(app, config,
                () -> gate.getAsBoolean() && grant.current() && samePhysical(app, prepared.network),
                profileHash, policy.mode, materialJson, protocol, selection, grant);
    }

    @Override
    public void startPrepared(final Context app, final PreparedRouting prepared,
            final BooleanSupplier gate) throws InterruptedException {
        try {
            // A PreparedRouting whose config is already null cannot start.
            if (prepared.config == null || !gate.getAsBoolean()) {
                throw new IllegalStateException("start_cancelled");
            }
            final Network network = prepared.physicalNetwork;
            final PaidAccessClient.Grant paidGrant = prepared.paidGrant;
            // A prepared paid session always starts as trojan and keeps the grant's expiry in its
            // gate.
            if (paidGrant != null) {
                SsVpnService.startAndAwait(app, prepared.config,
                        () -> gate.getAsBoolean() && paidGrant.current() && samePhysical(app, network),
                        prepared.nodeId, prepared.mode, prepared.profile, "trojan",
                        prepared.gameSelection, paidGrant);
            } else {
                SsVpnService.startAndAwait(app, prepared.config,
                        () -> gate.getAsBoolean() && samePhysical(app, network), prepared.nodeId,
                        prepared.mode, prepared.profile, prepared.protocol,
                        prepared.gameSelection, null);
            }
        } finally {
            // Runs on every exit, success or failure, so a prepared result is used at most once.
            prepared.clear();
        }
    }

    @Override
    public void startRouted(final Context app, final String protocol, final JSONObject profile,
        final String mode, final String profileHash, final BooleanSupplier gate)
        throws InterruptedException, JSONException {
        // Unlike the paid paths, a bad profile here gives IllegalArgumentException with
        // unsupported_profile.
        if (!available
                || (!"shadowsocks".equals(protocol) && !"trojan".equals(protocol))
                || !NodeProfileValidator.isValid(protocol, profile)) {
            throw new IllegalArgumentException("unsupported_profile");
        }
        final GameRoutingSelection selection =
                "game".equals(mode) ? GameRoutingSelection.load(app) : null;
        if (selection != null) selection.validate(app);
        final RoutingPolicy policy = RoutingPolicy.prepare(app, mode);
        // The gate is tested before the DNS lookup starts.
        if (!gate.getAsBoolean()) {
            throw new IllegalStateException("start_cancelled");
        }
        final RuntimeProfile prepared = runtimeProfile(app, profile, gate);
        // startAndAwait receives the unresolved profile, while the config carries the resolved
        // address.
        SsVpnService.startAndAwait(app, makeConfig(protocol, prepared.profile, policy),
                () -> gate.getAsBoolean() && samePhysical(app, prepared.network), profileHash,
                policy.mode, profile.toString(), protocol, selection, null);
    }

    @Override
    public JSONObject startupDiagnostic() {
        // With no startup record the object stays empty, but the verification fields below are
        // still added.
        final SafeVpnDiagnostic.Startup startup = SsVpnService.latestStartup;
        final JSONObject object;
        if (startup == null) {
            object = new JSONObject();
        } else {
            // Holding the startup monitor keeps the copied fields consistent with each other.
            synchronized (startup) {
                object = new JSONObject();
                final JSONObject elapsed = new JSONObject();
                try {
                    object.put("sessionId", startup.sessionId);
                    object.put("serviceId", startup.serviceId);
                    // Converts nanoseconds to milliseconds, so 2_500_000_000 ns becomes 2500.
                    object.put("sessionStartedMonotonicMs", startup.startedNs / 1_000_000L);
                    object.put("verificationProbeTimings", startup.verificationTimings == null
                            ? new JSONObject() : startup.verificationTimings.snapshot());
                    object.put("platformCallbackTimings", startup.platformTimings == null
                            ? new JSONObject() : startup.platformTimings.snapshot());
                    object.put("goStartupTimings", startup.goTimings.snapshot());
                    object.put("certificateWarmup", startup.certificateSnapshot());
                    object.put("goDnsTimings", startup.dnsTimings.snapshot());
                    object.put("networkGeneration", startup.networkGeneration);
                    object.put("phase", startup.phase);
                    object.put("elapsedMs", startup.elapsed());
                    object.put("stopReason", startup.stopReason);
                    object.put("firstFailureCode", startup.failureCode);
                    for (final Map.Entry<String, ?> phase : startup.phases.entrySet()) {
                        elapsed.put(phase.getKey(), phase.getValue());
                    }
                    object.put("phaseElapsedMs", elapsed);
                } catch (JSONException ignored) {
                    // The local diagnostic JSON must not abort startup presentation.
                }
            }
        }
        try {
            final SsVpnService.TransportObservation transport = SsVpnService.latestTransport;
            // Transport data is added only when it belongs to the same session as the startup
            // record.
            if (startup != null && transport != null && transport.sessionId == startup.sessionId) {
                object.put("transportObservation", transport.snapshot());
            }
            object.put("verificationProbeLabel", SsVpnService.lastVerifiedProbeLabel);
            final JSONObject phases = new JSONObject();
            final SsVpnService service = SsVpnService.instance;
            final SsVpnService.VerificationAttempt current =
                    service == null ? null : service.activeAttempt;
            // Probe phases are reported only for the attempt of this startup; the loop reads the
            // first two labels and probes.
            if (current != null && current.session.startup == startup) {
                for (int i = 0; i < 2; i++) {
                    phases.put(SsVpnService.VERIFICATION_LABELS[i],
                            current.probes[i].resources.phase);
                }
            }
            object.put("verificationProbePhases", phases);
            // Active and queued counts read the shared verifier pool at this instant.
            final ThreadPoolExecutor executor = SsVpnService.verifier;
            object.put("verificationWorkerActive", executor.getActiveCount());
            object.put("verificationWorkerQueued", executor.getQueue().size());
            object.put("verificationWorkerStacks", SsVpnService.safeVerificationStacks());
        } catch (JSONException ignored) {
            // Verification stack breadcrumbs are best-effort local diagnostics.
        }
        return object;
    }

    @Override
    public void stop(final String reason) throws InterruptedException {
        final SsVpnService.Session session;
        // The session is marked cancelled and emptied under CONTROL, then changed is called
        // outside the lock.
        synchronized (SsVpnService.CONTROL) {
            session = SsVpnService.active;
            if (session == null) {
                return;
            }
            session.startup.stop(SsVpnService.stopReason(reason), session.running ? "" : "start_cancelled");
            session.cancelled = true;
            session.verified = false;
            session.config = null;
            session.memoryProfile = null;
        }
        SsVpnService.changed();
        final SsVpnService service = SsVpnService.instance;
        if (service != null) {
            service.requestStop();
        } else {
            // With no service instance nothing else would finish the session, so active is cleared
            // here, but only if it is still this session.
            synchronized (SsVpnService.CONTROL) {
                if (SsVpnService.active == session) {
                    SsVpnService.active = null;
                }
            }
            session.startup.dnsTimings.close();
            // Counting down here makes the await below return at once.
            session.stopped.countDown();
        }
        // Waits at most 12 seconds for stopped, then fails with stop_timeout.
        if (!session.stopped.await(12, TimeUnit.SECONDS)) {
            throw new IllegalStateException("stop_timeout");
        }
    }

    @Override
    public String verificationState() {
        // These three getters return the service's static values as they stand, without taking a
        // lock.
        return SsVpnService.probeState;
    }

    @Override
    public String verificationError() {
        return SsVpnService.lastError;
    }

    @Override
    public String verificationObservedAt() {
        return SsVpnService.lastProbeAt;
    }
}
