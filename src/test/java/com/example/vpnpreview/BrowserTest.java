/*
 * Tests of the in-app browser, opened from the local page's NativeBrowser bridge as the shell
 * registers it, with the web clients, menu and session BrowserActivity installs.
 */
package com.example.vpnpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the in-app browser end to end under Robolectric. setUp clears the static session
 * registries, installs the test host, builds a ShellActivity and takes the NativeBrowser bridge
 * from its WebView. Most tests call openPage first: it plays the shell page's load through the
 * shell's own client, opens PAGE through the bridge, and builds a BrowserActivity from the intent
 * the shell started. Tests then call the installed clients, listeners and menu views directly.
 * They check results through started intents, toasts, dialogs, the script log and shared
 * preferences, idling the main looper first so that posted work has run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.HostNetwork.class, TestHost.HostVpnBuilder.class, TestHost.ScriptLog.class})
public class BrowserTest {
    private static final String LOCAL = "https://appassets.androidplatform.net/assets/index.html?platform=android";
    private static final String PAGE = "https://news.example.test/story";
    private ShellActivity shell;
    private NavigationBridge bridge;

    @Before
    public void setUp() throws Exception {
        // Both registries are static, so sessions and flow tasks left by an earlier test would
        // still be found by id unless they are cleared here.
        BrowserControlSession.REGISTRY.clear();
        MainActivity.externalFlowTasks.clear();
        TestHost.install();
        shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        // The bridge is taken by its registered name; until openPage plays a page load, calls on
        // it are answered as coming from an untrusted shell.
        bridge = (NavigationBridge) shadowOf(shell.webView).getJavascriptInterface("NativeBrowser");
    }

    /** The shell's own client sees its local page start and finish, which trusts the bridges. */
    private BrowserActivity openPage() throws Exception {
        // The start and the finish both happen for LOCAL before open is called; the first
        // assertion in openStartsBrowser shows that open is refused without them.
        final WebViewClient client = shadowOf(shell.webView).getWebViewClient();
        client.onPageStarted(shell.webView, LOCAL, null);
        client.onPageFinished(shell.webView, LOCAL);
        // An accepted open is what makes the shell start an activity; that intent carries the
        // session id the browser later looks up.
        assertTrue(new JSONObject(bridge.open(PAGE)).getBoolean("accepted"));
        final Intent started = shadowOf(shell).getNextStartedActivity();
        return Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
    }

    // Builds a main-frame GET with no redirect and no headers, so the gesture flag is the only
    // thing that varies between calls.
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The controls menu's row at index (0 VPN, 2 mode/line, 4 bookmark), as shown from the dots. */
    private static ViewGroup menuRow(BrowserActivity page, int index) {
        // The menu must be shown before its content view exists; the row is then read by position
        // from the content view's children.
        page.showControlsMenu(page.address);
        return (ViewGroup) ((ViewGroup) page.menu.getContentView()).getChildAt(index);
    }

    // Searches the view tree depth-first for a TextView whose whole text equals the given string;
    // a partial match does not count.
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            if (shows(((ViewGroup) view).getChildAt(index), text)) return true;
        }
        return false;
    }

    @Test
    public void openStartsBrowserAttachedToItsSessionAndRefusesScriptAndLocalUrls() throws Exception {
        // This call runs before openPage, so the shell has not yet seen its own page load and the
        // open is refused.
        assertEquals("untrusted_shell", new JSONObject(bridge.open(PAGE)).getString("reason"));
        final BrowserActivity page = openPage();
        assertEquals(PAGE, page.currentMainDocumentUrl);
        assertNotNull(page.controls);
        // The session points back at this page, and the registry maps the intent's session id to
        // that same session object.
        assertSame(page, page.controls.page.get());
        assertSame(page.controls, BrowserControlSession.REGISTRY.get(
            page.getIntent().getStringExtra("browser_control_session")));
        // A javascript: URL and the shell's own local address are both refused with distinct
        // reasons, and neither one starts an activity.
        assertEquals("unsupported_scheme", new JSONObject(bridge.open("javascript:alert(1)")).getString("reason"));
        assertEquals("local_shell_url", new JSONObject(bridge.open(LOCAL)).getString("reason"));
        assertNull(shadowOf(shell).getNextStartedActivity());
    }

    @Test
    public void subresourceForRefusedAddressGetsEmpty403() throws Exception {
        final BrowserActivity page = openPage();
        final WebViewClient client = shadowOf(page.browser).getWebViewClient();
        // A subresource aimed at the local shell address gets a 403 whose body is empty, so the
        // first read returns -1 at once.
        final WebResourceResponse blocked = client.shouldInterceptRequest(page.browser, request(LOCAL, false));
        assertEquals(403, blocked.getStatusCode());
        assertEquals(-1, blocked.getData().read());
        // A null result lets the WebView load an ordinary third-party script itself.
        assertNull(client.shouldInterceptRequest(page.browser, request("https://cdn.example.test/a.js", false)));
    }

    @Test
    public void menuBookmarkReachesPageScriptAndTooLongNameIsRefused() throws Exception {
        final BrowserActivity page = openPage();
        menuRow(page, 4).performClick();
        page.bookmarkName.setText("Morning story");
        page.bookmarkAdd.performClick();
        // Idling runs the posted script evaluation, which is what puts the add script into the
        // log.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestHost.ScriptLog.scripts.stream().anyMatch(
            script -> script.contains("XiaoyaoBrowserBookmarks.add(") && script.contains("Morning story")));
        // The page's reply arrives JSON-quoted, as evaluateJavascript hands back a string value;
        // an ok reply closes the dialog and shows the saved toast.
        TestHost.ScriptLog.callbackOf("XiaoyaoBrowserBookmarks.add(").onReceiveValue(JSONObject.quote("{\"ok\":true,\"error\":\"\"}"));
        assertNull(page.bookmarkDialog);
        assertEquals("收藏已保存到这台设备", ShadowToast.getTextOfLatestToast());
        // A 201-character name is refused with -1, and the session stays IDLE instead of waiting
        // for a page reply.
        assertEquals(-1L, page.controls.requestBookmark(page, "x".repeat(201), PAGE, SystemClock.elapsedRealtime()));
        assertEquals(BrowserControlSession.Phase.IDLE, page.controls.phase);
    }

    @Test
    public void vpnToggleQueuesInlineStartThatReachesTheBridge() throws Exception {
        final BrowserActivity page = openPage();
        assertFalse(shell.vpnBridge.connectionRequested);
        // Child 1 of the VPN row is the toggle. The start is only queued, so the session reports
        // itself busy until the page's capability check returns.
        menuRow(page, 0).getChildAt(1).performClick();
        assertTrue(page.controls.inlineBusy(page));
        shadowOf(Looper.getMainLooper()).idle();
        // Answering the capability script with "true" lets the queued start reach the shell's VPN
        // bridge and clears the busy state.
        TestHost.ScriptLog.callbackOf("modeCapabilities.game===true").onReceiveValue("true");
        assertTrue(shell.vpnBridge.connectionRequested);
        assertFalse(page.controls.inlineBusy(page));
    }

    @Test
    public void telLinkGoesToDialerAndUnknownSchemeIsBlocked() throws Exception {
        final BrowserActivity page = openPage();
        final WebViewClient client = shadowOf(page.browser).getWebViewClient();
        // The scheme is matched without regard to case: "Tel:" yields a dial intent whose data is
        // written as "tel:". Returning true keeps the WebView from loading the link itself.
        assertTrue(client.shouldOverrideUrlLoading(page.browser, request("Tel:+15550100", true)));
        final Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // Without a user gesture, and for a scheme no policy knows, nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(page.browser, request("tel:+15550100", false)));
        assertTrue(client.shouldOverrideUrlLoading(page.browser, request("foo:bar", true)));
        // Neither refused link started an activity, and the last one leaves the unsupported-link
        // toast.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("链接不受支持，仅可浏览 HTTP/HTTPS 网页", ShadowToast.getTextOfLatestToast());
    }

    /** A camera request from a page, recording its answer. */
    private static final class Camera extends PermissionRequest {
        private final String origin;
        String answer;

        Camera(String origin) { this.origin = origin; }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        /**
         * Only video capture is requested, so the dialog text and the answer concern the camera
         * alone.
         */
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test
    public void cameraFromNamedHttpsHostIsAskedForAndFromIpHostDenied() throws Exception {
        final BrowserActivity page = openPage();
        final Camera named = new Camera("https://cam.example.test");
        shadowOf(page.browser).getWebChromeClient().onPermissionRequest(named);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names only the host, with no scheme, and no answer is given before a button
        // is pressed.
        assertEquals("cam.example.test\n\n是否允许此网站本次使用摄像头？", shadowOf(dialog).getMessage().toString());
        assertNull(named.answer);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("deny", named.answer);
        final Camera ip = new Camera("https://192.168.1.20");
        shadowOf(page.browser).getWebChromeClient().onPermissionRequest(ip);
        // A host given as an IP address is denied at once, without a dialog; the latest dialog is
        // still the one from the named host.
        assertEquals("deny", ip.answer);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void confirmedPublicHttpsDownloadIsEnqueuedAndHttpRefused() throws Exception {
        final BrowserActivity page = openPage();
        final String file = "https://files.example.test/report.pdf";
        // A plain-HTTP download is refused with a toast before any confirmation dialog is built.
        shadowOf(page.browser).getDownloadListener().onDownloadStart(
            "http://files.example.test/report.pdf", "ua", "", "application/pdf", 10);
        assertEquals("仅支持有效 HTTPS 公共文件下载", ShadowToast.getTextOfLatestToast());
        assertNull(page.downloadDialog);
        final DownloadManager manager = page.getSystemService(DownloadManager.class);
        // The host's manager numbers from 0, the system's downloads provider from 1: id 0 goes first.
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://placeholder.example.test/")));
        shadowOf(page.browser).getDownloadListener().onDownloadStart(file, "ua", "", "application/pdf", 10);
        page.downloadDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two requests are counted, the placeholder and the confirmed file, so the app's download
        // received id 1, and the page records that id.
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertEquals(1L, page.lastDownloadId);
        final DownloadManager.Request enqueued = shadowOf(manager).getRequest(1L);
        assertEquals(file, shadowOf(enqueued).getUri().toString());
        assertEquals("application/pdf", shadowOf(enqueued).getMimeType().toString());
        // The id is also stored in preferences, where the PDF preview later compares it with the
        // id it was given.
        assertEquals(page.lastDownloadId, page.getSharedPreferences("public_browser_download160", 0)
            .getLong("last_download_id", -1L));
    }

    @Test
    public void pdfPreviewRefusesAnIdThatIsNotTheStoredOne() throws Exception {
        // The stored id is 41 and the intent asks for 42; that mismatch is what should produce the
        // refusal text.
        RuntimeEnvironment.getApplication().getSharedPreferences("public_browser_download160", 0).edit()
            .putLong("last_download_id", 41L).commit();
        final Intent other = new Intent(RuntimeEnvironment.getApplication(), DownloadedPdfActivity.class)
            .putExtra(DownloadedPdfActivity.EXTRA_DOWNLOAD_ID, 42L);
        final DownloadedPdfActivity pdf = Robolectric.buildActivity(DownloadedPdfActivity.class, other).setup().get();
        // The refusal is expected within 5000 ms, because the text is not checked at the moment
        // setup returns.
        assertTrue(TestHost.await(() -> shows(pdf.getWindow().getDecorView(),
            "下载记录已变化或不属于本次记录，请返回下载管理。"), 5000));
        // With no download id extra at all, a different message is shown, and it is checked right
        // after setup.
        final DownloadedPdfActivity none = Robolectric.buildActivity(DownloadedPdfActivity.class).setup().get();
        assertTrue(shows(none.getWindow().getDecorView(), "没有可预览的下载任务，请返回下载管理。"));
    }
}
