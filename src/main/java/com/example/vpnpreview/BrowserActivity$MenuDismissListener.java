/*
 * Cleans up after the controls popup closes. It only acts when the dismissed popup is still the
 * activity's current menu. A late dismissal of an older popup therefore cannot end the session's
 * menu presentation or cancel the refresh that belongs to a newer menu.
 */
package com.example.vpnpreview;

import android.widget.PopupWindow;

public final class BrowserActivity$MenuDismissListener implements PopupWindow.OnDismissListener {
    public final BrowserActivity browserActivity;
    public final PopupWindow popupWindow;

    public BrowserActivity$MenuDismissListener(BrowserActivity browserActivity, PopupWindow popupWindow) {
        this.browserActivity = browserActivity;
        this.popupWindow = popupWindow;
    }

    @Override
    public final void onDismiss() {
        if (browserActivity.menu == popupWindow) {
            BrowserControlSession browserControlSession = browserActivity.controls;
            if (browserControlSession != null) {
                browserControlSession.endMenuPresentation(browserActivity);
            }
            Runnable runnable = browserActivity.menuRefresh;
            if (runnable != null) {
                // Removes the pending periodic refresh before clearing menuRefresh, so no refresh
                // runs against a closed menu.
                browserActivity.menuHandler.removeCallbacks(runnable);
            }
            browserActivity.menuRefresh = null;
            browserActivity.menu = null;
        }
    }
}
