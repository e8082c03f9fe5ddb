/*
 * Runs one of two deferred actions, chosen by kind, against the target object, and does nothing
 * when the stored epoch no longer matches the target's current value. Kind 0 ends a bookmark save
 * that is still pending on a BrowserActivity and lets the user retry. Any other kind asks the
 * NavigationBridge's activity page to open its home view through JavaScript. (The installed-apps
 * scan runs in InstalledAppsBridge.startScanLocked.)
 */
package com.example.vpnpreview;

import android.net.Uri;

final class BrowserActivityTask implements Runnable {

    /**
     * epoch is the value captured when the task was created: a bookmark epoch for kind 0 and a
     * browser-return generation for the default kind.
     */
    private final int kind; private final Object target; private final long epoch;
    BrowserActivityTask(Object target, long epoch, int kind) { this.kind = kind; this.target = target; this.epoch = epoch; }

    public final void run() {
        switch (kind) {
        case 0: { BrowserActivity browserActivity = (BrowserActivity) target;
            // A newer save replaces bookmarkEpoch, so a task holding 4 after the activity moved to
            // 5 returns here; a dismissed dialog also ends it.
            if (browserActivity.bookmarkEpoch != epoch || browserActivity.bookmarkDialog == null) return;
            browserActivity.controls.cancelBookmark(browserActivity, epoch);
            // -1 marks that no save is pending, and the inputs are re-enabled so the same dialog
            // can be submitted again.
            browserActivity.bookmarkEpoch = -1; browserActivity.bookmarkAdd.setEnabled(true);
            browserActivity.bookmarkName.setEnabled(true); browserActivity.bookmarkUrl.setEnabled(true);
            browserActivity.feedback("未能确认保存，请重试或取消。"); return; }
        default: { NavigationBridge bridge = (NavigationBridge) target; long observedGeneration = this.epoch;
            // Open the home page only if the bridge is still trusted and the local page of the same
            // browser-return generation is showing.
            if (bridge.closed || !bridge.trusted || bridge.activity.isFinishing() || bridge.activity.isDestroyed()
                    || !bridge.trustedShell.getAsBoolean()
                    || observedGeneration != bridge.activity.browserReturnGeneration
                    || !bridge.activity.hostResumed || !bridge.activity.localPageReady
                    || bridge.activity.webView == null || bridge.activity.isFinishing()
                    || bridge.activity.isDestroyed() || !MainActivity.isLocal(Uri.parse(
                        bridge.activity.webView.getUrl() == null ? "" : bridge.activity.webView.getUrl()))
                    || bridge.activity.returnToControlledBrowser()) return;
            bridge.activity.webView.evaluateJavascript(
                    "window.XiaoyaoBrowserControls && window.XiaoyaoBrowserControls.openHome()", null);
            return; }
        }
    }
}
