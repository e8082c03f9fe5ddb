/*
 * JavaScript interface through which the page reports whether its membership state is idle. A
 * report carrying an outdated page number is ignored, and a non-idle report also clears
 * eligibleExit.
 */
package com.example.vpnpreview;

import android.webkit.JavascriptInterface;

class MainActivity$MembershipIdleReporter {
    public final MainActivity mainActivity;

    public MainActivity$MembershipIdleReporter(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @JavascriptInterface
    public void setMembershipIdle(int page, boolean idle) {
        LauncherExitState launcherExitState = mainActivity.launcherExit;
        synchronized (launcherExitState) {
            if (page == launcherExitState.page) {
                launcherExitState.membershipIdle = idle;
                if (!idle) {
                    launcherExitState.eligibleExit = false;
                }
            }
        }
    }
}
