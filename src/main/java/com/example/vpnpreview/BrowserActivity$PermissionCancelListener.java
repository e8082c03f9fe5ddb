/*
 * Treats cancelling a web-permission prompt, for example with back or an outside touch, as a
 * refusal, answering the same request object the prompt was built for.
 */
package com.example.vpnpreview;

import android.content.DialogInterface;

public final class BrowserActivity$PermissionCancelListener implements DialogInterface.OnCancelListener {
    public BrowserActivity$PermissionCancelListener(BrowserActivity activity, WebPermissionPolicy.Request request) {
        this.activity = activity;
        this.request = request;
    }

    public final BrowserActivity activity;
    public final WebPermissionPolicy.Request request;

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.webPermissions.answer(request, false);
    }

}
