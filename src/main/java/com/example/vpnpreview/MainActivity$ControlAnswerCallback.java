/*
 * Callback that receives a page script's answer and turns a confirmed browser-control action into
 * a VPN connect or disconnect. It holds the activity, the control session, the epoch read when the
 * script was sent and the requested action. It checks all of them again when the answer arrives,
 * because the page or the session may have changed in between.
 */
package com.example.vpnpreview;

import android.webkit.ValueCallback;

import java.util.HashSet;

public final /* synthetic */ class MainActivity$ControlAnswerCallback implements ValueCallback {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ BrowserControlSession f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ BrowserControlSession.Action f$3;

    public /* synthetic */ MainActivity$ControlAnswerCallback(MainActivity mainActivity, BrowserControlSession browserControlSession, long epoch, BrowserControlSession.Action action) {
        this.f$0 = mainActivity;
        this.f$1 = browserControlSession;
        this.f$2 = epoch;
        this.f$3 = action;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        MainActivity mainActivity = this.f$0;
        BrowserControlSession browserControlSession = this.f$1;
        long epoch = this.f$2;
        BrowserControlSession.Action action = this.f$3;
        // The script result arrives as a string. Only the exact text true passes, so null or any
        // other value does nothing.
        String str = (String) obj;
        // Only act when the page confirmed and the same control session is still current
        if ("true".equals(str) && mainActivity.hostResumed && mainActivity.browserControl == browserControlSession && browserControlSession.operationEpoch == epoch && browserControlSession.controlsActive(mainActivity) && action != BrowserControlSession.Action.OPEN_MODE && mainActivity.browserVpnState().permits(action)) {
            // STOP disconnects. Every other allowed action connects, because the test above has
            // already ruled out OPEN_MODE.
            if (action == BrowserControlSession.Action.STOP) {
                mainActivity.vpnBridge.disconnect();
            } else {
                mainActivity.vpnBridge.connect();
            }
        }
    }
}
