/*
 * Runs on the app-update thread started by AppUpdateInstaller.start. It downloads from the primary
 * URL, tries the fallback URL if that fails, and on success records the verified digest and size
 * before queuing install on the UI thread.
 */
package com.example.vpnpreview;

final class AppUpdateRunner implements Runnable {
    private final AppUpdateInstaller installer;
    private final String primaryUrl;
    private final String expectedSha256;
    private final long expectedSize;
    private final FailureCallback promise;
    private final String fallbackUrl;

    AppUpdateRunner(AppUpdateInstaller installer, String primaryUrl, String expectedSha256,
                    long expectedSize, FailureCallback promise, String fallbackUrl) {
        this.installer = installer;
        this.primaryUrl = primaryUrl;
        this.expectedSha256 = expectedSha256;
        this.expectedSize = expectedSize;
        this.promise = promise;
        this.fallbackUrl = fallbackUrl;
    }

    @Override public void run() {
        // Tracks whether releasing ownership has been left to the queued UI task.
        boolean handedOff = false;
        try {
            String error = installer.downloadAndVerify(primaryUrl, expectedSha256, expectedSize, promise);
            // The fallback is tried only after a primary failure with no cancel, and its message
            // replaces the primary's.
            if (error != null && !installer.cancel) error = installer.downloadAndVerify(fallbackUrl, expectedSha256, expectedSize, promise);
            if (installer.cancel) {
                promise.failed("已取消下载");
            } else if (error != null) {
                promise.failed(error);
            } else {
                // Cancel is checked again under the lock so the verified digest is never recorded
                // after cancel has run.
                synchronized (AppUpdateInstaller.TRANSFER_LOCK) {
                    if (installer.cancel) {
                        promise.failed("已取消下载");
                        return;
                    }
                    AppUpdateInstaller.verifiedSha = expectedSha256;
                    AppUpdateInstaller.verifiedSize = expectedSize;
                }
                installer.activity.runOnUiThread(() -> {
                    try {
                        installer.install(promise);
                    } finally {
                        installer.release();
                    }
                });
                handedOff = true;
            }
        } catch (RuntimeException e) {
            promise.failed("更新未完成，请重试");
        } finally {
            // Once the install step is queued, it releases ownership itself.
            if (!handedOff) installer.release();
        }
    }
}
