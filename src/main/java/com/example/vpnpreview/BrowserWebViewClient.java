/*
 * Filters and follows navigation in BrowserActivity's WebView. Callbacks from any WebView other
 * than owner.browser are ignored, and every URL passes through NavigationRequest.parse. Accepted
 * URLs load normally, while subresource requests for any other address get an empty 403. Rejected
 * navigations go through an external-link check that only lets dial links, mail links and an
 * intent link's web fallback through. Page-start and page-finish events update the address bar,
 * loading shell and error layer. Errors are reported only for the current main document, which
 * isCurrentDocument identifies from currentMainDocumentUrl. A renderer crash is recovered once by
 * recreating the activity.
 */
package com.example.vpnpreview;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

class BrowserWebViewClient extends WebViewClient {
    private final BrowserActivity owner;
    BrowserWebViewClient(BrowserActivity browserActivity) { owner = browserActivity; }

    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        // The URL is parsed before the WebView check, and only accepted URLs become visitedUrl and
        // the shown address.
        NavigationRequest nr = NavigationRequest.parse(url); if (webView != owner.browser || !nr.accepted) return;
        owner.address.setText(owner.visitedUrl = nr.url); }

    public final void onPageFinished(WebView webView, String url) {
        if (webView != owner.browser) return;
        NavigationRequest nr = NavigationRequest.parse(url); String safe = nr.url;
        // A finish event for an earlier document is ignored, so it cannot hide the shell of the
        // page now loading.
        if (!nr.accepted || !owner.isCurrentDocument(safe)) return;
        owner.address.setText(safe); owner.loadingShell.setVisibility(View.GONE);
    }

    public final void onPageStarted(WebView webView, String url, android.graphics.Bitmap favicon) {
        if (webView != owner.browser) return;
        // Pending and granted page permissions never carry over to a newly started page.
        owner.webPermissions.clear();
        if (webView != owner.browser) { owner.resumeMediaPage(null); return; }
        // Any open file chooser is answered with null, because its page is being replaced.
        owner.finishFileChooser(null);
        NavigationRequest navigation = NavigationRequest.parse(url);
        String safe = navigation.url;
        // Unsupported addresses are stopped before they load.
        if (!navigation.accepted) { webView.stopLoading(); owner.failure("页面地址不受支持"); return; }
        owner.dismissDownloadDialog();
        // Clear the failure state left from the previous page.
        owner.mainDocumentFailed = false;
        owner.address.setText(safe);
        // currentMainDocumentUrl is what isCurrentDocument compares against, which lets later
        // error callbacks drop events from older documents.
        owner.currentMainDocumentUrl = safe; owner.visitedUrl = safe; owner.errorLayer.setVisibility(View.GONE);
        owner.loadingShell.setVisibility(View.VISIBLE); }

    public final void onReceivedClientCertRequest(android.webkit.WebView webView, android.webkit.ClientCertRequest clientCertRequest) {
        // Client certificates are never offered.
        clientCertRequest.cancel();
        owner.feedback("未开放客户端证书登录");
    }

    public final void onReceivedError(WebView webView, android.webkit.WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (webView != owner.browser || !webResourceRequest.isForMainFrame()
                || !owner.isCurrentDocument(webResourceRequest.getUrl().toString())) return;
        // -2, -8 and -11 are WebViewClient's host-lookup, timeout and SSL-handshake codes; any
        // other code is shown as a number, such as "网络请求失败（-6）".
        owner.failure(webResourceError.getErrorCode() == -2 ? "域名解析失败"
                : webResourceError.getErrorCode() == -8 ? "网络请求超时"
                : webResourceError.getErrorCode() == -11 ? "TLS 连接失败"
                : "网络请求失败（" + webResourceError.getErrorCode() + "）");
    }

    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        // An HTTP error status on the current main document shows the error layer.
        if (webView != owner.browser || !webResourceRequest.isForMainFrame()
                || !owner.isCurrentDocument(webResourceRequest.getUrl().toString())) return;
        owner.failure("网页返回 HTTP " + webResourceResponse.getStatusCode());
    }

    public final void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        // HTTP authentication is refused; sites have to use their own login page.
        httpAuthHandler.cancel(); owner.feedback("未开放 HTTP 身份认证，请使用网页登录入口");
    }

    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Every SSL error is cancelled first, even for other WebViews or older documents; only the
        // message depends on the checks.
        sslErrorHandler.cancel();
        if (webView != owner.browser || !owner.isCurrentDocument(sslError.getUrl())) return;
        owner.failure("TLS 证书校验失败，已取消请求");
    }

    public final boolean onRenderProcessGone(android.webkit.WebView webView, android.webkit.RenderProcessGoneDetail renderProcessGoneDetail) {
        // Returning true in every branch tells the system the crash was handled, so the app
        // process is not ended with the renderer.
        if (owner.browser != webView)
            return true;
        // Detach the dead WebView and release everything tied to it before destroying it.
        owner.browser = null;
        owner.webPermissions.clear();
        owner.exitFullscreen();
        owner.finishFileChooser(null);
        BrowserActivity.destroyExitedWebView(webView);
        // Recreate once; a second renderer exit closes the browser.
        if (owner.pageResumed && !owner.isFinishing() && !owner.isDestroyed()) {
            // rendererRetried is what decides between recreating the activity and closing it.
            if (owner.rendererRetried) {
                owner.feedback("网页进程再次退出，请重新打开网页");
                owner.finish();
            } else { owner.rendererRetried = true; owner.feedback("网页进程已退出，正在重新加载"); owner.recreate(); }
        }
        return true;
    }

    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning null lets WebView fetch the accepted URL itself.
        if (NavigationRequest.parse(webResourceRequest.getUrl().toString()).accepted) return null;
        // Any request to an address that navigation would reject gets an empty 403 response.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                java.util.Collections.singletonMap("Cache-Control", "no-store"),
                new java.io.ByteArrayInputStream(new byte[0]));
    }

    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        WebPermissionPolicy permissionPolicy = owner.webPermissions;
        if (webView != owner.browser) return true; String url = webResourceRequest.getUrl().toString();
        NavigationRequest nr = NavigationRequest.parse(url);
        if (nr.accepted) {
            // Supported addresses load in this WebView. Once media or location has been granted,
            // a main-frame GET revokes the grants and reopens the page through resumeMediaPage.
            if (permissionPolicy.grantedMedia || permissionPolicy.grantedLocation) {
                if (webResourceRequest.isForMainFrame() && "GET".equals(webResourceRequest.getMethod())) {
                    permissionPolicy.clear();
                    owner.resumeMediaPage(nr.url);
                    return true;
                }
                // Subframe or non-GET loads go ahead and the grants stay in place.
                return false;
            }
            return false;
        }
        // External links are only considered for a user gesture on a resumed page.
        boolean trusted = owner.pageResumed && webResourceRequest.hasGesture();
        boolean mainFrame = webResourceRequest.isForMainFrame();
        ExternalLinkPolicy.Action action;
        String safe;
        ExternalLinkPolicy policy = ExternalLinkPolicy.BLOCKED;
        try {
            // Every rejection is raised as URISyntaxException, so the single catch below turns any
            // of them into BLOCKED.
            if (!trusted || url == null || url.length() > 8192 || ExternalLinkPolicy.unsafeText(url))
                throw new URISyntaxException(String.valueOf(url), "unsafe or oversized external URL");
            URI candidate = new URI(url);
            if (candidate.getScheme() == null || ExternalLinkPolicy.unsafeText(candidate.getFragment()))
                throw new URISyntaxException(url, "missing or fragmented external scheme");
            String scheme = candidate.getScheme().toLowerCase(Locale.ROOT);
            if (scheme.equals("intent") && url.regionMatches(true, 0, "intent://", 0, 9)) {
                if (ExternalLinkPolicy.unsafeText(candidate.getSchemeSpecificPart())
                        || !mainFrame) {
                    throw new URISyntaxException(url, "malformed or subframe Android intent request");
                }
                // The intent link's fragment decides the policy, which is where a WEB fallback can
                // come from.
                policy = ExternalLinkPolicy.fallback(candidate.getRawFragment());
            } else {
                // Only opaque scheme:body links without a fragment are accepted.
                if (!candidate.isOpaque() || candidate.getRawFragment() != null)
                    throw new URISyntaxException(url, "authority or non-ASCII external URL");
                // Rebuilt from the lowercased scheme and the raw body, so "Tel:+15550100" becomes
                // "tel:+15550100".
                String normalized = scheme + ":" + candidate.getRawSchemeSpecificPart();
                if (scheme.equals("tel") && candidate.getSchemeSpecificPart()
                        .matches("[+0-9(][0-9(). +A-Za-z;,=\\-]*")) {
                    policy = new ExternalLinkPolicy(ExternalLinkPolicy.Action.DIAL, normalized);
                } else if (scheme.equals("mailto")) {
                    String mail = candidate.getSchemeSpecificPart();
                    int query = mail == null ? -1 : mail.indexOf('?');
                    String to = mail == null ? null : query < 0 ? mail : mail.substring(0, query);
                    String headers = mail == null ? null : query < 0 ? "" : mail.substring(query + 1);
                    if (!ExternalLinkPolicy.unsafeText(to) && headers != null) {
                        boolean visibleHeaders = true; // fail closed on malformed mail headers
                        for (int headerIndex = 0; headerIndex < headers.length(); headerIndex++) {
                            char headerChar = headers.charAt(headerIndex);
                            // CR and LF are allowed; a backslash, U+FFFD, any other control
                            // character or a format character rejects the link.
                            if (headerChar != '\n' && headerChar != '\r' && (headerChar == '\\'
                                    || headerChar == '\uFFFD' || Character.isISOControl(headerChar)
                                    || Character.getType(headerChar) == Character.FORMAT)) {
                                visibleHeaders = false; break;
                            }
                        }
                        if (visibleHeaders) {
                            policy = new ExternalLinkPolicy(ExternalLinkPolicy.Action.EMAIL, normalized);
                        }
                    }
                } else if (ExternalLinkPolicy.unsafeText(candidate.getSchemeSpecificPart())) {
                    throw new URISyntaxException(url, "unsafe external URL data");
                }
            }
        } catch (URISyntaxException rejected) {
            policy = ExternalLinkPolicy.BLOCKED;
        }
        safe = policy.url;
        action = policy.action;
        switch (action) {
                    case DIAL:
                    case EMAIL: {
                        // Dial and mail links are handed to the system's handlers.
                        try {
                            MainActivity.startExternalFlow(owner,
                                    new Intent(action == ExternalLinkPolicy.Action.DIAL
                                            ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, Uri.parse(safe)));
                        } catch (android.content.ActivityNotFoundException | SecurityException ignored) {
                            owner.feedback("系统无法打开此链接");
                        }
                        return true;
                    }
                    case WEB:
                        // A web fallback taken from an intent link loads in this WebView.
                        webView.loadUrl(safe);
                        return true;
                    default:
                        // Covers BLOCKED, which is the policy for every rejected or unmatched
                        // link.
                        owner.feedback("链接不受支持，仅可浏览 HTTP/HTTPS 网页");
                        return true;
                }
    }
}
