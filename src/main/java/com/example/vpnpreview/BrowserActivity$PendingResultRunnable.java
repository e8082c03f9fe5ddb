/*
 * Delivers the result of background work to its owner, with classId choosing between two jobs. Id
 * 0 finishes opening a downloaded file for BrowserActivity: PDFs go to DownloadedPdfActivity, APKs
 * first send the user to the unknown-sources setting when installs are not allowed, and other
 * files go to any matching viewer. Any other id passes a points reply to a NativePointsBridge page
 * callback, or queues it while the page cannot receive it. Both jobs drop results whose epoch no
 * longer matches the owner, so work that was superseded has no effect.
 */
package com.example.vpnpreview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;

public final class BrowserActivity$PendingResultRunnable implements Runnable {
    public final int classId;

    public BrowserActivity$PendingResultRunnable(Object owner, long epochArg, long idArg, Object data, int classId) {
        this.classId = classId;
        this.owner = owner;
        this.epochArg = epochArg;
        this.idArg = idArg;
        this.data = data;
    }

    public final Object owner;
    public final long epochArg;
    public final long idArg;
    public final Object data;

    @Override
    public final void run() {
        switch (classId) {
            case 0:
                {
                    BrowserActivity activity = (BrowserActivity) owner;
                    long epoch = epochArg;
                    long downloadId = idArg;
                    BrowserActivity.DownloadOpenResult result = (BrowserActivity.DownloadOpenResult) data;
                    String error = result.error;
                    // A mismatched fileOpenEpoch means a newer open request replaced this one, so
                    // fileOpenBusy is left for that newer request to clear.
                    if (epoch != activity.fileOpenEpoch) {
                        break;
                    }
                    activity.fileOpenBusy = false;
                    // Busy is cleared before this check, so a paused screen or a changed
                    // lastDownloadId drops the result without blocking later open attempts.
                    if (!activity.pageResumed || activity.isFinishing() || activity.isDestroyed()
                            || downloadId != activity.lastDownloadId) {
                        break;
                    }
                    boolean apk = result.apk;
                    // A non-empty error from the background step is shown and nothing is launched.
                    if (!error.isEmpty()) {
                        activity.feedback(error);
                    } else {
                        try {
                            if (result.pdf) {
                                activity.startActivity(new Intent(activity, DownloadedPdfActivity.class)
                                        .putExtra("com.example.vpnpreview.extra.DOWNLOAD_ID", downloadId));
                            } else if (apk && !activity.getPackageManager().canRequestPackageInstalls()) {
                                // pendingInstallId records which APK waits on the install setting,
                                // and installSettingsPaused is reset for that trip to settings.
                                activity.pendingInstallId = downloadId;
                                activity.installSettingsPaused = false;
                                MainActivity.startExternalFlow(activity,
                                        new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + activity.getPackageName())));
                            } else {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(result.uri, result.mime)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (apk) {
                                    MainActivity.startExternalFlow(activity, viewIntent);
                                } else {
                                    activity.startActivity(viewIntent);
                                }
                            }
                        } catch (ActivityNotFoundException missingApplication) {
                            // A failed launch clears pendingInstallId, so no APK is left marked as
                            // waiting for install.
                            activity.pendingInstallId = -1;
                            activity.feedback(apk ? "系统安装器不可用，请查看系统下载列表"
                                    : "没有可打开此文件的应用");
                        } catch (RuntimeException launchError) {
                            activity.pendingInstallId = -1;
                            activity.feedback("无法打开此文件，请查看系统下载列表");
                        }
                    }
                    break;
                }
            default:
                {
                    NativePointsBridge bridge = (NativePointsBridge) owner;
                    long bridgeEpoch = epochArg;
                    long revision = idArg;
                    JSONObject response = (JSONObject) data;
                    // Replies are dropped when the bridge is closed, is no longer trusted, or was
                    // reset since the request began.
                    if (bridge.closed || !bridge.trusted || bridge.epoch != bridgeEpoch) {
                        break;
                    }
                    // If the account revision changed since the request, the reply becomes a
                    // POINTS_ACCOUNT_CHANGED failure with the same method and requestId, so a
                    // result for one account is never shown under another.
                    JSONObject safeResponse = revision == AccountSessionStore.REVISION.get()
                            ? response
                            : NativePointsBridge.failure(
                                    response.optString("method"), response.optString("requestId"),
                                    "POINTS_ACCOUNT_CHANGED", "账号已切换，请刷新后重试");
                    // A live page gets the reply at once through evaluate; otherwise it is queued
                    // with its revision while fewer than 8 replies wait, and beyond that it is
                    // dropped.
                    if (bridge.live()) {
                        bridge.evaluate.accept("window.onNativePointsResult&&window.onNativePointsResult("
                                + safeResponse.toString() + ");");
                    } else if (bridge.pending.size() < 8) {
                        // Held until the page can receive it again.
                        bridge.pending.put(response.optString("requestId"),
                                new NativePointsBridge.Reply(safeResponse, revision));
                    }
                    break;
                }
        }
    }

}
