/*
 * Worker Runnable that starts one managed VPN candidate through SingBoxVpnCore.startRouted and
 * then settles NativeVpnBridge's state for that attempt. It stamps WORKER_START and START_RETURN
 * on the optional ConnectAttemptTiming. After the start returns, it checks under the bridge lock
 * that the bridge is still open and at this attempt's generation before touching state. Success
 * sets tunnel_up, publishes and calls onCoreState. A return while SsVpnService is not running ends
 * in core_not_running, unless the bridge already shows an error. Exceptions and LinkageErrors are
 * mapped to a failure code, logged and passed to fail.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class NativeVpnBridge$ManagedStartRunnable
implements Runnable {
    public final NativeVpnBridge bridge;
    public final ConnectAttemptTiming timing;
    public final int candidate;
    public final ManagedNodeRepository.Entry entry;
    public final String route;
    public final long generation;

    public NativeVpnBridge$ManagedStartRunnable(NativeVpnBridge bridge, ConnectAttemptTiming timing, int candidate, ManagedNodeRepository.Entry entry, String route, long generation) {
        this.bridge = bridge;
        this.timing = timing;
        this.candidate = candidate;
        this.entry = entry;
        this.route = route;
        this.generation = generation;
    }

    @Override
    public final void run() {
        // The session id is read before the start so that managedStartFailure can compare it with
        // the id current after a failure.
        long startupSessionId = this.bridge.startupSessionId();
        Throwable failure;
        try {
            if (this.timing != null) {
                this.timing.candidateMark(this.candidate, ConnectAttemptTiming.Event.WORKER_START, NativeVpnBridge.monotonicMillis());
            }
            VpnCore vpnCore = this.bridge.core;
            Context context = this.bridge.activity.getApplicationContext();
            String protocol = this.entry.protocol;
            JSONObject profile = this.entry.profile;
            String publicId = this.entry.publicId;
            VpnBridgeReadyCheck callback = new VpnBridgeReadyCheck(this.bridge, this.generation, this.entry, 0);
            // The cast assumes the core is a SingBoxVpnCore. Any other core throws
            // ClassCastException, which the Exception handler below turns into a failure code.
            SingBoxVpnCore singBoxVpnCore = (SingBoxVpnCore)vpnCore;
            singBoxVpnCore.startRouted(context, protocol, profile, this.route, publicId, callback);
            synchronized (this.bridge) {
                // A newer attempt or a close makes this result stale.
                if (this.bridge.closed || this.bridge.generation != this.generation) {
                    return;
                }
                // The id seen after start is stored on the bridge as observedSessionId and is also
                // bound to the timing candidate.
                long sessionId = this.bridge.observedSessionId = this.bridge.startupSessionId();
                if (this.timing != null) {
                    SingBoxVpnCore startedCore = (SingBoxVpnCore)this.bridge.core;
                    this.timing.bindSession(this.candidate, sessionId, NativeVpnBridge.candidateTimingDiagnostic(startedCore.startupDiagnostic()).toString());
                    this.timing.candidateMark(this.candidate, ConnectAttemptTiming.Event.START_RETURN, NativeVpnBridge.monotonicMillis());
                }
                // A normal return while the service is not running first settles the managed
                // terminal. An error already in state is then republished rather than replaced.
                if (!SsVpnService.isRunning()) {
                    this.bridge.settleManagedTerminal();
                    if (!"error".equals(this.bridge.state)) {
                        this.bridge.fail("core_not_running");
                        return;
                    }
                    this.bridge.publish();
                    return;
                }
                this.bridge.state = "tunnel_up";
                this.bridge.error = "";
                this.bridge.publish();
                this.bridge.onCoreState();
                return;
            }
        }
        catch (Exception exception) {
            failure = exception;
        }
        catch (LinkageError linkageError) {
            failure = linkageError;
        }
        synchronized (this.bridge) {
            if (this.bridge.closed || this.bridge.generation != this.generation) {
                return;
            }
            long currentSessionId = this.bridge.startupSessionId();
            SafeVpnDiagnostic.Startup startup = SsVpnService.latestStartup;
            // A null latestStartup is passed on as an empty failure code.
            String startupFailure = startup == null ? "" : startup.failureCode;
            String failureCode = NativeVpnBridge.managedStartFailure(failure, startupSessionId, currentSessionId, startupFailure);
            this.bridge.bridgeFailure = failureCode;
            String message = failure.getMessage();
            // Only short identifier-like messages are logged verbatim.
            boolean safeMessage = message != null && message.matches("[a-zA-Z0-9_]{1,80}");
            StringBuilder stringBuilder = new StringBuilder().append(failureCode).append(" detail=");
            SingBoxVpnCore singBoxVpnCore = (SingBoxVpnCore)this.bridge.core;
            String detail = SsVpnService.lastDiagnostic;
            // An empty lastDiagnostic falls back to the core's loadFailure for the detail field.
            if (detail.isEmpty()) {
                detail = singBoxVpnCore.loadFailure;
            }
            String logLine = stringBuilder.append(detail).append(" ex=").append(failure.getClass().getSimpleName()).append(" msg=").append(safeMessage ? message : new StringBuilder().append("unsafe:").append(message != null ? message.length() : 0).toString()).toString();
            Log.w("XygVpnStart", logLine);
            this.bridge.fail(failureCode);
        }
    }
}
