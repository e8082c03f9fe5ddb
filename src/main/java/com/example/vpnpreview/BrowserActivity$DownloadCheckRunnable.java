/*
 * Checks a finished download identified by downloadId. Any RuntimeException from
 * inspectOwnedDownload becomes a failed result with a retry message. It always posts the result to
 * menuHandler together with epoch and downloadId, so the follow-up runs there and can compare the
 * epoch against the activity's current state.
 */
package com.example.vpnpreview;

public final class BrowserActivity$DownloadCheckRunnable implements Runnable {
    public final BrowserActivity browserActivity;
    public final long downloadId;
    public final long epoch;

    public BrowserActivity$DownloadCheckRunnable(BrowserActivity browserActivity, long downloadId, long epoch) {
        this.browserActivity = browserActivity;
        this.downloadId = downloadId;
        this.epoch = epoch;
    }

    @Override
    public final void run() {
        BrowserActivity.DownloadOpenResult downloadOpenResult;
        try {
            downloadOpenResult = browserActivity.inspectOwnedDownload(downloadId);
        } catch (RuntimeException unused) {
            downloadOpenResult = BrowserActivity.DownloadOpenResult.failed("无法核对下载文件，请重试");
        }
        browserActivity.menuHandler.post(new BrowserActivity$PendingResultRunnable(browserActivity, epoch, downloadId, downloadOpenResult, 0));
    }
}
