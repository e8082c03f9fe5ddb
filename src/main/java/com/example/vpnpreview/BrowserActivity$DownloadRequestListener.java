/*
 * Turns a WebView download request into a confirmation dialog for a public HTTPS file. It ignores
 * requests from any WebView other than the activity's current browser. It first builds a
 * PublicDownloadSpec from the URL and MIME type: host, a generated "web-<UUID><ext>" file name,
 * and a MIME type kept only for PDF and APK. Then, if the page is resumed and no other download
 * dialog is open, it bumps downloadEpoch and shows the dialog. The Download button carries that
 * epoch, the main document URL captured now, and the spec.
 */
package com.example.vpnpreview;

import android.app.AlertDialog;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

public final class BrowserActivity$DownloadRequestListener implements DownloadListener {
    public final BrowserActivity browserActivity;
    public final WebView webView;

    public BrowserActivity$DownloadRequestListener(BrowserActivity browserActivity, WebView webView) {
        this.browserActivity = browserActivity;
        this.webView = webView;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        BrowserActivity.PublicDownloadSpec publicDownloadSpec;
        String contentType;
        if (webView == browserActivity.browser) {
            NavigationRequest request = NavigationRequest.parse(url);
            String requestUrl = request.url;
            if (!request.accepted || !requestUrl.startsWith("https://")) {
                publicDownloadSpec = null;
            } else {
                try {
                    URI uri = new URI(requestUrl);
                    String extension = ".bin";
                    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
                    String[] extensions = {".apk", ".pdf", ".zip", ".png", ".jpg", ".jpeg", ".txt"};
                    int i = 0;
                    while (true) {
                        if (i >= 7) {
                            break;
                        }
                        String candidate = extensions[i];
                        if (path.endsWith(candidate)) {
                            extension = candidate;
                            break;
                        }
                        i++;
                    }
                    if (mimeType == null) {
                        contentType = "";
                    } else {
                        // Keeps only the type before any parameters. For example,
                        // "Application/PDF; charset=x" becomes "application/pdf".
                        contentType = mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                    }
                    // A PDF or APK content type overrides the path suffix, so ".bin" or ".txt" can
                    // become ".pdf" or ".apk".
                    if ("application/pdf".equals(contentType)) {
                        extension = ".pdf";
                    } else if ("application/vnd.android.package-archive".equals(contentType)) {
                        extension = ".apk";
                    }
                    // Any extension other than .pdf or .apk gets an empty MIME type.
                    String specMimeType = ".pdf".equals(extension) ? "application/pdf" : ".apk".equals(extension) ? "application/vnd.android.package-archive" : "";
                    publicDownloadSpec = new BrowserActivity.PublicDownloadSpec(requestUrl, uri.getHost(), "web-" + UUID.randomUUID().toString() + extension, specMimeType);
                } catch (URISyntaxException unused) {
                    publicDownloadSpec = null;
                }
            }
            if (publicDownloadSpec == null) {
                browserActivity.feedback("仅支持有效 HTTPS 公共文件下载");
            } else if (browserActivity.pageResumed && !browserActivity.isFinishing() && !browserActivity.isDestroyed() && browserActivity.browser != null) {
                // Only one confirmation can be open. A second download while it is showing gets
                // feedback and no new epoch.
                if (browserActivity.downloadDialog != null) {
                    browserActivity.feedback("请先处理当前下载确认");
                    return;
                }
                // Each dialog gets a new epoch, so a Download tap from an older dialog can be told
                // apart from the current one.
                long epoch = browserActivity.downloadEpoch + 1;
                browserActivity.downloadEpoch = epoch;
                String documentUrl = browserActivity.currentMainDocumentUrl;
                // A Content-Disposition over 1024 characters is dropped entirely. A shorter one
                // has each run of whitespace collapsed to a single space before the file name is
                // guessed from it.
                if (contentDisposition == null || contentDisposition.length() > 1024) {
                    contentDisposition = null;
                } else {
                    contentDisposition = contentDisposition.replaceAll("\\s+", " ");
                }
                String guessFileName = URLUtil.guessFileName(publicDownloadSpec.url, contentDisposition, mimeType);
                // Strips control, format, line-separator and paragraph-separator characters from
                // the guessed name. If nothing is left, the generated spec file name is shown
                // instead.
                String displayName = guessFileName.replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]", "").trim();
                if (displayName.isEmpty()) {
                    displayName = publicDownloadSpec.fileName;
                }
                // Caps the shown name at 160 characters. A 200-character name becomes its first
                // 159 characters plus "…".
                if (displayName.length() > 160) {
                    displayName = displayName.substring(0, 159) + "…";
                }
                AlertDialog dialog = new AlertDialog.Builder(browserActivity).setTitle("下载公开文件").setMessage("来源：" + publicDownloadSpec.host + "\n原始文件名：" + displayName + "\n不携带登录 Cookie，不自动打开或安装。需登录的文件可能失败。下载由系统管理，可在下载管理查看或取消。").setNegativeButton("取消", null).setPositiveButton("下载", new BrowserActivity$DownloadStartClickListener(browserActivity, epoch, documentUrl, publicDownloadSpec)).create();
                browserActivity.downloadDialog = dialog;
                dialog.setOnDismissListener(new BrowserActivity$DialogDismissListener(browserActivity, dialog, 1));
                dialog.show();
            }
        }
    }
}
