/*
 * Last step of an inline VPN start: takes the page's answer on game-mode capability and, if the
 * session, shell, command generation and VPN state all still allow it, records this session as the
 * inline origin and connects. Every path ends the inline phase through finishInline.
 */
package com.example.vpnpreview;

import android.webkit.ValueCallback;
import android.widget.Toast;

public final class InlineStartCallback implements ValueCallback {
    public final MainActivity activity;
    public final BrowserControlSession session;
    public final long epoch;
    public final long generation;

    public InlineStartCallback(MainActivity activity, BrowserControlSession session, long epoch, long generation) {
        this.activity = activity;
        this.session = session;
        this.epoch = epoch;
        this.generation = generation;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        // Any change since the probe was sent, such as a newer epoch, a shell no longer ready,
        // another VPN command or a state that forbids START, ends the phase without connecting or
        // notifying the user.
        if (!session.inlineCurrent(activity, epoch, android.os.SystemClock.elapsedRealtime())
                || !activity.inlineShellReady()
                || activity.vpnBridge.browserCommandGeneration() != generation
                || !activity.browserVpnState().permits(BrowserControlSession.Action.START)) {
            session.finishInline(activity, epoch);
        } else if (!"true".equals(result)) {
            Toast.makeText(activity, "当前VPN路由能力未就绪，请返回主页检查。", Toast.LENGTH_LONG).show();
            session.finishInline(activity, epoch);
        } else {
            synchronized (activity.vpnBridge) {
                // Checked again under the vpnBridge lock so no other command can come between this
                // check and connect.
                if (activity.vpnBridge.browserCommandGeneration() != generation) {
                    session.finishInline(activity, epoch);
                    return;
                } else {
                    activity.clearInlineOrigin();
                    activity.inlineOrigin = session;
                    activity.inlineEpoch = epoch;
                    // Origin fields are set before connect and expect connect to advance the
                    // generation by exactly one; if it lands anywhere else, the origin is cleared
                    // again.
                    activity.inlineGeneration = generation + 1L;
                    activity.vpnBridge.connect();
                    if (activity.vpnBridge.browserCommandGeneration() != activity.inlineGeneration) {
                        activity.clearInlineOrigin();
                    }
                }
            }
            session.finishInline(activity, epoch);
        }
    }
}
