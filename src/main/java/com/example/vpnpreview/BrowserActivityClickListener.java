/*
 * Handles the two buttons of BrowserActivity's download dialog for the download it was shown
 * for, downloadId. Kind 0 opens that download. Any other kind removes it from
 * DownloadManager and reports whether both the system task and the stored id were cleared.
 */
package com.example.vpnpreview;

import android.app.DownloadManager;
import android.content.DialogInterface;

final class BrowserActivityClickListener implements DialogInterface.OnClickListener {

    private final int kind; private final BrowserActivity target; private final long downloadId;
    BrowserActivityClickListener(BrowserActivity browserActivity, long downloadId, int kind) { this.kind = kind; target = browserActivity; this.downloadId = downloadId; }

    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0: { target.openOwnedDownload(downloadId); return; }
        // Nothing happens when the activity is paused or closing, or when a newer download has
        // replaced the id this dialog was built for.
        default: if (!target.pageResumed || target.isFinishing() || target.isDestroyed()
                    || target.lastDownloadId != downloadId) return;
                try { DownloadManager downloadManager = target.downloads();
                    // remove returns the number of removed entries, and a missing DownloadManager
                    // counts as 0.
                    int deleted = downloadManager == null ? 0 : downloadManager.remove(downloadId);
                    String message;
                    if (deleted <= 0) { message = "任务未移除，请在系统下载列表确认"; }
                    else { target.lastDownloadId = -1; message = target.persistOwnedDownloadId(-1)
                            ? "本次下载任务及其已保存文件已移除" : "系统任务已移除，但本机记录清理未确认；请查看系统下载列表"; }
                    target.feedback(message);
                } catch (RuntimeException unavailable) {
                    // Keep the local record and point the user to the system download list.
                    target.feedback("无法取消本次下载，请在系统下载列表确认"); } return; }
    }
}
