/*
 * Downloads an APK update, checks its length, SHA-256 digest, package name and signing certificate
 * against the running app, then hands it to the system installer, stopping to wait for the
 * unknown-sources permission when needed. start claims the single static owner slot under
 * TRANSFER_LOCK and runs AppUpdateRunner on a background thread, which calls downloadAndVerify
 * and, on success, records verifiedSha and verifiedSize and posts install to the UI thread.
 * retryInstall hashes the saved file again against those recorded values before installing.
 * requestGeneration lets an instance tell whether a newer operation has begun, and ownership is
 * released after the queued install step or on any failed path.
 */
package com.example.vpnpreview;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdateInstaller {
    /**
     * Guards owner, requestGeneration, verifiedSha, verifiedSize and waitingPermission, which are
     * shared across all instances.
     */
    public static final Object TRANSFER_LOCK = new Object();
    /**
     * Instance currently running a download or install; start and retryInstall refuse while it is
     * set, and only release on that same instance clears it.
     */
    public static AppUpdateInstaller owner;
    /**
     * Bumped by each start and retryInstall; an instance whose operationGeneration no longer
     * equals it is not the latest operation.
     */
    public static long requestGeneration;
    /**
     * Lowercase hex digest of the last file a runner fully verified; null means retryInstall has
     * nothing to compare against and fails.
     */
    public static String verifiedSha;
    public static long verifiedSize;
    /**
     * Set while the user is sent to the unknown-sources settings screen; retryInstall with
     * requirePending proceeds only while it is set.
     */
    public static volatile boolean waitingPermission;
    public final MainActivity activity;
    /**
     * The constructor copies the current generation, so a fresh instance compares equal in cancel
     * and install until another operation claims a newer one.
     */
    public long operationGeneration;
    /**
     * Kept so cancel on another thread can disconnect it and make a blocked read fail.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * Polled by the download and hashing loops and checked again before installing.
     */
    public volatile boolean cancel;

    public AppUpdateInstaller(MainActivity activity) {
        this.activity = activity;
        synchronized (TRANSFER_LOCK) {
            operationGeneration = requestGeneration;
        }
    }

    /**
     * Fails the promise if another instance owns the slot; otherwise claims it, bumps the
     * generation and clears earlier verification and pending-permission state before the worker
     * starts.
     */
    public final void start(String primaryUrl, String fallbackUrl, String expectedSha256, long expectedSize, FailureCallback promise) {
        synchronized (TRANSFER_LOCK) {
            if (owner != null) {
                promise.failed("已有更新正在处理，请稍后重试");
                return;
            }
            owner = this;
            operationGeneration = ++requestGeneration;
            cancel = false;
            verifiedSha = null;
            waitingPermission = false;
        }
        Thread thread = new Thread(new AppUpdateRunner(this, primaryUrl, expectedSha256, expectedSize, promise, fallbackUrl), "app-update");
        thread.start();
    }

    /**
     * The connection is disconnected outside the lock so a slow disconnect never holds up other
     * threads. With pendingOnly, the pending permission wait is dropped only if this instance
     * holds the latest generation.
     */
    public final void cancel(boolean pendingOnly) {
        HttpURLConnection current;
        synchronized (TRANSFER_LOCK) {
            cancel = true;
            if (pendingOnly && operationGeneration == requestGeneration) waitingPermission = false;
            current = activeConnection;
        }
        if (current != null) current.disconnect();
    }

    public final void retryInstall(FailureCallback promise, boolean requirePending) {
        synchronized (TRANSFER_LOCK) {
            // With requirePending this returns without touching the promise unless a permission
            // wait is pending and no one owns the slot.
            if (requirePending && (!waitingPermission || owner != null)) return;
            if (owner != null) {
                promise.failed("已有更新正在处理，请稍后重试");
                return;
            }
            owner = this;
            operationGeneration = ++requestGeneration;
            cancel = false;
            waitingPermission = false;
        }
        new Thread(() -> {
            boolean handedOff = false;
            try {
                promise.bridge.event(promise.requestId, "verifying", "");
                // Hashes the file on disk again and compares it with verifiedSha and verifiedSize,
                // so a file changed since the runner checked it is not installed.
                boolean ok = verified(UpdateFileProvider.target(activity));
                if (cancel) promise.failed("已取消安装");
                else if (ok) {
                    activity.runOnUiThread(() -> {
                        try {
                            install(promise);
                        } finally {
                            release();
                        }
                    });
                    handedOff = true;
                } else {
                    synchronized (TRANSFER_LOCK) {
                        // Clearing the recorded digest forces a fresh download before any later
                        // retry can pass verification.
                        verifiedSha = null;
                        waitingPermission = false;
                    }
                    promise.failed("安装包校验失败，请重新下载");
                }
            } catch (RuntimeException e) {
                promise.failed("更新未完成，请重试");
            } finally {
                // Once the install step is queued, it releases ownership itself.
                if (!handedOff) release();
            }
        }, "app-update-recheck").start();
    }

    public final void release() {
        synchronized (TRANSFER_LOCK) {
            if (owner == this) owner = null;
        }
    }

    /**
     * Returns null on success or a user-facing message on any failure, which the runner uses to
     * decide whether to try the fallback URL. Any earlier file is removed first.
     */
    public final String downloadAndVerify(String source, String expectedSha256, long expectedSize, FailureCallback promise) {
        File target = UpdateFileProvider.target(activity);
        HttpURLConnection connection = null;
        try {
            File parent = target.getParentFile();
            if ((parent != null && !parent.exists() && !parent.mkdirs()) || (target.exists() && !target.delete())) {
                return "没法保存安装包";
            }
            connection = (HttpURLConnection) new URL(source).openConnection();
            // Published before the cancel check, so a cancel arriving after this point can still
            // disconnect it.
            activeConnection = connection;
            if (cancel) return "已取消下载";
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            // Redirects are not followed, so a redirect status fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "下载地址暂时打不开";
            long contentLength = connection.getContentLengthLong();
            // An unknown length of -1 skips this check; the running byte count below still
            // enforces the size.
            if (contentLength > 0 && contentLength != expectedSize) return "安装包大小不对，已停止安装";
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            long received = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = input.read(buffer)) > 0; ) {
                    if (cancel) return "已取消下载";
                    received += count;
                    // Stops before writing once more bytes than expected arrive, e.g. with
                    // expectedSize 1000 a first read of 1024 bytes fails at once.
                    if (received > expectedSize) return "安装包大小不对，已停止安装";
                    output.write(buffer, 0, count);
                    sha256.update(buffer, 0, count);
                    // Progress with received and total byte counts is posted to the UI thread
                    // after every buffer unless the bridge is closed.
                    NativeUpdateBridge bridge = promise.bridge;
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", "progress");
                    } catch (Exception ignored) {
                    }
                    try {
                        object.put("requestId", promise.requestId).put("received", received).put("total", expectedSize);
                    } catch (Exception ignored) {
                    }
                    if (!bridge.closed) bridge.activity.runOnUiThread(new GoDnsTimingsTask(bridge, object));
                }
            }
            // Catches a short body, including one sent without a Content-Length.
            if (received != expectedSize) return "安装包大小不对，已停止安装";
            promise.bridge.event(promise.requestId, "verifying", "");
            // expectedSha256 must be lowercase hex to equal the output of hex.
            if (!expectedSha256.equals(hex(sha256.digest()))) return "安装包校验失败，没有安装";
            // Even with a matching digest, the APK must carry this app's package name and signing
            // certificate.
            if (!sameSignature(target)) return "安装包签名不对，没有安装";
            return null;
        } catch (Exception e) {
            return "这次没下载成功，过一会儿再试";
        } finally {
            if (connection != null) connection.disconnect();
            // Cleared only if it still refers to this connection.
            if (activeConnection == connection) activeConnection = null;
        }
    }

    /**
     * Runs on the UI thread. Without install permission it opens the settings screen, marks
     * waitingPermission and reports need_permission; the caller still releases ownership, and
     * retryInstall later resumes from the saved file.
     */
    public final void install(FailureCallback promise) {
        if (cancel || activity.isFinishing() || activity.isDestroyed()) {
            promise.failed("更新已停止，请重新打开更新窗口");
            return;
        }
        File target = UpdateFileProvider.target(activity);
        if (!target.isFile()) {
            promise.failed("找不到刚下载的安装包");
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse("package:" + activity.getPackageName()));
                synchronized (TRANSFER_LOCK) {
                    // A cancel or a newer operation since this one claimed ownership stops the
                    // settings screen from opening.
                    if (cancel || operationGeneration != requestGeneration) {
                        promise.failed("已取消安装");
                        return;
                    }
                    waitingPermission = true;
                }
                MainActivity.startExternalFlow(activity, intent);
                NativeUpdateBridge.downloads.remove(promise);
                promise.bridge.event(promise.requestId, "need_permission", "");
            } catch (Exception e) {
                synchronized (TRANSFER_LOCK) {
                    if (operationGeneration == requestGeneration) waitingPermission = false;
                }
                promise.failed("请在系统设置里允许安装应用，再回来更新");
            }
            return;
        }
        try {
            // The APK is passed through a content URI with a read grant rather than a file path.
            Uri uri = UpdateFileProvider.uriFor(activity, target);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, false);
            waitingPermission = false;
            MainActivity.startExternalFlow(activity, intent);
            NativeUpdateBridge.downloads.remove(promise);
            promise.bridge.event(promise.requestId, "installing", "");
        } catch (Exception e) {
            promise.failed("没法打开系统安装界面");
        }
    }

    /**
     * Compares the SHA-256 of the first signing certificate of the installed app and of the
     * archive; any missing data, package name mismatch or exception gives false.
     */
    public final boolean sameSignature(File target) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo installed = signatures(pm, activity.getPackageName(), false);
            PackageInfo downloaded = signatures(pm, target.getAbsolutePath(), true);
            if (installed == null || downloaded == null || !activity.getPackageName().equals(downloaded.packageName)) return false;
            byte[] installedCertificate = certSha256(installed);
            byte[] downloadedCertificate = certSha256(downloaded);
            return installedCertificate != null && downloadedCertificate != null && Arrays.equals(installedCertificate, downloadedCertificate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * From Android P the signing-certificate flag is used; for archives below R the legacy flag is
     * added as well, giving certSha256 its info.signatures fallback.
     */
    public static PackageInfo signatures(PackageManager pm, String path, boolean archive) throws PackageManager.NameNotFoundException {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        if (archive && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) flags |= PackageManager.GET_SIGNATURES;
        return archive ? pm.getPackageArchiveInfo(path, flags) : pm.getPackageInfo(path, flags);
    }

    /**
     * Length is compared before hashing, so a file of a different size is rejected without reading
     * it; a cancel mid-read also gives false.
     */
    public final boolean verified(File target) {
        String expectedSha = verifiedSha;
        if (expectedSha == null || target.length() != verifiedSize) return false;
        try (InputStream input = new FileInputStream(target)) {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) > 0; ) {
                if (cancel) return false;
                sha256.update(buffer, 0, count);
            }
            return expectedSha.equals(hex(sha256.digest())) && sameSignature(target);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With multiple signers the content signers are used, otherwise the certificate history; only
     * element 0 is hashed, and null means no certificate was found.
     */
    public static byte[] certSha256(PackageInfo info) throws NoSuchAlgorithmException, CertificateException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) return null;
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
        return MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase digits, e.g. -1 becomes "ff", so
     * a 32-byte digest yields 64 characters.
     */
    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(String.format(Locale.US, "%02x", value & 0xff));
        return text.toString();
    }
}
