/*
 * Tests of the shell as the launcher starts it: ShellActivity with its local page, the page's
 * serving, back, redeem links, the image chooser, the launcher alias, the apps, update and boot
 * jobs, and the public state dump. Robolectric runs no script, so the tests drive
 * MainActivity$ShellWebViewClient and the registered bridge objects as the page would, and read
 * what reaches the page from the scripts the shell evaluates.
 */
package com.example.vpnpreview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test builds ShellActivity through Robolectric, drives its WebViewClient, WebChromeClient
 * and bridges by hand, and checks the scripts recorded by the ScriptLog shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.HostNetwork.class, TestHost.HostVpnBuilder.class, TestHost.ScriptLog.class})
public class ShellTest {
    // The exact URL the launched shell has to load; its host is the one NavigationRequest.parse
    // refuses as local_shell_url.
    static final String INDEX = "https://appassets.androidplatform.net/assets/index.html?platform=android";
    // Every one of these ten names must be registered as a JavaScript interface as soon as the
    // activity is created.
    static final String[] BRIDGES = {"NativeVpn", "NativeBrowser", "NativeApps", "NativeMembership",
            "NativeLauncherExit", "NativeAccount", "NativePoints", "NativeNav", "NativeUi", "NativeUpdate"};

    private ActivityController<ShellActivity> controller;
    private ShellActivity activity;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        // These statics live across tests in the same JVM, so they are reset before each test to
        // keep one test's shells, tasks, boot attempts and downloads out of the next.
        MainActivity.liveShells = 0;
        MainActivity.externalFlowTasks.clear();
        BootConnectService.requestedAttempt = -1;
        AppUpdateInstaller.owner = null;
        NativeUpdateBridge.downloads.clear();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch(Intent intent) {
        // The launch stops at resume; the page counts as ready only once a test calls loadPage.
        controller = Robolectric.buildActivity(ShellActivity.class, intent).create().start().resume();
        activity = controller.get();
        web = shadowOf(activity.webView);
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private WebViewClient client() {
        return web.getWebViewClient();
    }

    /** The page load as the WebView reports it: start, then finish. */
    private void loadPage(String url) {
        client().onPageStarted(activity.webView, url, null);
        client().onPageFinished(activity.webView, url);
    }

    // Only the URL and method vary; every request is a sub-frame request with no redirect, no
    // gesture and no headers, so the client decides on host, path and method alone.
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static long count(String part) {
        // Counts every recorded script that contains the fragment, so exact counts show whether a
        // script was sent once or repeated.
        return TestHost.ScriptLog.scripts.stream().filter(script -> script.contains(part)).count();
    }

    @Test
    public void pageLoadsLocallyAndBridgesAreTrustedOnceItFinishes() throws Exception {
        launch();
        assertEquals(INDEX, web.getLastLoadedUrl());
        for (String name : BRIDGES) assertNotNull(name, web.getJavascriptInterface(name));
        InstalledAppsBridge apps = (InstalledAppsBridge) web.getJavascriptInterface("NativeApps");
        // Before the page finishes, the apps bridge answers with an untrusted_shell marker instead
        // of real data.
        assertTrue(apps.getApps().contains("untrusted_shell"));

        loadPage(INDEX);
        assertTrue(activity.localPageReady);
        assertTrue(activity.navigationBridge.trusted && activity.installedAppsBridge.trusted
                && activity.membershipBridge.trusted && activity.accountBridge.trusted
                && activity.pointsBridge.trusted);
        assertFalse(apps.getApps().contains("untrusted_shell"));
        // The VPN status reaches the ready page as its state event.
        ((NativeVpnBridge) web.getJavascriptInterface("NativeVpn")).setRoutingMode("global");
        assertTrue(TestHost.await(() -> count("window.dispatchEvent(new CustomEvent('native-vpn-state',{detail:{") > 0, 5000));

        // A page that is not local withdraws every bridge again.
        loadPage("https://example.org/");
        assertFalse(activity.localPageReady || activity.navigationBridge.trusted
                || activity.installedAppsBridge.trusted || activity.membershipBridge.trusted
                || activity.accountBridge.trusted || activity.pointsBridge.trusted);
    }

    @Test
    public void requestsAndNavigationOffTheLocalHostAreRefused() throws Exception {
        launch();
        // Off-host GETs and local POSTs both get 404, and a missing local asset gets 404 with an
        // empty body.
        assertEquals(404, client().shouldInterceptRequest(activity.webView,
                request("https://example.org/app.js", "GET")).getStatusCode());
        assertEquals(404, client().shouldInterceptRequest(activity.webView,
                request("https://appassets.androidplatform.net/assets/app.js", "POST")).getStatusCode());
        WebResourceResponse missing = client().shouldInterceptRequest(activity.webView,
                request("https://appassets.androidplatform.net/assets/missing.js", "GET"));
        assertEquals(404, missing.getStatusCode());
        assertEquals(0, missing.getData().readAllBytes().length);
        // true means the WebView does not load the URL itself, so only the local index may load
        // inside the shell.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, request("https://example.org/", "GET")));
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, request(INDEX, "GET")));
    }

    @Test
    public void clientServesThePageFilesFromItsAssetsOnly() throws Exception {
        launch();
        String[][] files = {{"index.html", "text/html"}, {"app.js", "application/javascript"},
                {"app.css", "text/css"}};
        for (String[] file : files) {
            WebResourceResponse served = client().shouldInterceptRequest(activity.webView,
                    request("https://appassets.androidplatform.net/assets/" + file[0], "GET"));
            assertEquals(file[0], 200, served.getStatusCode());
            assertEquals(file[1], served.getMimeType());
            assertEquals("nosniff", served.getResponseHeaders().get("X-Content-Type-Options"));
            assertTrue(served.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'; script-src 'self'"));
            byte[] expected;
            // The path /assets/NAME is served from the asset client/NAME, byte for byte, with a
            // MIME type chosen by extension and the nosniff and CSP headers.
            try (InputStream in = activity.getAssets().open("client/" + file[0])) { expected = in.readAllBytes(); }
            assertArrayEquals(expected, served.getData().readAllBytes());
        }
    }

    @Test
    public void backLeavesOnlyWhenThePageDeclines() throws Exception {
        launch();
        loadPage(INDEX);
        ShadowActivity shell = shadowOf(activity);
        activity.onBackPressed();
        // Back asks the page through evaluateJavascript; the callback value "true" means the page
        // handled it, so the shell neither finishes nor moves back.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing() || shell.isTaskMovedToBack());
        // The last shell with nothing handed off moves its task back and stays alive.
        activity.onBackPressed();
        // With "false" and no handed-off task, the shell moves its task to the back and does not
        // finish.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shell.isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        // Once the task has handed off to another app, back finishes this shell.
        MainActivity.externalFlowTasks.add(activity.getTaskId());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void redeemLinkPrefillsTheCodeOnceAndMalformedLinksAreIgnored() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://redeem.example/r/abcd-efgh-ijkl-mnop")));
        loadPage(INDEX);
        String prefill = "window.XiaoyaoRedeem.prefill('ABCDEFGHIJKLMNOP')";
        // The dashed lowercase code reaches the page uppercased and without dashes, and is sent
        // exactly once.
        assertEquals(1, count(prefill));
        loadPage(INDEX);
        // A second page load and a new intent whose code has a final "1" send no further prefill,
        // so the total stays at one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://redeem.example/r/abcd-efgh-ijkl-mno1")));
        assertEquals(1, count(prefill));
        assertEquals(1, count(".prefill("));
        // A code that is too long, another host, plain http and a path other than /r/ all give
        // null, while the custom scheme with host "r" is read.
        for (String link : new String[] {"https://redeem.example/r/abcd-efgh-ijkl-mnop-qrst-uvwx-yz23-4567",
                "https://example.org/r/abcdefghijklmnop", "http://redeem.example/r/abcdefghijklmnop",
                "https://redeem.example/x/abcdefghijklmnop"}) {
            assertNull(link, MainActivity.redeemCode(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        }
        assertEquals("ABCDEFGHIJKLMNOP", MainActivity.redeemCode(
                new Intent(Intent.ACTION_VIEW, Uri.parse("xiaoyaog://r/abcdefghijklmnop"))));
    }

    @Test
    public void imageChooserHandsAContentUriToThePage() throws Exception {
        launch();
        loadPage(INDEX);
        // A one-element array holds the result, because the lambda can only capture an effectively
        // final variable.
        Uri[][] answer = new Uri[1][];
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.webView, picked -> answer[0] = picked, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8241, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, answer[0]);
        // Anything but a content URI reaches the page as no choice.
        answer[0] = new Uri[0];
        web.getWebChromeClient().onShowFileChooser(activity.webView, picked -> answer[0] = picked, null);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertNull(answer[0]);
    }

    @Test
    public void launcherAliasTurnsGoldOnlyWhenTheSkinCacheAllowsIt() throws Exception {
        launch();
        loadPage(INDEX);
        PackageManager packages = activity.getPackageManager();
        ComponentName free = new ComponentName(activity, "com.example.vpnpreview.MainActivity");
        ComponentName gold = new ComponentName(activity, "com.example.vpnpreview.LauncherGold");
        // The page applied the gold skin, and the launcher still shows gold from an earlier
        // membership; the skin cache holds no membership now.
        activity.membershipBridge.onSkinApplied("v80");
        assertTrue(activity.getSharedPreferences("launcher-icon-v61", 0).getBoolean("want_gold", false));
        LauncherIcons.write(packages, free, gold, true);
        assertFalse(LauncherIcons.cachedGold(activity));

        // The page reports its membership idle, and the last shell leaves once no connection work runs.
        ((MainActivity.NativeLauncherExit) web.getJavascriptInterface("NativeLauncherExit"))
                .setMembershipIdle(activity.launcherExit.page, true);
        assertTrue(TestHost.await(() -> !activity.vpnBridge.hasActiveConnectionWork(), 20000));
        controller.pause().stop();
        // After stop both aliases are back to their default state, the gold alias is marked
        // retired in the prefs, and RETURNS.outgoing names it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(gold));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(free));
        assertTrue(activity.getSharedPreferences("launcher-icon-v61", 0)
                .getBoolean("retired_alias:com.example.vpnpreview.LauncherGold", false));
        assertEquals("com.example.vpnpreview.LauncherGold", LauncherIcons.RETURNS.outgoing);
    }

    @Test
    public void nativeAppsListsInstalledLaunchableApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Labels "Zeta" and "alpha" are chosen so that plain character order ('Z' 90 before 'a'
        // 97) would put Zeta first; the expected order has alpha first.
        for (String[] entry : new String[][] {{"org.example.zeta", "Zeta"}, {"org.example.alpha", "alpha"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = entry[0];
            info.activityInfo.name = entry[0] + ".Main";
            info.nonLocalizedLabel = entry[1];
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        launch();
        loadPage(INDEX);
        InstalledAppsBridge apps = (InstalledAppsBridge) web.getJavascriptInterface("NativeApps");
        // The list fills in the background; it is polled until the answer says "ready".
        assertTrue(TestHost.await(() -> apps.getApps().contains("\"ready\""), 5000));
        JSONArray listed = new JSONObject(apps.getApps()).getJSONArray("apps");
        assertEquals(2, listed.length());
        assertEquals("org.example.alpha", listed.getJSONObject(0).getString("pkg"));
        assertEquals("alpha", listed.getJSONObject(0).getString("label"));
        assertEquals("org.example.zeta", listed.getJSONObject(1).getString("pkg"));
    }

    @Test
    public void nativeUpdateFetchesTheManifestAndRefusesAnUnsignedPackage() throws Exception {
        launch();
        NativeUpdateBridge update = (NativeUpdateBridge) web.getJavascriptInterface("NativeUpdate");
        // The manifest is fetched before the page is ready, so the answer sits in the queue and no
        // script carries its id yet.
        update.fetchManifest("req-manifest", "{\"url\":\"https://updates.example/app/version.json\"}");
        // The answer waits for the page to be ready, then reaches it.
        assertTrue(TestHost.await(() -> !update.queued.isEmpty(), 10000));
        assertEquals(0, count("req-manifest"));
        loadPage(INDEX);
        // Loading the page flushes the queue and delivers the answer exactly once.
        assertEquals(1, count("\"requestId\":\"req-manifest\""));
        JSONObject manifest = event("req-manifest");
        assertTrue(manifest.getBoolean("ok"));
        JSONObject body = new JSONObject(manifest.getString("body"));
        assertTrue(body.getString("url").startsWith("https://downloads.example/"));

        // Installing from the fetched manifest has to send progress events and then a failed event
        // whose message is the signature-mismatch text.
        update.startUpdate("req-install", body.toString());
        assertTrue(TestHost.await(() -> count("\"type\":\"failed\",\"requestId\":\"req-install\"") > 0, 15000));
        assertTrue(count("\"type\":\"progress\",\"requestId\":\"req-install\"") > 0);
        JSONObject failed = event("req-install");
        assertEquals("安装包签名不对，没有安装", failed.getString("message"));
        // After the failure the download entry is gone, and the installer owner is cleared within
        // 2 s.
        assertTrue(NativeUpdateBridge.downloads.isEmpty());
        assertTrue(TestHost.await(() -> AppUpdateInstaller.owner == null, 2000));
    }

    /** The last update event the page received for the request. */
    private static JSONObject event(String requestId) throws Exception {
        String prefix = "window.XiaoyaoUpdate&&window.XiaoyaoUpdate.onNativeEvent(";
        JSONObject last = null;
        for (String script : TestHost.ScriptLog.scripts) {
            if (!script.startsWith(prefix)) continue;
            // One closing character is cut here, where answer() in ServerClientsTest cuts two; the
            // last matching event wins.
            JSONObject event = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (requestId.equals(event.optString("requestId"))) last = event;
        }
        return last;
    }

    @Test
    public void bootReceiverStartsTheBootServiceOnlyWhenEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The boot_connect "enabled" flag is absent at first, so the broadcast starts no service.
        new BootConnectReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("boot_connect", 0).edit().putBoolean("enabled", true).commit();
        try {
            new BootConnectReceiver().onReceive(app, boot);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(BootConnectService.class.getName(), started.getComponent().getClassName());
            // The started service carries the current generation as its attempt extra, and that
            // pending attempt blocks a second start.
            assertEquals(BootConnectService.generation.get(), started.getLongExtra("attempt", -1));
            // A second broadcast while that start is pending starts nothing more.
            new BootConnectReceiver().onReceive(app, boot);
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            // The flag and the requested attempt are reset even when an assertion fails, so later
            // tests start with boot connect off.
            app.getSharedPreferences("boot_connect", 0).edit().clear().commit();
            BootConnectService.requestedAttempt = -1;
        }
    }

    @Test
    public void dumpPrintsTheProjectedPublicState() throws Exception {
        launch();
        StringWriter out = new StringWriter();
        // The "--vpn-public-state" argument makes dump print one line: a fixed prefix followed by
        // a JSON object.
        activity.dump("", null, new PrintWriter(out), new String[] {"--vpn-public-state"});
        String line = out.toString().trim();
        assertTrue(line, line.startsWith("XIAOYAO_VPN_PUBLIC_STATE {"));
        JSONObject state = new JSONObject(line.substring("XIAOYAO_VPN_PUBLIC_STATE ".length()));
        assertEquals(1, state.getInt("schemaVersion"));
        // get() is compared with the Boolean false, so a string "false" would fail; a new shell
        // reports no tunnel, no connection and a null active node.
        assertEquals(false, state.get("tunnelUp"));
        assertEquals(false, state.get("connected"));
        assertTrue(state.isNull("activePublicNodeId"));
        assertTrue(state.has("managedSync") && state.getLong("collectionElapsedMs") >= 0);
        assertEquals(activity.vpnBridge.state, state.getString("state"));
    }
}
