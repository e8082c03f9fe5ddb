/*
 * Kind 0 acquires a paid grant and starts the routed core in the routing mode in detail, leaving the
 * bridge at "tunnel_up" or failing it with a mapped code. The order is fixed: validate the session
 * under the identity lock, check membership, acquire the grant, record the profile under the
 * bridge lock, start the core, then confirm the service runs. Any other kind records a successful
 * IP query for the given generation and detail.
 */
package com.example.vpnpreview;

import android.os.SystemClock;

import java.io.IOException;
import java.time.Instant;

import javax.net.ssl.SSLException;

public final class VpnBridgeRunTask implements Runnable {
    public final int kind; public final NativeVpnBridge bridge; public final long generation; public final String detail;
    public VpnBridgeRunTask(NativeVpnBridge bridge, long generation, String detail, int kind) {
        this.kind = kind; this.bridge = bridge; this.generation = generation; this.detail = detail;
    }
    @Override public void run() {
        switch (kind) {
            case 0 -> {
        String mode = detail;
        // Captured before any work so a failure can be compared with the startup session that
        // existed before the core start.
        long failedStartupSession = bridge.startupSessionId();
        // Set once the grant is held; later failures are reported as core start failures.
        boolean coreStarting = false;
        Throwable failure;
        try {
            // The revision is read before loading the session; if it changes while loading, the
            // session may belong to a different entitlement and the start is refused.
            long entitlementRevision = AccountSessionStore.REVISION.get();
            AccountSessionStore.Session current;
            synchronized (AccountIdentityLock.LOCK) {
                current = new AccountSessionStore(bridge.activity).valid();
                if (entitlementRevision != AccountSessionStore.REVISION.get()) {
                    throw new PaidAccessClient.Failure("account_session_changed");
                }
            }
            if (current == null) { throw new PaidAccessClient.Failure("ACCOUNT_SESSION_INVALID"); }
            long membershipElapsed = SystemClock.elapsedRealtime();
            // Only decision 2 allows a paid start; any other value fails as expired or as not a
            // member.
            if (AccountMembershipState.decision(entitlementRevision, membershipElapsed) != 2) {
                throw new PaidAccessClient.Failure(AccountMembershipState.isExpired(
                        entitlementRevision, membershipElapsed) ? "MEMBERSHIP_EXPIRED"
                        : "MEMBERSHIP_REQUIRED");
            }
            PaidAccessClient.Grant grant = new PaidAccessClient(bridge.activity).acquire(
                    new PaidAccessClient.Identity(current, entitlementRevision));
            synchronized (bridge) {
                // A stale task stops here without failing the newer session.
                if (bridge.closed || bridge.generation != generation) { return; }
                bridge.profileId = grant.lease.profileHash.substring(0, 12);
                bridge.protocol = "trojan";
            }
            coreStarting = true;
            // Sampled again just before the start so the failure mapping compares against the
            // session this start opens.
            failedStartupSession = bridge.startupSessionId();
            bridge.core.startPaidRouted(bridge.activity.getApplicationContext(), grant, mode,
                    new VpnBridgeReadyCheck(bridge, generation, grant, 1));
            synchronized (bridge) {
                if (!bridge.closed && bridge.generation == generation) {
                    bridge.observedSessionId = bridge.startupSessionId();
                    // The core call returned but the service is down, so it counts as a failure.
                    if (!SsVpnService.isRunning()) { bridge.fail("core_not_running"); return; }
                    bridge.state = "tunnel_up"; bridge.error = ""; bridge.publish(); bridge.onCoreState();
                }
            }
            return;
        } catch (Exception | LinkageError error) { failure = error; }
        synchronized (bridge) {
            if (bridge.closed || bridge.generation != generation) { return; }
            String code;
            // Paid failures keep their own code; failures after the grant go through the startup
            // diagnostic mapping; earlier ones are classified by exception type.
            if (failure instanceof PaidAccessClient.Failure paid) {
                code = paid.code;
            } else if (coreStarting) {
                long currentStartupSession = bridge.startupSessionId();
                SafeVpnDiagnostic.Startup latestStartup = SsVpnService.latestStartup;
                code = NativeVpnBridge.managedStartFailure(failure, failedStartupSession,
                        currentStartupSession, latestStartup == null ? "" : latestStartup.failureCode);
            } else {
                // SSLException is tested before IOException because it is a subclass and would
                // otherwise map to "PAID_NETWORK_UNAVAILABLE".
                code = failure instanceof SSLException ? "tls_failed"
                        : failure instanceof IOException ? "PAID_NETWORK_UNAVAILABLE"
                        : "PAID_AUTH_REJECTED";
            }
            // An empty pool leaves a paid upgrade reconnect and a paid refresh pending before the
            // failure is published.
            if ("PAID_POOL_EMPTY".equals(code)) { bridge.pendingUpgradePaidReconnect = true;
                bridge.paidRefreshRequested = true; }
            bridge.fail(code);
        }
            }
            default -> bridge.ipQuery.succeed(generation, detail, Instant.now().toString());
        }
    }
}
