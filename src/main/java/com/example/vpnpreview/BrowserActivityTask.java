/*
 * Runs one of three deferred actions, chosen by kind, against the target object, and does nothing
 * when the stored epoch no longer matches the target's current value. Kind 0 ends a bookmark save
 * that is still pending on a BrowserActivity and lets the user retry. Kind 1 runs the
 * installed-apps scan, turns every failure into an error response, and publishes the result under
 * the bridge lock. Any other kind asks the NavigationBridge's activity page to open its home view
 * through JavaScript.
 */
package com.example.vpnpreview;

import android.net.Uri;

final class BrowserActivityTask implements Runnable {

    /**
     * epoch is the value captured when the task was created: a bookmark or scan epoch for kinds 0
     * and 1, and a browser-return generation for the default kind.
     */
    private final int kind; private final Object target; private final long epoch;
    BrowserActivityTask(Object target, long epoch, int kind) { this.kind = kind; this.target = target; this.epoch = epoch; }

    public final void run() {
        switch (kind) {
        case 0: { BrowserActivity browserActivity = (BrowserActivity) target; long epoch = this.epoch;
            // A newer save replaces bookmarkEpoch, so a task holding 4 after the activity moved to
            // 5 returns here; a dismissed dialog also ends it.
            if (browserActivity.bookmarkEpoch != epoch || browserActivity.bookmarkDialog == null) return;
            browserActivity.controls.cancelBookmark(browserActivity, epoch);
            // -1 marks that no save is pending, and the inputs are re-enabled so the same dialog
            // can be submitted again.
            browserActivity.bookmarkEpoch = -1; browserActivity.bookmarkAdd.setEnabled(true);
            browserActivity.bookmarkName.setEnabled(true); browserActivity.bookmarkUrl.setEnabled(true);
            browserActivity.feedback("未能确认保存，请重试或取消。"); return; }
        case 1: { InstalledAppsBridge bridge = (InstalledAppsBridge) target; long epoch = this.epoch; String response;
                try { response = bridge.scanner.scan(new ScanCancelCheck(bridge, epoch)); }
                catch (InterruptedException cancelled) { Thread.currentThread().interrupt();
                    response = InstalledAppsBridge.error("scan_cancelled"); }
                catch (InstalledAppsBridge.ScanFailure failure) { response = InstalledAppsBridge.error(failure.code); }
                catch (SecurityException denied) { response = InstalledAppsBridge.error("permission_denied"); }
                catch (OutOfMemoryError memory) { response = InstalledAppsBridge.error("scan_memory_limit"); }
                catch (Exception failure) { response = InstalledAppsBridge.error("scan_failed"); }
                synchronized (bridge.lock) {
                    // Publish the result only while the bridge is open, trusted and still on this scan's epoch.
                    if (bridge.closed || !bridge.trusted || bridge.epoch != epoch) return;
                    // A stale or closed bridge returns above, leaving both response and inFlight
                    // untouched.
                    bridge.response = response; bridge.inFlight = false;
                } return; }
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
