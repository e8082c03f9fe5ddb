/*
 * Submits a download to the system DownloadManager after the user confirms the download prompt,
 * using the URL, MIME type and file name from the PublicDownloadSpec. The epoch and documentUrl
 * captured when the prompt was built must still match the activity, so a confirmation that
 * outlived a newer prompt or a page change does nothing. On success the new id becomes
 * lastDownloadId and is persisted. The message then tells whether that record was saved.
 */
package com.example.vpnpreview;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

public final class BrowserActivity$DownloadStartClickListener implements DialogInterface.OnClickListener {
    public BrowserActivity$DownloadStartClickListener(BrowserActivity activity, long epoch, String documentUrl, BrowserActivity.PublicDownloadSpec spec) {
        this.activity = activity;
        this.epoch = epoch;
        this.documentUrl = documentUrl;
        this.spec = spec;
    }

    public final BrowserActivity activity;
    public final long epoch;
    public final String documentUrl;
    public final BrowserActivity.PublicDownloadSpec spec;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!activity.pageResumed || activity.isFinishing() || activity.isDestroyed() || activity.browser == null
                || activity.downloadEpoch != epoch || documentUrl == null
                || !activity.isCurrentDocument(documentUrl)) {
            return;
        }
        // Bumping the epoch before enqueueing makes this prompt, and any other from the same
        // epoch, stale, so a second tap cannot enqueue the file again.
        activity.downloadEpoch++;
        try {
            DownloadManager manager = activity.downloads();
            if (manager == null) {
                activity.feedback("系统下载服务不可用");
                return;
            }
            String url = spec.url;
            String mimeType = spec.mime;
            String fileName = spec.fileName;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // An empty MIME type is left unset on the request.
            if (!mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }
            request.setTitle(fileName);
            request.setDescription("用户确认的公共 HTTPS 文件；未验证文件内容");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From Android 10 the file goes to the shared Downloads folder; older versions save it
            // to the app's own external Downloads directory instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                request.setDestinationInExternalFilesDir(activity.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            long downloadId = manager.enqueue(request);
            // An id of zero or less is treated as a refusal and is never stored as lastDownloadId.
            if (downloadId <= 0) {
                activity.feedback("系统未接受下载任务");
            } else {
                activity.lastDownloadId = downloadId;
                if (activity.persistOwnedDownloadId(downloadId)) {
                    activity.feedback("已提交系统下载；完成情况请长按地址查看下载管理");
                } else {
                    activity.feedback("下载已提交，但任务记录未确认；请在系统下载列表管理");
                }
            }
        } catch (RuntimeException error) {
            // Runtime errors from building or enqueueing the request, such as an unusable
            // destination, all lead to one storage message.
            activity.feedback("无法提交系统下载，请检查存储或系统设置");
        }
    }

}
