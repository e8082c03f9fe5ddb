/*
 * Long-press handler for the address bar that opens the page-actions list. It returns true in
 * every path, including a finishing or destroyed activity, so the long press is always consumed.
 */
package com.example.vpnpreview;

import android.app.AlertDialog;
import android.view.View;

public final class BrowserActivity$AddressLongClickListener implements View.OnLongClickListener {
    public final BrowserActivity browserActivity;

    public BrowserActivity$AddressLongClickListener(BrowserActivity browserActivity) {
        this.browserActivity = browserActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        if (browserActivity.isFinishing() || browserActivity.isDestroyed()) {
            return true;
        }
        // Closes the controls menu and any earlier address dialog, so only one of these overlays
        // is showing.
        browserActivity.dismissControlsMenu();
        browserActivity.dismissAddressActions();
        AlertDialog dialog = new AlertDialog.Builder(browserActivity).setTitle("网页操作").setItems(new String[]{"刷新网页", "用系统浏览器打开", "下载管理", "系统下载列表", "关闭网页"}, new BrowserActivity$BrowserActionClickListener(browserActivity)).create();
        // Kept in addressMenu so dismissAddressActions can close it later.
        browserActivity.addressMenu = dialog;
        dialog.setOnDismissListener(new BrowserActivity$DialogDismissListener(browserActivity, dialog, 0));
        dialog.show();
        return true;
    }
}
