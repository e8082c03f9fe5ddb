/*
 * Clears the activity's reference to a dialog once that dialog is dismissed, with classId choosing
 * the field: 0 for addressMenu, 1 and 2 for downloadDialog, and any other id for bookmarkDialog
 * through clearBookmarkDialog. Each case compares the field with the dialog captured at
 * construction, so dismissing an older dialog leaves a newer one that has since replaced it in the
 * field untouched.
 */
package com.example.vpnpreview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public final class BrowserActivity$DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int classId;

    public BrowserActivity$DialogDismissListener(BrowserActivity activity, Dialog target, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.target = target;
    }

    public final BrowserActivity activity;
    public final Dialog target;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (classId) {
            case 0:
                {
                    // Ids 0 to 2 cast the target to AlertDialog, so they must only be built with
                    // AlertDialog instances; a plain Dialog would throw ClassCastException here.
                    AlertDialog castDialog = (AlertDialog) target;
                    if (activity.addressMenu == castDialog) {
                        activity.addressMenu = null;
                    }
                    break;
                }
            case 1:
                {
                    AlertDialog castDialog = (AlertDialog) target;
                    if (activity.downloadDialog == castDialog) {
                        activity.downloadDialog = null;
                    }
                    break;
                }
            case 2:
                {
                    AlertDialog castDialog = (AlertDialog) target;
                    if (activity.downloadDialog == castDialog) {
                        activity.downloadDialog = null;
                    }
                    break;
                }
            default:
                {
                    Dialog castDialog = target;
                    if (activity.bookmarkDialog == castDialog) {
                        activity.clearBookmarkDialog();
                    }
                    break;
                }
        }
    }

}
