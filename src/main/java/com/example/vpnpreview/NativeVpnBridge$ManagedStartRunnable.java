/*
 * Worker Runnable that starts one managed VPN candidate through SingBoxVpnCore.startRouted and
 * then settles NativeVpnBridge's state for that attempt. It stamps WORKER_START and START_RETURN
 * on the optional ConnectAttemptTiming. After the start returns, it checks under the bridge lock
 * that the bridge is still open and its generation still equals f$5 before touching state. Success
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
    public final NativeVpnBridge f$0;
    public final ConnectAttemptTiming f$1;
    public final int f$2;
    public final ManagedNodeRepository.Entry f$3;
    public final String f$4;
    public final long f$5;

    public NativeVpnBridge$ManagedStartRunnable(NativeVpnBridge nativeVpnBridge, ConnectAttemptTiming connectAttemptTiming, int candidate, ManagedNodeRepository.Entry entry, String route, long generation) {
        this.f$0 = nativeVpnBridge;
        this.f$1 = connectAttemptTiming;
        this.f$2 = candidate;
        this.f$3 = entry;
        this.f$4 = route;
        this.f$5 = generation;
    }

    @Override
    public final void run() {
        // The session id is read before the start so that managedStartFailure can compare it with
        // the id current after a failure.
        long startupSessionId = this.f$0.startupSessionId();
        Throwable failure;
        try {
            if (this.f$1 != null) {
                this.f$1.candidateMark(this.f$2, ConnectAttemptTiming.Event.WORKER_START, NativeVpnBridge.monotonicMillis());
            }
            VpnCore vpnCore = this.f$0.core;
            Context context = this.f$0.activity.getApplicationContext();
            String protocol = this.f$3.protocol;
            JSONObject profile = this.f$3.profile;
            String publicId = this.f$3.publicId;
            VpnBridgeReadyCheck callback = new VpnBridgeReadyCheck(this.f$0, this.f$5, this.f$3, 0);
            // The cast assumes the core is a SingBoxVpnCore. Any other core throws
            // ClassCastException, which the Exception handler below turns into a failure code.
            SingBoxVpnCore singBoxVpnCore = (SingBoxVpnCore)vpnCore;
            singBoxVpnCore.startRouted(context, protocol, profile, this.f$4, publicId, callback);
            synchronized (this.f$0) {
                // A newer attempt or a close makes this result stale.
                if (this.f$0.closed || this.f$0.generation != this.f$5) {
                    return;
                }
                // The id seen after start is stored on the bridge as observedSessionId and is also
                // bound to the timing candidate.
                long sessionId = this.f$0.observedSessionId = this.f$0.startupSessionId();
                if (this.f$1 != null) {
                    SingBoxVpnCore startedCore = (SingBoxVpnCore)this.f$0.core;
                    this.f$1.bindSession(this.f$2, sessionId, NativeVpnBridge.candidateTimingDiagnostic(startedCore.startupDiagnostic()).toString());
                    this.f$1.candidateMark(this.f$2, ConnectAttemptTiming.Event.START_RETURN, NativeVpnBridge.monotonicMillis());
                }
                // A normal return while the service is not running first settles the managed
                // terminal. An error already in state is then republished rather than replaced.
                if (!SsVpnService.isRunning()) {
                    this.f$0.settleManagedTerminal();
                    if (!"error".equals(this.f$0.state)) {
                        this.f$0.fail("core_not_running");
                        return;
                    }
                    this.f$0.publish();
                    return;
                }
                this.f$0.state = "tunnel_up";
                this.f$0.error = "";
                this.f$0.publish();
                this.f$0.onCoreState();
                return;
            }
        }
        catch (Exception exception) {
            failure = exception;
        }
        catch (LinkageError linkageError) {
            failure = linkageError;
        }
        synchronized (this.f$0) {
            if (this.f$0.closed || this.f$0.generation != this.f$5) {
                return;
            }
            long currentSessionId = this.f$0.startupSessionId();
            SafeVpnDiagnostic.Startup startup = SsVpnService.latestStartup;
            // A null latestStartup is passed on as an empty failure code.
            String startupFailure = startup == null ? "" : startup.failureCode;
            String failureCode = NativeVpnBridge.managedStartFailure(failure, startupSessionId, currentSessionId, startupFailure);
            this.f$0.bridgeFailure = failureCode;
            String message = failure.getMessage();
            // Only short identifier-like messages are logged verbatim.
            boolean safeMessage = message != null && message.matches("[a-zA-Z0-9_]{1,80}");
            StringBuilder stringBuilder = new StringBuilder().append(failureCode).append(" detail=");
            SingBoxVpnCore singBoxVpnCore = (SingBoxVpnCore)this.f$0.core;
            String detail = SsVpnService.lastDiagnostic;
            // An empty lastDiagnostic falls back to the core's loadFailure for the detail field.
            if (detail.isEmpty()) {
                detail = singBoxVpnCore.loadFailure;
            }
            String logLine = stringBuilder.append(detail).append(" ex=").append(failure.getClass().getSimpleName()).append(" msg=").append(safeMessage ? message : new StringBuilder().append("unsafe:").append(message != null ? message.length() : 0).toString()).toString();
            Log.w("XygVpnStart", logLine);
            this.f$0.fail(failureCode);
        }
    }
}
