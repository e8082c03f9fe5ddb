/*
 * Tests of the page's VPN bridge (the "NativeVpn" object ShellActivity registers) against the stand-in
 * management server, and of the selection and query rules its jobs rest on.
 */
package com.example.vpnpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Exercises NativeVpnBridge through the JSON strings it returns, from setRoutingMode and
 * setGameRouting through connect, the SsVpnService the app asks the system to start, and
 * disconnect. Robolectric only records started services, so runVpnService polls for the start
 * intent, builds the service from it and waits for a status condition; connectUp and disconnect
 * wrap that for a full tunnel cycle. Static state, namely AccountMembershipState.value, the
 * ManagedNodeSynchronizer instance and the service, is reset around each test so results do not
 * carry over. The last tests call the selection, parsing and query helpers directly with worked
 * inputs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.HostNetwork.class, TestHost.HostVpnBuilder.class})
public class NativeVpnBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ShellActivity> shell;
    private NativeVpnBridge vpn;

    @Before
    public void setUp() throws Exception {
        // The membership snapshot is static; clearing it keeps one test's member state from
        // unlocking paid paths in another.
        AccountMembershipState.value = null;
        TestHost.install();
        shell = Robolectric.buildActivity(ShellActivity.class).setup();
        // The bridge object is the one the page sees, taken by its registered name from the
        // shell's WebView.
        vpn = (NativeVpnBridge) shadowOf(shell.get().webView).getJavascriptInterface("NativeVpn");
    }

    @After
    public void tearDown() {
        // The activity is driven down its lifecycle before the synchronizer is closed. The
        // synchronizer instance may be null when no test started one.
        shell.pause().stop().destroy();
        final ManagedNodeSynchronizer sync = ManagedNodeSynchronizer.instance;
        if (sync != null) sync.close();
        AccountMembershipState.value = null;
        TestHost.resetService();
    }

    private static JSONObject json(String text) {
        // Turns malformed bridge output into an assertion failure that carries the offending text.
        try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(text, e); }
    }

    private JSONObject awaitStatus(Predicate<JSONObject> condition) throws Exception {
        // The failure message is the status read before waiting, and the wait allows up to 20000
        // ms for the condition to hold.
        assertTrue(vpn.getStatus(), TestHost.await(() -> condition.test(json(vpn.getStatus())), 20000));
        return json(vpn.getStatus());
    }

    /** Waits until the synchronizer rests, as the bridge has seen it, with a usable lease for the auto pick. */
    private JSONObject awaitLease() throws Exception {
        // All four must hold together: the bridge's own loading flag is off, the lease is usable,
        // the sync state is ready, and the auto pick matches the leased node id.
        return awaitStatus(s -> !vpn.managedLoading && s.optJSONObject("managedNode").optBoolean("leaseUsable")
                && "ready".equals(s.optJSONObject("managedSync").optString("state"))
                && s.optString("autoSelectedPublicNodeId").equals(s.optJSONObject("managedNode").optString("publicNodeId")));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void statusReportsManagedNodeAndModes() throws Exception {
        final JSONObject status = awaitLease();
        final JSONObject node = status.getJSONObject("managedNode");
        // The leased node is one of two countries, and its public id is 12 lowercase hex
        // characters; this matches the two public options counted at the end of this test.
        assertTrue(node.getString("countryCode").matches("HK|JP"));
        assertTrue(node.getString("publicNodeId").matches("[a-f0-9]{12}"));
        assertEquals("idle", status.getString("state"));
        assertTrue(status.getBoolean("coreAvailable"));
        assertEquals("fast", status.getString("requestedMode"));
        // A fresh status asks for fast mode, but nothing is applied until a tunnel is up.
        assertEquals("none", status.getString("appliedMode"));
        assertEquals("[\"fast\",\"global\",\"game\"]", status.getJSONArray("supportedModes").toString());
        assertEquals("server_managed_single_winner", status.getString("autoSelectionKind"));
        assertEquals(2, status.getJSONArray("publicNodeOptions").length());
    }

    /** Connects through the page and runs the service the system starts, up to tunnel up. */
    private ServiceController<SsVpnService> connectUp() throws Exception {
        vpn.connect();
        return runVpnService(() -> "tunnel_up".equals(json(vpn.getStatus()).optString("state")));
    }

    /** Runs the VPN service the app starts, as the system would, until the condition holds. */
    private ServiceController<SsVpnService> runVpnService(BooleanSupplier up) throws Exception {
        final List<ServiceController<SsVpnService>> service = new ArrayList<>();
        assertTrue(vpn.getStatus(), TestHost.await(() -> {
            // The start queue is read only while no service has been built, so only the first
            // start intent is turned into a service. Other intents taken before that are dropped.
            final Intent start = service.isEmpty() ? shadowOf(app).getNextStartedService() : null;
            if (start != null && SsVpnService.class.getName().equals(start.getComponent().getClassName())) {
                // Start flags 0 and start id 1 stand in for the system's first delivery of the
                // start command.
                service.add(Robolectric.buildService(SsVpnService.class, start).create().startCommand(0, 1));
            }
            return up.getAsBoolean();
        }, 20000));
        return service.get(0);
    }

    private void disconnect(ServiceController<SsVpnService> service) throws Exception {
        // disconnect answers at once with disconnecting. The final state only comes after the
        // service is destroyed, which the wait below observes.
        assertEquals("disconnecting", json(vpn.disconnect()).getString("state"));
        service.destroy();
        final JSONObject down = awaitStatus(s -> "disconnected".equals(s.optString("state")));
        assertFalse(down.getBoolean("tunnelUp"));
        assertFalse(SsVpnService.isRunning());
    }

    @Test
    public void freeConnectReachesTunnelUpAndDisconnectEndsDisconnected() throws Exception {
        final String leased = awaitLease().getJSONObject("managedNode").getString("publicNodeId");
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals("global", json(vpn.setRoutingMode("global")).getString("requestedMode"));
        final ServiceController<SsVpnService> service = connectUp();
        final JSONObject up = json(vpn.getStatus());
        assertTrue(up.getBoolean("tunnelUp"));
        // The active node is the one that was leased before connecting, and the mode requested
        // before connect is the one applied.
        assertEquals(leased, up.getString("activePublicNodeId"));
        assertEquals("global", up.getString("appliedMode"));
        assertEquals("Example Tunnel", TestHost.lastVpnConfig.session);
        // The IPv6 text is produced by InetAddress, so the expected string follows the platform's
        // own formatting of that address.
        assertEquals("[172.19.0.1/30, " + InetAddress.getByName("fdfe:dcba:9876::1").getHostAddress() + "/126]",
                TestHost.lastVpnConfig.addresses.toString());
        assertEquals(1500, TestHost.lastVpnConfig.mtu);
        assertEquals("tun0", service.get().tunName);
        // The service runs in the foreground with notification id 7302 on the vpn-status channel,
        // which needs the notification permission granted above.
        assertEquals(7302, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("vpn-status", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        disconnect(service);
    }

    @Test
    public void gameConnectRoutesOnlyOrAllButTheChosenApps() throws Exception {
        installApp("com.example.game", 10123);
        installApp("com.example.chat", 10124);
        awaitLease();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        json(vpn.setRoutingMode("game"));
        assertTrue(json(vpn.setGameRouting("{\"version\":1,\"rule\":\"only\","
                + "\"packages\":[\"com.example.game\",\"com.example.chat\"]}")).getBoolean("saved"));
        ServiceController<SsVpnService> service = connectUp();
        // Under "only", the app's own package is listed along with the chosen apps, and the chosen
        // apps appear sorted, chat before game.
        assertEquals(Arrays.asList(app.getPackageName(), "com.example.chat", "com.example.game"),
                TestHost.lastVpnConfig.allowedApplications);
        assertNull(TestHost.lastVpnConfig.disallowedApplications);
        disconnect(service);
        assertTrue(json(vpn.setGameRouting("{\"version\":1,\"rule\":\"except\","
                + "\"packages\":[\"com.example.game\",\"com.example.chat\"]}")).getBoolean("saved"));
        service = connectUp();
        // Under "except", only the chosen apps are listed, and the app's own package is not
        // excluded from the tunnel.
        assertEquals(Arrays.asList("com.example.chat", "com.example.game"),
                TestHost.lastVpnConfig.disallowedApplications);
        assertNull(TestHost.lastVpnConfig.allowedApplications);
        disconnect(service);
    }

    @Test
    public void bootConnectLeasesAFreeNodeAndTunnelsUp() throws Exception {
        final String leased = awaitLease().getJSONObject("managedNode").getString("publicNodeId");
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Boot connect must be enabled before the broadcast, or no BootConnectService start is
        // expected.
        assertEquals("saved", vpn.setBootConnectEnabled(true));
        json(vpn.setRoutingMode("global"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        final Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(BootConnectService.class.getName(), boot.getComponent().getClassName());
        // The boot starter is built and started by hand, in the same way runVpnService handles the
        // tunnel service.
        final ServiceController<BootConnectService> starter =
                Robolectric.buildService(BootConnectService.class, boot).create().startCommand(0, 1);
        // The host never announces a network: the service's own callback is handed the test host's.
        final ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        final Supplier<Optional<ConnectivityManager.NetworkCallback>> waiting = () -> shadowOf(manager)
                .getNetworkCallbacks().stream()
                .filter(callback -> callback.getClass().getEnclosingClass() == BootConnectService.class).findFirst();
        assertTrue(TestHost.await(() -> waiting.get().isPresent(), 5000));
        // The callback is handed the host's active network, which lets the boot path go on to
        // start the tunnel service.
        waiting.get().get().onAvailable(manager.getActiveNetwork());
        // The wait ends when the service reports running with a live instance whose tunnel
        // interface is tun0.
        final ServiceController<SsVpnService> service = runVpnService(() -> SsVpnService.isRunning()
                && SsVpnService.instance != null && "tun0".equals(SsVpnService.instance.tunName));
        final JSONObject session = SsVpnService.sessionSnapshot();
        assertEquals("global", session.getString("mode"));
        assertEquals(leased, session.getString("publicNodeId"));
        // The session the boot path started is recognised as its own by session id.
        assertTrue(BootConnectService.ownsSession(session.getLong("sessionId")));
        // The boot starter is destroyed before disconnecting, so only the tunnel service is left
        // to stop.
        starter.destroy();
        disconnect(service);
    }

    @Test
    public void countryChoiceIsSavedAndUnknownCountryRefused() throws Exception {
        awaitLease();
        final JSONObject chosen = json(vpn.loadPublicTestNode("JP"));
        // A supported country is written to xy_runtime under managed_selection, and the choice
        // switches the selection mode to manual.
        assertEquals("JP", prefs("xy_runtime").getString("managed_selection", ""));
        assertEquals("manual", chosen.getString("selectionMode"));
        assertEquals("managed_country_unsupported", json(vpn.loadPublicTestNode("ZZ")).getString("error"));
        // The refused country leaves the earlier saved choice in place.
        assertEquals("JP", prefs("xy_runtime").getString("managed_selection", ""));
    }

    @Test
    public void routingModeSavesGlobalAndGameAndRefusesUnknown() throws Exception {
        awaitLease();
        assertEquals("global", json(vpn.setRoutingMode("global")).getString("requestedMode"));
        assertEquals("global", prefs("vpn-routing").getString("mode", ""));
        assertEquals("game", json(vpn.setRoutingMode("game")).getString("requestedMode"));
        assertEquals("game", prefs("vpn-routing").getString("mode", ""));
        final JSONObject refused = json(vpn.setRoutingMode("turbo"));
        assertEquals("mode_unsupported", refused.getString("error"));
        // A refused mode still reports the mode in force, game, and leaves the saved mode
        // untouched.
        assertEquals("game", refused.getString("requestedMode"));
        assertEquals("game", prefs("vpn-routing").getString("mode", ""));
    }

    /** Installs an app under its own uid; the bridge checks a chosen app's uid, and this app's own. */
    private void installApp(String name, int uid) throws Exception {
        final PackageManager pm = app.getPackageManager();
        final PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setPackagesForUid(uid, name);
        // Maps this app's uid, read from its own ApplicationInfo, back to its own package, next to
        // the mapping for the installed app.
        shadowOf(pm).setPackagesForUid(pm.getApplicationInfo(app.getPackageName(), 0).uid, app.getPackageName());
    }

    @Test
    public void gameRoutingSavesValidListAndRefusesSelfAndUninstalled() throws Exception {
        installApp("com.example.game", 10123);
        final String self = app.getPackageName();

        final JSONObject saved = json(vpn.setGameRouting(
                "{\"version\":1,\"rule\":\"only\",\"packages\":[\"com.example.game\"]}"));
        assertTrue(saved.toString(), saved.getBoolean("saved"));
        final String stored = "{\"version\":1,\"rule\":\"only\",\"packages\":[\"com.example.game\"]}";
        // The stored text is the normalised JSON of the selection, in the same form it was given
        // here.
        assertEquals(stored, prefs("vpn-game-routing").getString("selection", ""));
        assertEquals("game_selection_self_excluded", json(vpn.setGameRouting(
                "{\"version\":1,\"rule\":\"except\",\"packages\":[\"" + self + "\"]}")).getString("error"));
        assertEquals("game_selection_uninstalled", json(vpn.setGameRouting(
                "{\"version\":1,\"rule\":\"only\",\"packages\":[\"com.example.absent\"]}")).getString("error"));
        // Both refusals leave the earlier saved selection in place.
        assertEquals(stored, prefs("vpn-game-routing").getString("selection", ""));
    }

    @Test
    public void ipQueryAndConnectivityWithoutVerifiedSessionAreUnavailable() {
        // With no tunnel session, both queries answer unavailable with vpn_unavailable, and passed
        // is null rather than false.
        final JSONObject ip = json(vpn.queryIp());
        assertEquals("unavailable", ip.optString("state"));
        assertEquals("vpn_unavailable", ip.optString("error"));
        final JSONObject check = json(vpn.testConnectivity());
        assertEquals("unavailable", check.optString("state"));
        assertEquals("vpn_unavailable", check.optString("error"));
        assertTrue(check.isNull("passed"));
    }

    @Test
    public void bootConnectSavesOrAsksForPermission() {
        assertEquals("saved", vpn.setBootConnectEnabled(true));
        assertTrue(vpn.getBootConnectEnabled());
        final long before = BootConnectService.generation.get();
        assertEquals("saved", vpn.setBootConnectEnabled(false));
        assertFalse(vpn.getBootConnectEnabled());
        // Disabling raises the generation by exactly one.
        assertEquals(before + 1, BootConnectService.generation.get());
        // A non-null prepare intent means VPN consent is missing, so enabling is refused with
        // permission_required instead of being saved.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        assertEquals("permission_required", vpn.setBootConnectEnabled(true));
    }

    @Test
    public void paidCountryAndPaidConnectEndBehindThePurchaseCheck() throws Exception {
        awaitLease();
        assertEquals("MEMBERSHIP_REQUIRED", json(vpn.selectPaidCountry("JP")).getString("error"));
        // A member as the membership server would report one: the paid pool and the paid trust
        // key still refuse, so nothing starts.
        AccountMembershipState.value = new AccountMembershipState.Snapshot(
                AccountSessionStore.REVISION.get(), true, SystemClock.elapsedRealtime() + 3_600_000L, false);
        assertEquals("PAID_POOL_EMPTY", json(vpn.selectPaidCountry("JP")).getString("error"));
        final JSONObject paid = json(vpn.connect());
        assertEquals("PAID_TRUST_UNCONFIGURED", paid.getString("error"));
        assertEquals("error", paid.getString("state"));
        // The paid connect fails before any service start is requested.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void paidAutoCountryRule() throws Exception {
        final JSONArray readings = new JSONArray("[{\"countryCode\":\"HK\",\"state\":\"success\",\"elapsedMs\":80},"
                + "{\"countryCode\":\"SG\",\"state\":\"success\",\"elapsedMs\":45},"
                + "{\"countryCode\":\"JP\",\"state\":\"success\",\"elapsedMs\":45},"
                + "{\"countryCode\":\"US\",\"state\":\"failed\",\"elapsedMs\":1},"
                + "{\"countryCode\":\"TW\",\"state\":\"success\",\"elapsedMs\":5}]");
        // Among the candidates HK, JP, SG and US, the failed US reading and the TW reading, which
        // is not a candidate, are ignored. SG and JP tie at 45 ms, and JP is chosen even though
        // SG's reading comes first.
        assertEquals("JP", NativeVpnBridge.paidAutoCountry(Arrays.asList("HK", "JP", "SG", "US"), readings));
        // With no readings the pick is not simply the list's first entry: [US, HK] gives HK, and
        // [US, SG, JP] gives JP.
        assertEquals("HK", NativeVpnBridge.paidAutoCountry(Arrays.asList("US", "HK"), new JSONArray()));
        assertEquals("JP", NativeVpnBridge.paidAutoCountry(Arrays.asList("US", "SG", "JP"), new JSONArray()));
        // With no candidates, the result is an empty string regardless of the readings.
        assertEquals("", NativeVpnBridge.paidAutoCountry(Collections.emptyList(), readings));
    }

    @Test
    public void gameSelectionParseRules() throws Exception {
        final GameRoutingSelection parsed = GameRoutingSelection.parse(
                "{\"version\":1,\"rule\":\"except\",\"packages\":[\"org.b.app\",\"com.a.app\"]}");
        // The parser sorts packages, so org.b.app and com.a.app come back as com.a.app and
        // org.b.app, and a reparse of its own JSON is the same selection.
        assertEquals(Arrays.asList("com.a.app", "org.b.app"), parsed.packages);
        assertTrue(parsed.sameAs(GameRoutingSelection.parse(parsed.json().toString())));
        // Each entry breaks one rule: a non-integer version, a non-string rule, an unknown rule, a
        // duplicate package, a name with no dot, a segment that starts with a digit, and a
        // non-string package. All are reported with the same message.
        for (String bad : new String[] {
                "{\"version\":1.0,\"rule\":\"only\",\"packages\":[]}",
                "{\"version\":1,\"rule\":1,\"packages\":[]}",
                "{\"version\":1,\"rule\":\"all\",\"packages\":[]}",
                "{\"version\":1,\"rule\":\"only\",\"packages\":[\"com.a\",\"com.a\"]}",
                "{\"version\":1,\"rule\":\"only\",\"packages\":[\"nodot\"]}",
                "{\"version\":1,\"rule\":\"only\",\"packages\":[\"com.1a\"]}",
                "{\"version\":1,\"rule\":\"only\",\"packages\":[7]}"}) {
            try {
                GameRoutingSelection.parse(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("game_selection_invalid", expected.getMessage());
            }
        }
    }

    @Test
    public void ipAndConnectivityQueryRules() {
        final IpQueryState ip = new IpQueryState();
        final long id = ip.begin(true);
        // Before succeed, copyError reports ip_not_ready for the current id. After success it
        // returns an empty string, and the next id, not yet issued, is stale_request.
        assertEquals("ip_not_ready", ip.copyError(Long.toString(id)));
        assertTrue(ip.succeed(id, "198.51.100.7", "2026-01-01T00:00:00Z"));
        assertEquals("", ip.copyError(Long.toString(id)));
        assertEquals("stale_request", ip.copyError(Long.toString(id + 1)));
        // The id must be plain decimal text: a leading zero, a negative value, a value too large
        // for a long, or null all give invalid_request_id.
        for (String bad : new String[] {"0" + id, "-1", "9999999999999999999", null}) {
            assertEquals("invalid_request_id", ip.copyError(bad));
        }
        // Cancelling with id 0 still moves the snapshot to cancelled.
        ip.cancel(0L);
        assertEquals("cancelled", ip.snapshot().state);

        final ConnectivityQueryState check = new ConnectivityQueryState();
        final long first = check.begin(true);
        check.fail(first, "timeout");
        // The first request on a fresh state has id 1. A failure reports passed false, with
        // observedAt and elapsedMs null and the given error.
        assertEquals("{\"schemaVersion\":1,\"requestId\":\"1\",\"state\":\"failed\",\"trafficScope\":\"device_vpn\","
                + "\"networkScope\":\"vpn\",\"measurement\":\"https_request\",\"passed\":false,\"observedAt\":null,"
                + "\"elapsedMs\":null,\"error\":\"timeout\"}", ConnectivityDiagnostic.format(check.snapshot()));
        final long second = check.begin(true);
        // An end reading of 5 before a start of 10 is refused, and the attempt is recorded as
        // query_failed.
        assertFalse(check.complete(second, 10L, 5L, "2026-01-01T00:00:00Z"));
        assertEquals("query_failed", check.snapshot().error);
        final long third = check.begin(true);
        // From 0 to 350,900,000 the elapsed time is reported as 350 ms, so the difference is in
        // nanoseconds and is truncated rather than rounded.
        assertTrue(check.complete(third, 0L, 350_900_000L, "2026-01-01T00:00:00Z"));
        assertEquals(Long.valueOf(350L), check.snapshot().elapsedMs);
        assertEquals(Boolean.TRUE, check.snapshot().passed);
    }
}
