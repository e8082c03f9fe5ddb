/*
 * Tests of the VPN core and service as the app calls them: SingBoxVpnCore starts, and stops, a
 * session that SsVpnService runs on the libbox stand-in.
 */
package com.example.vpnpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs in the Robolectric sandbox with the host network and VpnService.Builder shadows, so the
 * service's connections go through the JVM and address text reaches the builder as InetAddress
 * values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.HostNetwork.class, TestHost.HostVpnBuilder.class})
public class VpnCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SingBoxVpnCore core;

    @Before
    public void setUp() throws Exception {
        // install() comes first because it sets the supported ABI to arm64-v8a and clears the
        // service statics; the core built after it loads against that ABI, and the ABI test below
        // shows a core built under another one fails to load.
        TestHost.install();
        core = new SingBoxVpnCore(app);
    }

    // Each call builds a new object, so a test that changes the method does not affect later
    // calls.
    private static JSONObject shadowsocks() throws Exception {
        return new JSONObject().put("server", "192.0.2.7").put("server_port", 8388)
                .put("method", "aes-256-gcm").put("password", "secret");
    }

    /** Runs a call off the main thread, as the bridge does; what it throws lands in the result. */
    private static Thread background(ThrowingRunnable call, AtomicReference<Throwable> result) {
        // Catching Throwable also captures assertion errors; the result stays null when the call
        // returns normally.
        final Thread thread = new Thread(() -> {
            try { call.run(); } catch (Throwable error) { result.set(error); }
        });
        thread.start();
        return thread;
    }

    interface ThrowingRunnable { void run() throws Exception; }

    /** Connects in global mode and runs the service the system would start, up to tunnel up. */
    private ServiceController<SsVpnService> connect() throws Exception {
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // The caller thread is joined only after the service has been built and started, so
        // startRouted may wait for the service without stalling the main looper that await idles
        // here.
        final Thread caller = background(() -> core.startRouted(app, "shadowsocks", shadowsocks(),
                "global", "0123456789ab", () -> true), failure);
        final AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedService removes the intent it returns, so updateAndGet keeps the first
        // non-null one instead of polling it again and getting null.
        assertTrue(TestHost.await(() -> started.updateAndGet(
                i -> i != null ? i : shadowOf(app).getNextStartedService()) != null, 5000));
        final ServiceController<SsVpnService> service =
                Robolectric.buildService(SsVpnService.class, started.get()).create().startCommand(0, 1);
        caller.join(10000);
        assertNull(failure.get());
        return service;
    }

    /** Stops through the core and lets the system destroy the service, as stopSelf would. */
    private void stop(ServiceController<SsVpnService> service) throws Exception {
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final Thread caller = background(() -> core.stop("bridge_close"), failure);
        // The service sets stopQueued when it asks to stop itself; destroy then stands in for the
        // system tearing it down.
        assertTrue(TestHost.await(() -> service.get().stopQueued.get(), 5000));
        service.destroy();
        caller.join(10000);
        assertNull(failure.get());
    }

    /** Asserts that the call fails with the code and that no session or service came of it. */
    private void refused(String code, ThrowingRunnable call) throws Exception {
        // fail throws an AssertionError, which is not an Exception, so a call that does not throw
        // still fails the test rather than being caught.
        try {
            call.run();
            fail(code);
        } catch (Exception expected) {
            assertEquals(code, expected.getMessage());
        }
        // After a refusal no service intent may be queued and no session may be running.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(SsVpnService.isRunning());
    }

    @Test
    public void fastModeEndsWithoutRoutingRules() throws Exception {
        refused("routing_rules_unavailable", () -> core.startRouted(app, "shadowsocks", shadowsocks(), "fast",
                "0123456789ab", () -> true));
    }

    @Test
    public void unsupportedProfileProtocolOrCoreEndsUnsupported() throws Exception {
        refused("unsupported_profile", () -> core.startRouted(app, "shadowsocks",
                shadowsocks().put("method", "rc4-md5"), "global", "0123456789ab", () -> true));
        refused("unsupported_profile", () -> core.startRouted(app, "wireguard", shadowsocks(), "global",
                "0123456789ab", () -> true));
        // With only x86_64 reported, a core constructed now records a load failure, offers no
        // protocols and refuses any start.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        final SingBoxVpnCore other = new SingBoxVpnCore(app);
        assertEquals("core_load:version_or_abi_mismatch", other.loadFailure);
        assertEquals(0, other.supportedProtocols().length);
        refused("unsupported_profile", () -> other.startRouted(app, "shadowsocks", shadowsocks(), "global",
                "0123456789ab", () -> true));
    }

    @Test
    public void startNeedsConsentAGateAndAFreeSlot() throws Exception {
        refused("start_cancelled", () -> core.startRouted(app, "shadowsocks", shadowsocks(), "global",
                "0123456789ab", () -> false));
        // A non-null prepare result means the VPN consent dialog is still needed, so the start is
        // refused and the diagnostic keeps that code.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
        refused("permission_required", () -> core.startRouted(app, "shadowsocks", shadowsocks(), "global",
                "0123456789ab", () -> true));
        assertEquals("permission_required", core.startupDiagnostic().getString("firstFailureCode"));
        ShadowVpnService.setPrepareResult(null);
        // With a session running, a second start fails with session_busy instead of the refusals
        // above.
        final ServiceController<SsVpnService> service = connect();
        try {
            core.startRouted(app, "shadowsocks", shadowsocks(), "global", "0123456789ab", () -> true);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("session_busy", expected.getMessage());
        }
        stop(service);
    }

    @Test
    public void unverifiedSessionStopsWithTheVerificationError() throws Exception {
        final ServiceController<SsVpnService> service = connect();
        // Without any verification set up in this test, the session fails its HTTPS check and the
        // service queues its own stop; the core then reports that failure as both the verification
        // error and the first failure code.
        assertTrue(TestHost.await(() -> service.get().stopQueued.get(), 10000));
        service.destroy();
        assertTrue(TestHost.await(() -> SsVpnService.active == null, 5000));
        assertEquals("failed", core.verificationState());
        assertEquals("https_verification_failed", core.verificationError());
        assertEquals("https_verification_failed", core.startupDiagnostic().getString("firstFailureCode"));
        assertFalse(SsVpnService.internetVerified());
    }
}
