/*
 * Runnable for a browser control session bound to one epoch. Kind 0 runs a queued inline VPN
 * action: it claims the action if the session is still live and the VPN state permits it, then
 * either stops directly or asks the page for game-mode capability and hands the answer to
 * InlineStartCallback. Other kinds ask the page for menu state and pass the answer to
 * JsResultCallback.
 */
package com.example.vpnpreview;

public final class BrowserSessionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final BrowserControlSession session;
    public final long epoch;

    public BrowserSessionRunnable(MainActivity activity, BrowserControlSession session, long epoch, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.epoch = epoch;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                long now = android.os.SystemClock.elapsedRealtime();
                BrowserControlSession.Action action = null;
                // The queued action runs only within 15 s of queuing and never before queuedAt;
                // for example, queuedAt 10000 still runs at 25000 (difference 15000) but not at
                // 25001.
                if (session.phase == BrowserControlSession.Phase.INLINE_QUEUED
                        && session.inlineLive(activity, epoch, now, true)
                        && now >= session.queuedAt && now - session.queuedAt <= BrowserControlSession.OPERATION_TIMEOUT_MS
                        && activity.browserVpnState().permits(session.action)) {
                    session.phase = BrowserControlSession.Phase.INLINE_RUNNING;
                    action = session.action;
                    // Moving to INLINE_RUNNING and clearing the action means a second run of this
                    // task cannot start it again.
                    session.action = null;
                } else if (session.operationEpoch == epoch
                        && session.phase == BrowserControlSession.Phase.INLINE_QUEUED) {
                    // A queued entry of this same epoch that expired or was refused is closed out;
                    // a newer epoch is left untouched.
                    session.finishInline(activity, epoch);
                }
                if (action != null) {
                    if (!activity.inlineShellReady()) {
                        session.finishInline(activity, epoch);
                    } else if (action == BrowserControlSession.Action.STOP) {
                        activity.clearInlineOrigin();
                        activity.vpnBridge.disconnect();
                        session.finishInline(activity, epoch);
                    } else {
                        // The command generation is read before the async script so
                        // InlineStartCallback can drop the start if another VPN command ran in the
                        // meantime.
                        long commandGeneration = activity.vpnBridge.browserCommandGeneration();
                        activity.webView.evaluateJavascript(
                                "(()=>{try{return !!(window.XiaoyaoVpn && "
                                        + "window.XiaoyaoVpn.getStatus().modeCapabilities.game===true)}"
                                        + "catch(e){return false}})()",
                                new InlineStartCallback(activity, session, epoch, commandGeneration));
                    }
                }
            }
            default -> {
                if (activity.inlineShellReady()) {
                    if (session.menuReadCurrent(activity, epoch, android.os.SystemClock.elapsedRealtime())) {
                        // The script yields false when game capability is reported and null
                        // otherwise, including when reading the status throws.
                        activity.webView.evaluateJavascript(
                                "(()=>{try{const s=window.XiaoyaoVpn&&window.XiaoyaoVpn.getStatus();"
                                        + "return s&&s.modeCapabilities&&s.modeCapabilities.game===true?false:null}"
                                        + "catch(e){return null}})()",
                                new JsResultCallback(activity, session, epoch, 0));
                    }
                }
            }
        }
    }
}
