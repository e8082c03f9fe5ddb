/*
 * Connects one BrowserActivity WebView to its activity's chrome. Every callback first checks that
 * the WebView is still owner.browser and otherwise refuses or ignores the request. Camera,
 * microphone and location requests go into owner.webPermissions, which later reports back through
 * a decision callback. Fullscreen video is shown in a black overlay, and the window state that
 * exitFullscreen restores is saved before it changes. File inputs open the system document picker,
 * and its result is matched by chooserRequest.
 */
package com.example.vpnpreview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;

class BrowserChromeClient extends WebChromeClient {
    /**
     * page is the WebView this client was built for; it stops matching owner.browser once that
     * WebView has been replaced.
     */
    private final BrowserActivity owner; private final WebView page;
    BrowserChromeClient(BrowserActivity browserActivity, WebView webView) { owner = browserActivity; page = webView; }

    /**
     * Returns a 1×1 bitmap so WebView has a poster image for video elements.
     */
    public final Bitmap getDefaultVideoPoster() { return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }

    /**
     * Returning false tells WebView that no window was created.
     */
    public final boolean onCreateWindow(android.webkit.WebView webView, boolean isDialog, boolean isUserGesture, android.os.Message message) {
        // New windows and popups are refused.
        owner.feedback("不支持新窗口或弹窗"); return false; }

    public final void onGeolocationPermissionsHidePrompt() {
        if (page != owner.browser) return;
        // Passes null, matching the null request that location prompts are queued with below.
        owner.webPermissions.canceled(null); }

    public final void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
        // Denies the request without asking WebView to remember the answer (allow and retain are
        // both false).
        if (page != owner.browser) { callback.invoke(origin, false, false); return; }
        // Location requests are queued by origin alone; there is no WebKit request object.
        owner.webPermissions.enqueue(null, origin, null,
                new GeolocationReply(callback, origin));
    }

    public final void onHideCustomView() {
        if (page != owner.browser) return; owner.exitFullscreen(); }

    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        if (page != owner.browser) { permissionRequest.deny(); return; }
        Uri origin = permissionRequest.getOrigin();
        String originText = origin == null ? null : origin.toString();
        String[] resources = permissionRequest.getResources();
        // decision wraps the WebKit request; finish(false, null) denies it.
        PermissionRequestReply decision = new PermissionRequestReply(permissionRequest);
        // Only camera and microphone capture are forwarded; any other resource denies the whole request.
        ArrayList<String> wanted = new ArrayList<>(2);
        if (resources != null) {
            for (String resource : resources) {
                if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                        && !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    decision.finish(false, null); return;
                }
                // Duplicates collapse, so [VIDEO, VIDEO, AUDIO] becomes [VIDEO, AUDIO].
                if (!wanted.contains(resource)) wanted.add(resource);
            }
        }
        // A null or empty resource list gets the same denial as an unsupported one.
        if (wanted.isEmpty()) { decision.finish(false, null); return; }
        owner.webPermissions.enqueue(permissionRequest, originText, wanted.toArray(new String[0]), decision);
    }

    public final void onPermissionRequestCanceled(android.webkit.PermissionRequest permissionRequest) {
        owner.webPermissions.canceled(permissionRequest); }

    public final void onProgressChanged(WebView webView, int newProgress) {
        // Progress from any other WebView does not move the bar.
        if (webView != owner.browser) return; owner.progress.setProgress(newProgress);
        // The loading shell hides at 100 or once the main document has failed, and stays shown
        // otherwise.
        owner.loadingShell.setVisibility(newProgress == 100 || owner.mainDocumentFailed
                ? View.GONE : View.VISIBLE); }

    public final void onShowCustomView(android.view.View view, android.webkit.WebChromeClient.CustomViewCallback customViewCallback) {
        if (page != owner.browser || owner.fullscreen != null
                || !owner.pageResumed || owner.isFinishing() || owner.isDestroyed()) { customViewCallback.onCustomViewHidden(); return; }
        owner.fullscreenCallback = customViewCallback;
        // Orientation and the keep-screen-on flag are saved before they change below, so they can
        // be restored later.
        owner.previousOrientation = owner.getRequestedOrientation();
        owner.previouslyKeptAwake = (owner.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        owner.fullscreen = new FrameLayout(owner); owner.fullscreen.setBackgroundColor(Color.BLACK);
        owner.fullscreen.setClickable(true); // consume touches so they don't reach the WebView
        owner.fullscreen.addView(view, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        owner.addContentView(owner.fullscreen, new ViewGroup.LayoutParams(-1, -1));
        // Hides the normal layout from accessibility services while the overlay covers it.
        owner.root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        owner.setFullscreenBars(true);
        owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }

    public final boolean onShowFileChooser(WebView webView, android.webkit.ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        if (webView != owner.browser) { valueCallback.onReceiveValue(null); return true; }
        // Any earlier chooser callback is answered with null before a new one is stored.
        owner.finishFileChooser(null);
        if (!owner.pageResumed) { valueCallback.onReceiveValue(null); return true; }
        // The request code cycles through 1..65535: 0 becomes 1, 5 becomes 6, and 65535 wraps to
        // 1.
        owner.fileChooser = valueCallback; owner.chooserRequest = owner.chooserRequest % 0xFFFF + 1;
        try {
            // Keeps what createIntent built but switches to the document picker and sets
            // multi-select from the page's mode.
            Intent intent = fileChooserParams.createIntent().setAction(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                            fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            // Only a single MIME type (with a '/' after at least one character) is kept as the filter;
            // anything else, such as ".mp4" or several types, falls back to */*.
            if (acceptTypes.length != 1 || acceptTypes[0].indexOf('/') < 1 || acceptTypes[0].length() > 255) {
                intent.setType("*/*");
            }
            owner.startActivityForResult(intent, owner.chooserRequest);
            // Mark this task as being in an external flow.
            MainActivity.externalFlowTasks.add(owner.getTaskId()); return true;
        } catch (RuntimeException startFailure) {
            // Answers the stored callback with null so the page is not left waiting.
            owner.finishFileChooser(null); owner.feedback("无法打开系统文件选择器"); return true; }
    }
}
