/*
 * Callback that receives a page script's answer and turns a confirmed browser-control action into
 * a VPN connect or disconnect. It holds the activity, the control session, the epoch read when the
 * script was sent and the requested action. It checks all of them again when the answer arrives,
 * because the page or the session may have changed in between.
 */
package com.example.vpnpreview;

import android.webkit.ValueCallback;

import java.util.HashSet;

public final class MainActivity$ControlAnswerCallback implements ValueCallback {
    public final MainActivity mainActivity;
    public final BrowserControlSession browserControlSession;
    public final long epoch;
    public final BrowserControlSession.Action action;

    public MainActivity$ControlAnswerCallback(MainActivity mainActivity, BrowserControlSession browserControlSession, long epoch, BrowserControlSession.Action action) {
        this.mainActivity = mainActivity;
        this.browserControlSession = browserControlSession;
        this.epoch = epoch;
        this.action = action;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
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
