/*
 * Chrome client for the main web view that repaints the shell with the page title and opens an
 * image picker for file inputs, acting only for local pages. The picker callback and the launcher
 * page it belongs to are stored on the activity so the later activity result can be matched.
 */
package com.example.vpnpreview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class MainActivity$ShellChromeClient extends WebChromeClient {
    public final MainActivity mainActivity;

    public MainActivity$ShellChromeClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onReceivedTitle(WebView webView, String title) {
        // Titles from non-local pages are ignored, and a destroyed activity is never repainted.
        if (!mainActivity.isDestroyed() && MainActivity.isLocal(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
            mainActivity.paintShell(title);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback pointsImageCallback, WebChromeClient.FileChooserParams params) {
        // Returning false leaves the file request unhandled when the activity is paused, the page
        // is not ready or the URL is not local.
        if (!mainActivity.hostResumed || !mainActivity.localPageReady || !MainActivity.isLocal(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
            return false;
        }
        // An earlier picker still waiting for a result is answered with null before being
        // replaced, so it is not left waiting.
        if (mainActivity.pointsImageCallback != null) {
            mainActivity.pointsImageCallback.onReceiveValue(null);
        }
        mainActivity.pointsImageCallback = pointsImageCallback;
        mainActivity.pointsImagePage = mainActivity.launcherPage;
        // A single openable image document is requested, and 8241 is the request code used to
        // match the result.
        Intent addFlags = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("image/*").addFlags(1);
        try {
            mainActivity.startActivityForResult(addFlags, 8241, null);
            return true;
        } catch (RuntimeException e) {
            // If the picker cannot be started, the callback gets null at once. True is still
            // returned because the request has been answered.
            mainActivity.pointsImageCallback = null;
            pointsImageCallback.onReceiveValue(null);
            return true;
        }
    }
}
