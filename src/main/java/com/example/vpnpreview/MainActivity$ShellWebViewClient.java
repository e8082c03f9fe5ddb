/*
 * Web view client that keeps the main web view on local pages and drives per-page state in
 * MainActivity. onPageStarted advances the launcher page counter, clears localPageReady and
 * withdraws bridge access when the new URL is not local. onPageFinished sets localPageReady,
 * installs the membership idle reporter once per local page and re-enables the native bridges.
 * Requests that are not a GET to a local URL get the blocked response, local files are served from
 * the client assets with strict headers, and a crashed renderer gets one recreate before a reopen
 * button is shown.
 */
package com.example.vpnpreview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

class MainActivity$ShellWebViewClient extends WebViewClient {
    public final MainActivity mainActivity;

    public MainActivity$ShellWebViewClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        // Only the current web view of a live activity drives the page state.
        if (webView != mainActivity.webView || mainActivity.isDestroyed()) {
            return;
        }
        if (url != null) {
            if (MainActivity.isLocal(Uri.parse(url))) {
                // compareAndSet from -1 records only the first local page finish, in milliseconds
                // derived from System.nanoTime; later finishes leave it unchanged.
                mainActivity.localPageFinishedMonotonicMs.compareAndSet(-1L, System.nanoTime() / 1000000);
            }
        }
        boolean wasLocalPageReady = mainActivity.localPageReady;
        mainActivity.localPageReady = url != null && MainActivity.isLocal(Uri.parse(url));
        // The reporter is injected only when the page becomes ready, so repeated finish events for
        // the same page do not subscribe twice.
        if (mainActivity.localPageReady && !wasLocalPageReady) {
            StringBuilder sb = new StringBuilder();
            // The page counts as idle only when no order is being created, checked or retried, no
            // retry key is present, and the order is absent or in a final status.
            sb.append("(page => {\n    const membership = window.XiaoyaoMembership;\n    if (!membership?.subscribe || !membership.snapshot) return;\n    const report = s => NativeLauncherExit.setMembershipIdle(page, !!s &&\n        s.creating === false && s.checking === false && s.pendingRetry === false && s.retryKeyPresent === false &&\n        (s.order === null || ['paid', 'expired', 'cancelled', 'failed', 'closed'].includes(s.order?.status)));\n    membership.subscribe(report);\n    report(membership.snapshot());\n})\n(");
            // The page number passed into the script comes back in setMembershipIdle, which drops
            // reports from pages replaced since.
            sb.append(mainActivity.launcherPage);
            sb.append(")");
            webView.evaluateJavascript(sb.toString(), null);
        }
        if (mainActivity.localPageReady) {
            NativeMembershipBridge nativeMembershipBridge = mainActivity.membershipBridge;
            if (nativeMembershipBridge != null) {
                nativeMembershipBridge.trusted = true;
                // gate runs after trusted is set so it sees the new value, and the resume hook is
                // evaluated only while the bridge is live.
                nativeMembershipBridge.gate();
                if (nativeMembershipBridge.live()) {
                    nativeMembershipBridge.evaluate.accept("window.XiaoyaoMembership&&window.XiaoyaoMembership.onNativeResume&&window.XiaoyaoMembership.onNativeResume();");
                }
            }
        }
        if (mainActivity.localPageReady) {
            NativeAccountBridge nativeAccountBridge = mainActivity.accountBridge;
            if (nativeAccountBridge != null) {
                nativeAccountBridge.trusted = true;
                nativeAccountBridge.notifyResume();
            }
        }
        if (mainActivity.localPageReady) {
            NativePointsBridge nativePointsBridge = mainActivity.pointsBridge;
            if (nativePointsBridge != null) {
                nativePointsBridge.trusted = true;
            }
        }
        if (mainActivity.localPageReady) {
            NativeUpdateBridge nativeUpdateBridge = mainActivity.updateBridge;
            if (nativeUpdateBridge != null) {
                nativeUpdateBridge.activity.runOnUiThread(new DeferredTask(nativeUpdateBridge, 6));
            }
        }
        if (mainActivity.localPageReady) {
            mainActivity.pushWebBottomInset();
        }
        if (mainActivity.localPageReady) {
            mainActivity.deliverRedeemCode();
            // A VPN consent deferred for a browser session is launched once the page is ready.
            mainActivity.processInlinePermission();
        }
        // Runs on every finish, whether or not the page is local.
        mainActivity.processBrowserControl();
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        if (webView != mainActivity.webView) {
            return;
        }
        LauncherExitState launcherExitState = mainActivity.launcherExit;
        int page;
        synchronized (launcherExitState) {
            launcherExitState.membershipIdle = false;
            launcherExitState.eligibleExit = false;
            // The counter advances before the new page loads, so idle reports from the old page no
            // longer match and exit eligibility starts cleared.
            page = ++launcherExitState.page;
        }
        mainActivity.launcherPage = page;
        boolean isLocal = MainActivity.isLocal(Uri.parse(url));
        mainActivity.navigationBridge.trusted = isLocal;
        InstalledAppsBridge installedAppsBridge = mainActivity.installedAppsBridge;
        synchronized (installedAppsBridge.lock) {
            // Work happens only on an actual change of state. Leaving a local page bumps the
            // epoch, cancels and purges queued lookups, and resets the response to the loading
            // state.
            if (!installedAppsBridge.closed && installedAppsBridge.trusted != isLocal) {
                installedAppsBridge.trusted = isLocal;
                if (!isLocal) {
                    installedAppsBridge.epoch++;
                    Future future = installedAppsBridge.task;
                    if (future != null) {
                        future.cancel(true);
                    }
                    ThreadPoolExecutor threadPoolExecutor = installedAppsBridge.executor;
                    if (threadPoolExecutor != null) {
                        threadPoolExecutor.purge();
                    }
                    installedAppsBridge.task = null;
                    installedAppsBridge.started = false;
                    installedAppsBridge.inFlight = false;
                    installedAppsBridge.response = "{\"state\":\"loading\",\"apps\":[]}";
                }
            }
        }
        NativeMembershipBridge nativeMembershipBridge = mainActivity.membershipBridge;
        if (nativeMembershipBridge != null) {
            // The membership and account bridges invalidate outstanding work and lose trusted
            // status until the next local finish sets it again.
            nativeMembershipBridge.invalidate();
            nativeMembershipBridge.trusted = false;
            nativeMembershipBridge.gate();
        }
        NativeAccountBridge nativeAccountBridge = mainActivity.accountBridge;
        if (nativeAccountBridge != null) {
            nativeAccountBridge.invalidate();
            nativeAccountBridge.trusted = false;
        }
        NativePointsBridge nativePointsBridge = mainActivity.pointsBridge;
        if (nativePointsBridge != null) {
            nativePointsBridge.revokeTrust();
        }
        // Cleared after the bridges are withdrawn; onPageFinished sets it again only for a local
        // URL.
        mainActivity.localPageReady = false;
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        // Events from a web view that has already been replaced are ignored, but still reported as
        // handled.
        if (mainActivity.webView != webView) {
            return true;
        }
        mainActivity.localPageReady = false;
        // The dead web view is detached and destroyed before the code decides whether to rebuild.
        mainActivity.webView = null;
        BrowserActivity.destroyExitedWebView(webView);
        if (!mainActivity.hostResumed || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return true;
        }
        // The first crash recreates the activity. A second crash, with rendererRetried already
        // set, shows a full-screen button to reopen instead of recreating again.
        if (mainActivity.rendererRetried) {
            Button button = new Button(mainActivity);
            button.setText("主页进程已退出，点此重新打开");
            button.setOnClickListener(new MainActivityClickListener(
                    new MainActivity.RecoveryOverlay(mainActivity), 1));
            mainActivity.setContentView(button);
            return true;
        }
        mainActivity.rendererRetried = true;
        mainActivity.recreate();
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"GET".equals(request.getMethod()) || !MainActivity.isLocal(url)) {
            return MainActivity.blocked();
        }
        // The first eight characters of the encoded path are dropped, and the rest names a file
        // under client/ in the assets. A null from mimeFor rejects file types it does not map.
        String substring = url.getEncodedPath().substring(8);
        String mimeFor = MainActivity.mimeFor(substring);
        if (mimeFor == null) {
            return MainActivity.blocked();
        }
        try {
            HashMap hashMap = new HashMap();
            hashMap.put("X-Content-Type-Options", "nosniff");
            // The policy allows resources only from the page's own origin plus data: images, and
            // forbids network connections, frames, plugins, base changes and form posts.
            hashMap.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data:; font-src 'self'; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
            // A missing asset throws IOException and falls back to the blocked response.
            return new WebResourceResponse(mimeFor, "UTF-8", 200, "OK", hashMap, mainActivity.getAssets().open("client/".concat(substring)));
        } catch (IOException e) {
            return MainActivity.blocked();
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Returning true cancels the navigation, so only local URLs load in this view.
        return true ^ MainActivity.isLocal(request.getUrl());
    }
}
