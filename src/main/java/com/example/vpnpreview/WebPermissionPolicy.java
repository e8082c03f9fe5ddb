/*
 * Queues web-page requests for camera, microphone or location and settles them one at a time,
 * always working on the head of the queue. enqueue admits a request only from a named https host
 * while the activity is in the foreground. presentNext shows a per-use dialog, answer turns a
 * user's yes into an Android runtime request when one is needed, and systemResult reads the
 * outcome back. finish pops the head, checks again, replies and moves on. displayed and
 * awaitingSystem keep at most one dialog or system request open, and clear denies everything.
 */
package com.example.vpnpreview;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 网页权限是否应由当前应用的受信任界面决定。 */
final class WebPermissionPolicy {

    /**
     * Receives each request's outcome; a request removed by canceled is dropped without this being
     * called.
     */
    public interface Reply {
        /** grantedResources 为实际授予的资源数组，拒绝时为 null。 */
        void finish(boolean granted, String[] grantedResources);
    }

    /** 每条请求保存自己的来源和回调。 */
    public static final class Request {
        /**
         * The PermissionRequest given to enqueue; canceled finds a request by identity against
         * this.
         */
        public final Object owner;
        /**
         * Host name taken from the https URL, shown at the top of the dialog.
         */
        public final String host;
        /**
         * Null means a location request; otherwise WebView resource names, which are also what a
         * grant hands back.
         */
        public final String[] media;
        public final Reply reply;
        /**
         * Set by systemResult once Android granted what was asked, so presentNext finishes the
         * request without a second dialog.
         */
        public boolean systemApproved;

        public Request(Object owner, String host, String[] media, Reply reply) {
            this.owner = owner;
            this.host = host;
            this.media = media;
            this.reply = reply;
        }

        /**
         * For location, returns nothing when either coarse or fine is already held, else both. For
         * media, a video resource maps to CAMERA and every other resource to RECORD_AUDIO.
         * Example: video plus audio with only the camera granted gives just RECORD_AUDIO.
         */
        public static String[] missingPermissions(BrowserActivity activity, Request request) {
            ArrayList<String> missing = new ArrayList<>(2);
            if (request.media == null) {
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    // 粗略和精确位置都未授予时，一并请求两者。
                    missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                return missing.toArray(new String[0]);
            }
            for (String resource : request.media) {
                String permission =
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                                ? Manifest.permission.CAMERA
                                : Manifest.permission.RECORD_AUDIO;
                if (activity.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 只把未授予的系统能力交给 Android 运行时权限。
                    missing.add(permission);
                }
            }
            return missing.toArray(new String[0]);
        }
    }

    public final BrowserActivity host;
    /**
     * Only the head request is ever shown, sent to Android or finished; later entries wait.
     */
    public final ArrayDeque<Request> queue = new ArrayDeque<>();
    public Request displayed;
    /**
     * The head request whose Android runtime request is still open; while set, presentNext does
     * nothing.
     */
    public Request awaitingSystem;
    /**
     * The exact array passed to requestPermissions; systemResult checks every entry of it.
     */
    public String[] requestedPermissions;
    public int lastRequestCode;
    /**
     * grantedMedia and grantedLocation record any approved grant, so clear knows whether site
     * grants and the WebView must be discarded.
     */
    public boolean grantedMedia;
    public boolean grantedLocation;

    public WebPermissionPolicy(BrowserActivity activity) {
        host = activity;
    }

    public final void enqueue(PermissionRequest request, String url, String[] media, Reply reply) {
        String source = null;
        // Outside the foreground the source stays null and the request is denied at once.
        if (host.webPermissionForeground()) {
            NavigationRequest parsed = NavigationRequest.parse(url);
            String normalized = parsed.url;
            if (parsed.accepted && normalized.startsWith("https://")) {
                source = URI.create(normalized).getHost();
                // A host containing a colon or made only of digits and dots is a numeric address
                // and is refused.
                if (source.indexOf(':') >= 0 || source.matches("[0-9.]+")) {
                    source = null;
                }
            }
        }
        if (source == null) {
            reply.finish(false, null);
            return;
        }
        Request pending = new Request(request, source, media, reply);
        queue.add(pending);
        presentNext();
    }

    /** 只处理当前队首权限结果，忽略过期或乱序的 Android 回调。 */
    public final void systemResult(int requestCode, String[] permissions, int[] grants) {
        Request pending = awaitingSystem;
        // A code other than the latest one belongs to an older request and is ignored.
        if (pending == null || requestCode != lastRequestCode) return;
        awaitingSystem = null;
        // The awaited request was canceled meanwhile; it gets no reply, and the queue just moves
        // on.
        if (pending != queue.peek()) {
            presentNext();
            return;
        }
        // Any null or length mismatch against requestedPermissions counts as a denial.
        boolean granted =
                permissions != null
                        && grants != null
                        && permissions.length == requestedPermissions.length
                        && grants.length == permissions.length;
        if (granted) {
            List<String> returned = Arrays.asList(permissions);
            int count = 0;
            for (String requested : requestedPermissions) {
                int index = returned.indexOf(requested);
                // 匹配成功不代表授予成功；不能把部分授权误判为全部授权。
                if (index < 0) {
                    granted = false;
                    break;
                }
                if (grants[index] == PackageManager.PERMISSION_GRANTED) count++;
            }
            // Location passes with at least one grant, media only with all. Example: coarse
            // granted and fine denied gives count 1, which is approved; camera granted and audio
            // denied gives 1 of 2, which is denied.
            if (granted) {
                granted =
                        pending.media == null
                                ? count > 0
                                : count == requestedPermissions.length;
            }
        }
        // 麦克风和摄像头作为同一个 WebView 能力时必须全部授予，避免部分权限。
        pending.systemApproved = granted;
        // On approval presentNext sees systemApproved and finishes the head, which then checks the
        // runtime permissions again.
        if (!pending.systemApproved) finish(pending, false);
        else presentNext();
    }

    // 请求被 WebView 取消时，不询问用户，也不触发系统权限。
    public final void canceled(PermissionRequest owner) {
        // The loop returns right after the removal, so the iterator is never advanced past it.
        for (Request request : queue) {
            if (request.owner != owner) continue;
            queue.remove(request);
            if (request == displayed) dismiss();
            // If the canceled request was awaiting Android, awaitingSystem stays set and the late
            // result is passed on by systemResult.
            presentNext();
            return;
        }
    }

    public final void clear() {
        // Resetting awaitingSystem makes any later Android result for these requests do nothing.
        awaitingSystem = null;
        requestedPermissions = null;
        Request pending;
        while ((pending = queue.poll()) != null) {
            if (pending == displayed) dismiss();
            pending.reply.finish(false, null);
        }
        // Site grants and the WebView are kept unless something was granted since the last clear.
        if (!grantedMedia && !grantedLocation) return;
        grantedMedia = grantedLocation = false;
        // 曾授予过权限时清除网站授权，并保存状态后销毁当前 WebView。
        GeolocationPermissions.getInstance().clearAll();
        WebView old = host.browser;
        if (old == null) return;
        // The activity's reference is dropped before teardown, and its state is saved into a fresh
        // Bundle; a saveState failure is ignored.
        host.browser = null;
        host.mediaHistory = new Bundle();
        try {
            old.saveState(host.mediaHistory);
        } catch (RuntimeException ignored) {
        }
        try {
            host.exitFullscreen();
            host.finishFileChooser(null);
            host.dismissDownloadDialog();
            old.stopLoading();
        } finally {
            // Runs even when one of the teardown steps above throws.
            BrowserActivity.destroyExitedWebView(old);
        }
    }

    public final void presentNext() {
        Request pending = queue.peek();
        // One dialog or system request at a time; a background activity leaves the head waiting
        // for a later call.
        if (pending == null || displayed != null || awaitingSystem != null) return;
        if (!host.webPermissionForeground()) return;
        if (pending.systemApproved) {
            // 系统权限已授予时直接完成，不再弹出网页授权框。
            finish(pending, true);
            return;
        }
        displayed = pending;
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        // No media means location, two entries mean camera and microphone, otherwise the first
        // entry decides. Every button and cancel routes to answer with this request.
        AlertDialog dialog =
                builder.setMessage(
                                pending.host
                                        + "\n\n是否允许此网站本次使用"
                                        + (pending.media == null
                                                ? "定位"
                                        : pending.media.length == 2
                                                ? "摄像头和麦克风"
                                        : PermissionRequest.RESOURCE_VIDEO_CAPTURE
                                                .equals(pending.media[0])
                                                ? "摄像头"
                                                : "麦克风")
                                        + "？")
                        .setPositiveButton("允许本次", (ignored, which) -> answer(pending, true))
                        .setNegativeButton("拒绝", (ignored, which) -> answer(pending, false))
                        .setOnCancelListener(ignored -> answer(pending, false))
                        .create();
        // Kept on the activity so dismiss can close it later.
        host.webPermissionDialog = dialog;
        // 用户离开上下文或多任务展示冲突后，不静默允许敏感权限。
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {
            // If the window can't show the dialog, clear is called on the activity's
            // webPermissions instead of allowing anything.
            host.webPermissions.clear();
        }
    }

    public final void dismiss() {
        Request current = displayed;
        if (current == null) return;
        // displayed is cleared first, so a listener that reaches answer during dismissal finds a
        // mismatch and returns.
        displayed = null;
        Dialog dialog = host.webPermissionDialog;
        if (dialog != null) {
            host.webPermissionDialog = null;
            dialog.dismiss();
        }
    }

    public final void answer(Request pending, boolean allowedByUser) {
        if (pending != displayed) return;
        dismiss();
        // The request may have left the head after being displayed; such a stale answer is
        // dropped.
        if (pending != queue.peek()) return;
        if (!allowedByUser || !host.webPermissionForeground()) {
            finish(pending, false);
            return;
        }
        String[] missing = Request.missingPermissions(host, pending);
        if (missing.length == 0) {
            // 用户已允许且系统权限均已授予时，跳过系统请求直接完成。
            finish(pending, true);
            return;
        }
        awaitingSystem = pending;
        requestedPermissions = missing;
        // Codes run from 1 to 65535 and wrap: 0 gives 1, 65535 gives (65535 % 65535) + 1 = 1.
        lastRequestCode = (lastRequestCode % 0xFFFF) + 1;
        try {
            host.requestPermissions(missing, lastRequestCode);
        } catch (RuntimeException asyncFailure) {
            // 请求失败时按拒绝结果处理。
            systemResult(lastRequestCode, null, null);
        }
    }

    public final void finish(Request pending, boolean approved) {
        // Anything but the head is ignored, so each request is answered at most once here.
        if (queue.peek() != pending) return;
        queue.remove();
        // Even after the user and Android said yes, approval holds only if still in the foreground
        // with no runtime permission missing.
        approved =
                approved
                        && host.webPermissionForeground()
                        && Request.missingPermissions(host, pending).length == 0;
        if (approved) {
            if (pending.media != null) grantedMedia = true;
            else grantedLocation = true;
        }
        // A location grant hands back null, since its media is null.
        pending.reply.finish(approved, approved ? pending.media : null);
        presentNext();
    }
}
