/*
 * Turns a button press in a web-permission prompt into the answer for its pending request: a
 * listener built with classId 0 grants the request and any other id denies it.
 */
package com.example.vpnpreview;

import android.content.DialogInterface;

public final class BrowserActivity$PermissionAnswerClickListener implements DialogInterface.OnClickListener {
    public final int classId;

    public BrowserActivity$PermissionAnswerClickListener(BrowserActivity activity, WebPermissionPolicy.Request request, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.request = request;
    }

    public final BrowserActivity activity;
    public final WebPermissionPolicy.Request request;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only 0 means grant, so an unexpected id ends in a denial rather than a grant.
        switch (classId) {
            case 0:
                activity.webPermissions.answer(request, true);
                break;
            default:
                activity.webPermissions.answer(request, false);
                break;
        }
    }

}
