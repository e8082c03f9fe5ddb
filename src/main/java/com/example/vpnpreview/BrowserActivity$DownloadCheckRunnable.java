/*
 * Checks a finished download identified by downloadId. Any RuntimeException from
 * inspectOwnedDownload becomes a failed result with a retry message. It always posts the result to
 * menuHandler together with epoch and downloadId, so the follow-up runs there and can compare the
 * epoch against the activity's current state.
 */
package com.example.vpnpreview;

public final /* synthetic */ class BrowserActivity$DownloadCheckRunnable implements Runnable {
    public final /* synthetic */ BrowserActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ BrowserActivity$DownloadCheckRunnable(BrowserActivity browserActivity, long downloadId, long epoch) {
        this.f$0 = browserActivity;
        this.f$1 = downloadId;
        this.f$2 = epoch;
    }

    @Override
    public final void run() {
        BrowserActivity browserActivity = this.f$0;
        long downloadId = this.f$1;
        long epoch = this.f$2;
        int i = BrowserActivity.INK;
        BrowserActivity.DownloadOpenResult downloadOpenResult;
        try {
            downloadOpenResult = browserActivity.inspectOwnedDownload(downloadId);
        } catch (RuntimeException unused) {
            downloadOpenResult = BrowserActivity.DownloadOpenResult.failed("无法核对下载文件，请重试");
        }
        browserActivity.menuHandler.post(new BrowserActivity$PendingResultRunnable(browserActivity, epoch, downloadId, downloadOpenResult, 0));
    }
}
