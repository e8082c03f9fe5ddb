/*
 * Handles the item chosen in the browser's action menu, keyed by index 0 to 4: reload, open the
 * page in an outside browser, show a download status dialog, open the system download list, or
 * close the screen. It reads and writes state held on the activity, such as the web view, the last
 * download id and the currently shown download dialog. The status dialog is built from a
 * DownloadManager query on the last recorded id. It is stored on the activity so the dismiss
 * listener can clear that reference again.
 */
package com.example.vpnpreview;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public final class BrowserActivity$BrowserActionClickListener implements DialogInterface.OnClickListener {
    public BrowserActivity$BrowserActionClickListener(BrowserActivity activity) {
        this.activity = activity;
    }

    public final BrowserActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            if (activity.browser == null) {
                return;
            }
            // A page whose address NavigationRequest does not accept is not reloaded in place; the
            // web view goes back to initialUrl instead.
            if (NavigationRequest.parse(activity.browser.getUrl()).accepted) {
                activity.browser.reload();
            } else {
                activity.browser.loadUrl(activity.initialUrl);
            }
        } else if (which == 1) {
            // Without a web view the address is null; only an accepted request is handed to an
            // outside app.
            String currentUrl = activity.browser == null ? null : activity.browser.getUrl();
            NavigationRequest request = NavigationRequest.parse(currentUrl);
            if (!request.accepted) {
                activity.feedback("当前网页地址不受支持，仅可用浏览器打开 HTTP/HTTPS 网页");
            } else {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.url));
                viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    MainActivity.startExternalFlow(activity, viewIntent);
                } catch (ActivityNotFoundException error) {
                    activity.feedback("未找到可打开网页的浏览器");
                } catch (SecurityException error) {
                    activity.feedback("系统未允许打开浏览器");
                }
            }
        } else if (which == 2) {
            // The dialog is built only while the screen is resumed and alive, because showing a
            // dialog on a finishing or destroyed activity would fail.
            if (!activity.pageResumed || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Any earlier download dialog is closed first, so downloadDialog tracks just one
            // dialog.
            activity.dismissDownloadDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("下载管理");
            StringBuilder message = new StringBuilder();
            String status;
            // An id of zero or less means no download was recorded; downloadRecordUnknown then
            // picks the unconfirmed-record text over the plain none-yet text.
            if (activity.lastDownloadId <= 0) {
                status = activity.downloadRecordUnknown
                        ? "本机下载记录读取未确认；请查看系统下载列表。"
                        : "尚无已记录下载任务。可查看系统下载列表。";
            } else {
                Cursor cursor = null;
                try {
                    DownloadManager manager = activity.downloads();
                    if (manager == null) {
                        status = "系统下载服务不可用；状态未知。";
                    } else {
                        cursor = manager.query(new DownloadManager.Query()
                                .setFilterById(activity.lastDownloadId));
                        // A null cursor or an empty result means the system has no row for this
                        // id.
                        if (cursor == null || !cursor.moveToFirst()) {
                            status = "任务不存在或已移除；状态未知。";
                        } else {
                            int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            status = downloadStatus == DownloadManager.STATUS_SUCCESSFUL
                                    ? "系统标记下载完成；未验证文件内容，不会自动打开或安装。"
                                    : downloadStatus == DownloadManager.STATUS_FAILED
                                    ? "系统报告下载失败（原因代码 " + reason + "）。"
                                    : downloadStatus == DownloadManager.STATUS_PAUSED
                                    ? "系统下载已暂停（原因代码 " + reason + "）。"
                                    : downloadStatus == DownloadManager.STATUS_RUNNING
                                    ? "系统正在下载。"
                                    : downloadStatus == DownloadManager.STATUS_PENDING
                                    ? "系统下载正在等待处理。"
                                    : "系统下载状态未知。";
                        }
                    }
                } catch (RuntimeException error) {
                    // Any runtime failure from the query or the column lookups, such as a missing
                    // column in getColumnIndexOrThrow, is reported as an unknown status instead of
                    // ending the menu action.
                    status = "无法读取系统下载状态；状态未知。";
                } finally {
                    // The cursor is closed on every path, including after an exception.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            AlertDialog.Builder content = builder.setMessage(message.append(status)
                    .append("\n取消/删除会移除本次任务及其已保存文件。")
                    .toString()).setNegativeButton("关闭", null);
            // The id is copied now, so the button lambdas act on the download this dialog
            // describes even if lastDownloadId changes before a button is pressed.
            long actionId = activity.lastDownloadId;
            if (activity.downloadComplete(actionId)) {
                content.setPositiveButton("打开文件", (menuDialog, item) -> activity.openOwnedDownload(actionId));
            }
            // Removal is offered for any recorded id, whether or not the download has finished.
            if (actionId > 0) {
                content.setNeutralButton("取消/删除本次下载", new BrowserActivityClickListener(activity, actionId, 1));
            }
            AlertDialog statusDialog = content.create();
            activity.downloadDialog = statusDialog;
            // Dismiss listener id 2 clears activity.downloadDialog only while it still refers to
            // this dialog.
            statusDialog.setOnDismissListener(new BrowserActivity$DialogDismissListener(activity, statusDialog, 2));
            statusDialog.show();
        } else if (which == 3) {
            if (!activity.pageResumed || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            try {
                // Opens the system download list; a missing handler or a denied launch only shows
                // a message.
                activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
            } catch (ActivityNotFoundException | SecurityException error) {
                activity.feedback("系统下载列表不可用");
            }
        } else if (which == 4) {
            activity.finish();
        }
    }
}
