/*
 * Hosts a WebView that shows a bundled local page and connects native bridge objects to it, so the
 * page can drive VPN, membership, account, points, navigation, update and launcher-exit features.
 * The WebView client serves only asset files from the local asset host and refuses every other
 * request and navigation. When a load finishes, onPageFinished marks the page ready and flushes
 * the work that waited for it: the bottom inset, a redeem code, inline VPN consent and queued
 * browser controls. Browser sessions opened from the page live in the static BrowserControlSession
 * registry, and every step checks their phase and epoch so that stale callbacks do nothing. The
 * lifecycle methods gate the bridges through hostResumed, tear them down in onDestroy, and track
 * whether the last shell is leaving its task, so that a launcher icon change can be applied while
 * the activity is stopped.
 */
package com.example.vpnpreview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements BrowserControlSession.Host {
    /**
     * Guarded by its own monitor. onStart and onResume reset it, onPause sets eligibility, onStop
     * marks it stopped, and launcherIdleCheck and applyLauncherIconWhileStopped read it.
     */
    public final LauncherExitState launcherExit = new LauncherExitState();
    // Identifies this activity to the system certificate warmup.
    public final Object certificateOwner = new Object();
    /**
     * Set once in onCreate from the bootstrap core; the certificate warmup calls in onCreate and
     * onResume happen only when it is true.
     */
    public boolean certificateCoreAvailable;
    public boolean hostResumed;
    /**
     * True from the launch of consent request 7301 until its result arrives. While it is true,
     * lastShellWithoutHandoff reports false, so back and exit keep the task in place.
     */
    public boolean vpnConsentShowing;
    // Browser session whose controls are currently shown on the local page.
    public BrowserControlSession browserControl;
    public Button browserReturn;
    /**
     * Browser session that asked for VPN consent through this shell. inlineEpoch and
     * inlineGeneration hold its operation epoch and the bridge command generation, and each later
     * step compares them again.
     */
    public BrowserControlSession inlineOrigin;
    public long inlineEpoch;
    public long inlineGeneration;
    /**
     * Consent intent held until processInlinePermission can launch it. inlinePermissionLaunched
     * makes that launch happen once, and inlinePermissionResult records that an outcome has come
     * back.
     */
    public Intent inlinePermissionIntent;
    public boolean inlinePermissionLaunched;
    public boolean inlinePermissionResult;
    /**
     * Monotonic milliseconds from System.nanoTime, reported by the QA snapshot in dump; -1 means
     * not yet set.
     */
    public volatile long activityCreatedMonotonicMs = -1L;
    /**
     * Set by compareAndSet only on the first local page finish, so later reloads keep the first
     * time.
     */
    public final AtomicLong localPageFinishedMonotonicMs = new AtomicLong(-1L);
    // Set once a renderer crash has already been retried.
    public boolean rendererRetried;
    // Gesture area below the padded content, in CSS pixels.
    public int webBottomInsetCss = 0;
    /**
     * Null after a renderer crash until the activity is recreated; nearly every method checks it
     * before use.
     */
    public WebView webView;
    public final Handler inlineHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented on each resume. A pending back callback compares it and drops answers that
     * arrive after a pause and resume.
     */
    public int resumeGeneration;
    /**
     * Bumped whenever the shown browser controls change or are released.
     */
    public volatile long browserReturnGeneration;
    /**
     * True only from onPageFinished for a local URL until the next page start or renderer loss.
     * Script delivery and every bridge gate require it.
     */
    public boolean localPageReady;
    public final Handler launcherHandler = new Handler(Looper.getMainLooper());
    public boolean inkSkin;
    public NativeVpnBridge vpnBridge;
    public NavigationBridge navigationBridge;
    public InstalledAppsBridge installedAppsBridge;
    public NativeMembershipBridge membershipBridge;
    public NativeAccountBridge accountBridge;
    public NativePointsBridge pointsBridge;
    public NativeNavBridge navConfigBridge;
    public NativeUiBridge uiConfigBridge;
    public NativeUpdateBridge updateBridge;
    public StatusBarBackdrop statusBarBackdrop;
    /**
     * Callback of the single open file chooser; pointsImagePage records launcherPage at the moment
     * the page asked.
     */
    public ValueCallback<Uri[]> pointsImageCallback;
    public int pointsImagePage;
    // Generation of the page loaded in the WebView; an image pick is only
    // delivered to the page that asked for it.
    public int launcherPage;
    /**
     * Redeem code waiting for the local page. deliverRedeemCode clears it after one handoff, and a
     * newer intent replaces it.
     */
    public String pendingRedeemCode;
    public OnBackInvokedCallback backCallback;
    /**
     * Count of instances between onCreate and onDestroy; lastShellWithoutHandoff treats exactly
     * one as the last shell.
     */
    public static int liveShells;
    /** Tasks in which the shell has handed off to an external flow. */
    public static final HashSet<Integer> externalFlowTasks = new HashSet<Integer>();

    /**
     * Sends the two-argument form through the three-argument override, so every request, including
     * 7301, takes the same path.
     */
    @Override
    public final void startActivityForResult(Intent intent, int request) {
        startActivityForResult(intent, request, null);
    }

    @Override
    public final void startActivityForResult(Intent intent, int request, Bundle options) {
        // Every request other than VPN consent (7301) starts at once. An intent with no explicit
        // component, or one aimed at another package, marks this task as handed off.
        if (request != 7301) {
            super.startActivityForResult(intent, request, options);
            if (intent.getComponent() == null
                    || !getPackageName().equals(intent.getComponent().getPackageName())) {
                externalFlowTasks.add(getTaskId());
            }
            return;
        }
        // A consent request raised for a browser session is deferred. The shell is brought to the
        // front first, and processInlinePermission launches the stored intent once this activity
        // is resumed with the local page loaded.
        if (inlineOrigin != null && vpnBridge != null && vpnBridge.browserPermissionCurrent(inlineGeneration)) {
            BrowserControlSession holder = inlineOrigin;
            if (inlineShellReady()) {
                long now = SystemClock.elapsedRealtime();
                if (holder.inlineCurrent(this, inlineEpoch, now)) {
                    BrowserActivity page = (BrowserActivity) holder.page.get();
                    PopupWindow menu = page.menu;
                    // Remembers whether the browser page's popup menu was open, so it can be
                    // restored when consent returns.
                    page.restorePermissionMenu = menu != null && menu.isShowing();
                    holder.phase = BrowserControlSession.Phase.INLINE_PERMISSION;
                    holder.queuedAt = now;
                    inlinePermissionIntent = intent;
                    try {
                        startActivity(new Intent(this, ShellActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    } catch (RuntimeException failure) {
                        // If the shell cannot be brought forward, the session goes back to the
                        // browser and the bridge sees a cancelled consent, so nothing is left
                        // waiting.
                        holder.returnInlinePermission(this, inlineEpoch, SystemClock.elapsedRealtime());
                        clearInlineOrigin();
                        vpnBridge.onPermissionResult(Activity.RESULT_CANCELED);
                    }
                    return;
                }
            }
            // The session is no longer current or the shell is not ready, so the deferred consent
            // is dropped and reported as cancelled.
            clearInlineOrigin();
            vpnBridge.onPermissionResult(Activity.RESULT_CANCELED);
            return;
        }
        // A plain consent request with no browser origin clears any stale inline state and starts
        // now; the options bundle is not passed on.
        clearInlineOrigin();
        super.startActivityForResult(intent, request, null);
        vpnConsentShowing = true;
    }

    /**
     * Paper and dark colors shared by the window bars, the backdrop and the WebView. The _NAV
     * variant colors the navigation bar on the ink skin.
     */
    public static final int XY_PAPER = Color.rgb(247, 243, 234);
    public static final int XY_PAPER_NAV = Color.rgb(248, 245, 238);
    public static final int XY_DARK = Color.rgb(10, 8, 6);
    public static final int XY_DARK_DIM = Color.rgb(5, 4, 3);

    static {
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public final void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Restored across recreate, so a second renderer crash finishes the activity instead of
        // recreating it again.
        rendererRetried = savedInstanceState != null
                && savedInstanceState.getBoolean("renderer_already_retried");
        // Paired with the decrement in onDestroy.
        liveShells++;
        // Without proof of the gold launcher alias the ink skin is used.
        inkSkin = !LauncherIcons.cachedGold(this);
        getWindow().setBackgroundDrawableResource(
                inkSkin ? R.color.launch_background_ink : R.color.launch_background_gold);
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                getSplashScreen().setSplashScreenTheme(inkSkin
                        ? R.style.MainLaunchTheme : R.style.MainLaunchTheme_Gold);
            } catch (RuntimeException ignored) {
                // The static theme and window background remain.
            }
        }
        // Milliseconds from the monotonic System.nanoTime, on the same clock as
        // localPageFinishedMonotonicMs in the QA snapshot.
        activityCreatedMonotonicMs = System.nanoTime() / 1_000_000L;
        // The same core instance is handed to NativeVpnBridge later, so availability is judged on
        // the core the bridge will use.
        final SingBoxVpnCore bootstrapCore = new SingBoxVpnCore(this);
        certificateCoreAvailable = bootstrapCore.available;
        if (certificateCoreAvailable) {
            // The class lock serializes ensure with the resume path. The controller's own monitor
            // guards owner, eligible and startup while change(true) runs.
            synchronized (SystemCertificateWarmup.class) {
                if (SystemCertificateWarmup.ensure(this)) {
                    CertificateWarmupController controller = SystemCertificateWarmup.controller;
                    synchronized (controller) {
                        controller.owner = certificateOwner;
                        controller.eligible = true;
                        controller.startup = true;
                        controller.change(true);
                    }
                }
            }
        }

        // The ink skin uses paper colors with light bar icons. The gold skin uses a dark backdrop
        // and keeps the light flags off.
        final int backdrop = inkSkin ? XY_PAPER : 0xFF1F1811;
        getWindow().setStatusBarColor(backdrop);
        getWindow().setNavigationBarColor(inkSkin ? XY_PAPER_NAV : backdrop);
        getWindow().getDecorView().setSystemUiVisibility(
                inkSkin ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);

        webView = new WebView(this);
        webView.setBackgroundColor(backdrop);
        // A vertical column: the return button, hidden until browser controls are open, sits above
        // a WebView that takes all remaining height through weight 1.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(backdrop);
        browserReturn = new Button(this);
        browserReturn.setText("\u8fd4\u56de\u539f\u7f51\u9875");
        browserReturn.setContentDescription("\u8fd4\u56de\u539f\u7f51\u9875\uff0c\u4fdd\u7559\u6d4f\u89c8\u5386\u53f2");
        browserReturn.setVisibility(View.GONE);
        browserReturn.setOnClickListener(v -> returnToControlledBrowser());
        page.addView(browserReturn);
        page.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        FrameLayout contentRoot = new FrameLayout(this);
        contentRoot.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // An overlay at the top of the frame that covers the strip under the status bar once
        // layout extends beneath it.
        statusBarBackdrop = new StatusBarBackdrop(this);
        contentRoot.addView(statusBarBackdrop, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                // Sized to the status bar once insets are dispatched.
                0,
                Gravity.TOP));
        setContentView(contentRoot);
        // From here the content lays out under the status bar, and the bar itself turns
        // transparent so statusBarBackdrop shows through. The page's insets listener then pads the
        // column back in.
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // On API 29 and later this stops the system from drawing its own contrast scrim over the
        // transparent status bar, which would tint the backdrop.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setStatusBarContrastEnforced(false);
        }
        // On API 30 and later, applyInsets also handles the cutout, the IME and the gesture area.
        // Older versions only pad by the system window insets and size the backdrop, and never
        // update webBottomInsetCss.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            page.setOnApplyWindowInsetsListener((view, insets) -> applyInsets(this, view, insets));
        } else {
            page.setOnApplyWindowInsetsListener(new InsetsListener(this, 0));
        }
        contentRoot.requestApplyInsets();

        // The page gets script and DOM storage only. File and content access are off, network
        // loads are blocked so only requests intercepted below are served, and pop-up windows are
        // refused.
        WebSettings config = webView.getSettings();
        config.setJavaScriptEnabled(true);
        config.setDomStorageEnabled(true);
        config.setAllowFileAccess(false);
        config.setAllowContentAccess(false);
        config.setBlockNetworkLoads(true);
        config.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        config.setJavaScriptCanOpenWindowsAutomatically(false);
        config.setSupportMultipleWindows(false);
        config.setMediaPlaybackRequiresUserGesture(true);
        // Runs before any bridge exists; pushWebBottomInset does nothing here because
        // localPageReady is still false.
        applyFontScale(getResources().getConfiguration().fontScale);

        // Each bridge gets an evaluate callback that hops to the UI thread. It drops the script
        // when the WebView is gone or the local page is not ready, so native replies never reach a
        // page that is loading or has been replaced.
        // The VPN bridge publishes status JSON, which reaches the page as a native-vpn-state event.
        vpnBridge = new NativeVpnBridge(this, bootstrapCore,
                status -> runOnUiThread(() -> {
                    if (webView != null && localPageReady) {
                        new GoDnsTimingsTask(this, status).run();
                    }
                }));
        webView.addJavascriptInterface(vpnBridge, "NativeVpn");
        // The gate supplier lets a bridge check, at call time, that the activity is resumed and
        // the local page is ready.
        navigationBridge = new NavigationBridge(this,
                () -> hostResumed && localPageReady);
        webView.addJavascriptInterface(navigationBridge, "NativeBrowser");
        installedAppsBridge = new InstalledAppsBridge(getApplicationContext());
        webView.addJavascriptInterface(installedAppsBridge, "NativeApps");
        membershipBridge = new NativeMembershipBridge(this,
                () -> hostResumed && localPageReady,
                js -> runOnUiThread(() -> {
                    if (webView != null && localPageReady) {
                        webView.evaluateJavascript(js, null);
                    }
                }),
                new ActionConsumer(this, 1)::accept);
        webView.addJavascriptInterface(membershipBridge, "NativeMembership");
        webView.addJavascriptInterface(new NativeLauncherExit(), "NativeLauncherExit");
        accountBridge = new NativeAccountBridge(this,
                () -> hostResumed && localPageReady,
                js -> runOnUiThread(() -> {
                    if (webView != null && localPageReady) {
                        webView.evaluateJavascript(js, null);
                    }
                }));
        webView.addJavascriptInterface(accountBridge, "NativeAccount");
        pointsBridge = new NativePointsBridge(this,
                () -> hostResumed && localPageReady,
                js -> runOnUiThread(() -> {
                    if (webView != null && localPageReady) {
                        webView.evaluateJavascript(js, null);
                    }
                }));
        webView.addJavascriptInterface(pointsBridge, "NativePoints");
        navConfigBridge = new NativeNavBridge(this,
                () -> hostResumed && localPageReady,
                js -> runOnUiThread(() -> {
                    if (webView != null && localPageReady) {
                        webView.evaluateJavascript(js, null);
                    }
                }));
        webView.addJavascriptInterface(navConfigBridge, "NativeNav");
        uiConfigBridge = new NativeUiBridge(this, navConfigBridge,
                () -> hostResumed && localPageReady,
                js -> runOnUiThread(() -> {
                    if (webView != null && localPageReady) {
                        webView.evaluateJavascript(js, null);
                    }
                }));
        webView.addJavascriptInterface(uiConfigBridge, "NativeUi");
        updateBridge = new NativeUpdateBridge(this,
                () -> hostResumed && localPageReady,
                js -> runOnUiThread(() -> {
                    if (webView != null && localPageReady) {
                        webView.evaluateJavascript(js, null);
                    }
                }));
        webView.addJavascriptInterface(updateBridge, "NativeUpdate");
        // A launch from a redeem link keeps its code until the page finishes loading.
        pendingRedeemCode = redeemCode(getIntent());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Only titles from the current WebView repaint the shell.
                if (view == webView) {
                    paintShell(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams params) {
                // One chooser at a time, and only for the ready local page. A refused request is
                // answered with null at once, so the page's chooser is not left waiting.
                if (view != webView || !localPageReady || pointsImageCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    return true;
                }
                pointsImageCallback = filePathCallback;
                // Ties the pick to the current page generation; onActivityResult drops the result
                // if the page has reloaded since.
                pointsImagePage = launcherPage;
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                try {
                    startActivityForResult(picker, 8241);
                } catch (RuntimeException failure) {
                    pointsImageCallback = null;
                    filePathCallback.onReceiveValue(null);
                }
                return true;
            }
        });
        // MainActivity$ShellWebViewClient serves the page from the client assets, refuses every
        // other request and navigation, and marks the bridges trusted for a local page.
        webView.setWebViewClient(new MainActivity$ShellWebViewClient(this));

        // On API 33 and later, system back goes to onBackPressed through the dispatcher; onDestroy
        // unregisters the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = () -> onBackPressed();
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        // This URL passes isLocal, so it is served from assets; the query tells the page which
        // platform it runs on.
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html?platform=android");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        if (view == webView) {
            WebView.HitTestResult hit = webView.getHitTestResult();
            // Editable fields get no context menu.
            if (hit != null && hit.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                return;
            }
        }
        super.onCreateContextMenu(menu, view, info);
    }

    /**
     * True when browser controls are available and the WebView shows the
     * loaded local page.
     */
    public final boolean inlineShellReady() {
        // A null URL parses as empty and fails isLocal, so a WebView without a URL is never ready.
        if (!browserControlsAvailable() || !localPageReady || webView == null) {
            return false;
        }
        Uri page = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        return isLocal(page);
    }

    /**
     * True when this is the only shell, no external flow is running and the
     * VPN consent dialog is not showing.
     */
    public final boolean lastShellWithoutHandoff() {
        return liveShells == 1 && externalFlowTasks.isEmpty()
                && !vpnConsentShowing;
    }

    /**
     * Blurs the focused element of the local page, clears WebView focus and
     * hides the soft keyboard before another activity takes the window.
     */
    public final void clearBrowserHandoffFocus() {
        if (webView == null) {
            return;
        }
        Uri current = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        if (isLocal(current)) {
            // The blur script runs only on the local page; no script is injected into a non-local
            // document.
            webView.evaluateJavascript("(function(){var e=document.activeElement;"
                    + "if(e&&typeof e.blur==='function')e.blur();})()", null);
        }
        webView.clearFocus();
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null) {
            // Hiding uses the WebView's window token, so the keyboard closes even after focus has
            // been cleared.
            input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
    }

    public final void clearInlineOrigin() {
        // The session is reset only if it is still this shell's inline consent at the captured
        // epoch. Raising operationEpoch makes any callback holding the old epoch fail its check.
        // The local inline fields are cleared in every case, including when inlineOrigin is
        // already null.
        if (inlineOrigin != null && inlineOrigin.host.get() == this
                && inlineOrigin.operationEpoch == inlineEpoch
                && inlineOrigin.phase == BrowserControlSession.Phase.INLINE_PERMISSION) {
            BrowserControlSession.Page page = inlineOrigin.page.get();
            if (page != null) {
                ((BrowserActivity) page).restorePermissionMenu = false;
            }
            inlineOrigin.action = null;
            inlineOrigin.phase = BrowserControlSession.Phase.IDLE;
            inlineOrigin.operationEpoch++;
        }
        inlineOrigin = null;
        inlinePermissionIntent = null;
        inlinePermissionLaunched = false;
        inlinePermissionResult = false;
    }

    /**
     * Hands a pending redeem code to the local page once it is loaded.
     */
    public final void deliverRedeemCode() {
        if (pendingRedeemCode == null || webView == null || !localPageReady) {
            return;
        }
        Uri current = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        if (!isLocal(current)) {
            return;
        }
        // The code is cleared before evaluation, so it is handed over only once. redeemCode admits
        // only 16 characters from A-Z and 2-7, so the value contains no quote and stays inside the
        // quoted script.
        String code = pendingRedeemCode;
        pendingRedeemCode = null;
        webView.evaluateJavascript(
                "window.XiaoyaoRedeem&&window.XiaoyaoRedeem.prefill('" + code + "');", null);
    }

    /**
     * Three dumpsys forms are handled. --vpn-public-state works in every build, while
     * --vpn-qa-snapshot ID and the default step dump work only when the app is debuggable.
     */
    @Override
    public final void dump(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args) {
        if (args != null && args.length == 1 && "--vpn-public-state".equals(args[0])) {
            StringBuilder line = new StringBuilder("XIAOYAO_VPN_PUBLIC_STATE ");
            NativeVpnBridge bridge = vpnBridge;
            String publicState;
            if (bridge == null) {
                publicState = PublicVpnState.project(new JSONObject()).toString();
            } else {
                long started = System.nanoTime();
                // Raw fields are gathered from the bridge and the service snapshot, and only the
                // PublicVpnState.project result is printed.
                JSONObject raw = new JSONObject();
                try {
                    JSONObject session = SsVpnService.sessionSnapshot();
                    boolean running = session.optBoolean("running", false);
                    // connected and internetVerified both require a running, verified tunnel. The
                    // paid fields and the public node are reported only while the tunnel runs;
                    // otherwise they are false, 0 or null.
                    boolean verified = running && session.optBoolean("verified", false);
                    raw.put("state", bridge.state).put("error", bridge.error)
                            .put("verificationState", SsVpnService.probeState)
                            .put("verificationError", SsVpnService.lastError)
                            .put("connected", verified)
                            .put("internetVerified", verified)
                            .put("tunnelUp", running)
                            .put("permissionInFlight", bridge.permissionInFlight)
                            .put("requestedMode", bridge.requestedMode)
                            .put("appliedMode", session.optString("mode", "none"))
                            .put("currentSessionId", session.opt("sessionId"))
                            .put("paidAccess", running && session.optBoolean("paidAccess", false))
                            .put("paidRemainingMs", running ? session.optLong("paidRemainingMs", 0L) : 0L)
                            .put("activePublicNodeId", running ? session.opt("publicNodeId") : JSONObject.NULL)
                            .put("startupDiagnostic", SsVpnService.publicStartupSnapshot());
                    SsVpnService.TransportObservation transport = SsVpnService.latestTransport;
                    JSONObject transportJson;
                    try {
                        transportJson = transport == null ? new JSONObject() : transport.snapshot();
                    } catch (JSONException failure) {
                        transportJson = new JSONObject();
                    }
                    raw.put("transportDiagnostic", transportJson);
                } catch (JSONException ignored) {
                    // Whatever was collected so far is still projected.
                }
                JSONObject projected = PublicVpnState.project(raw);
                try {
                    // Elapsed collection time in milliseconds, clamped at zero.
                    projected.put("collectionElapsedMs",
                            Math.max(0L, (System.nanoTime() - started) / 1_000_000L));
                } catch (JSONException ignored) {
                    // The timing is optional.
                }
                publicState = projected.toString();
            }
            writer.println(line.append(publicState).toString());
            writer.flush();
            return;
        }
        // Everything after this point runs only in debuggable builds; a release build prints
        // nothing more.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        if (args != null && args.length == 2 && "--vpn-qa-snapshot".equals(args[0])) {
            String requestId = args[1];
            // The request id must be 1 to 72 characters of lowercase letters, digits and hyphens.
            // Anything else is answered with REJECTED and nothing is written.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && requestId != null && requestId.matches("[a-z0-9-]{1,72}")) {
                // AtomicFile writes to a side file and replaces the target only on finishWrite, so
                // a reader sees either the old snapshot or the complete new one.
                AtomicFile file = new AtomicFile(new File(getCacheDir(), "vpn-qa-snapshot.json"));
                FileOutputStream stream = null;
                try {
                    long started = SystemClock.elapsedRealtime();
                    NativeVpnBridge bridge = vpnBridge;
                    String vpnStatus;
                    if (bridge == null) {
                        vpnStatus = "{}";
                    } else {
                        // The bridge monitor is held while the status is built, so no other
                        // synchronized bridge update runs in the middle.
                        synchronized (bridge) {
                            vpnStatus = bridge.buildStatus(true);
                        }
                    }
                    NativeVpnBridge connectivityBridge = vpnBridge;
                    String connectivity = connectivityBridge == null ? ConnectivityDiagnostic.format(null)
                            : connectivityBridge.getConnectivityStatus();
                    byte[] bytes = new JSONObject().put("schemaVersion", 1).put("requestId", requestId)
                            .put("startedElapsedMs", started).put("vpn", new JSONObject(vpnStatus))
                            .put("connectivity", new JSONObject(connectivity))
                            .put("certificateWarmup", new JSONObject(SystemCertificateWarmup.diagnosticJson()))
                            .put("activityCreatedMonotonicMs", activityCreatedMonotonicMs)
                            .put("localPageFinishedMonotonicMs", localPageFinishedMonotonicMs.get())
                            .put("completedElapsedMs", SystemClock.elapsedRealtime()).put("complete", true)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    // A snapshot over 32768 bytes fails with FAILED and writes nothing, because
                    // the size check comes before startWrite.
                    if (bytes.length > 32768) {
                        throw new IOException("snapshot_size");
                    }
                    stream = file.startWrite();
                    stream.write(bytes);
                    file.finishWrite(stream);
                    writer.println("XIAOYAO_QA_SNAPSHOT_READY " + requestId + " " + bytes.length);
                } catch (IOException | JSONException | RuntimeException failure) {
                    // failWrite runs only when startWrite returned a stream; it discards the
                    // partial side file.
                    if (stream != null) {
                        file.failWrite(stream);
                    }
                    writer.println("XIAOYAO_QA_SNAPSHOT_FAILED");
                }
                writer.flush();
                return;
            }
            writer.println("XIAOYAO_QA_SNAPSHOT_REJECTED");
            writer.flush();
            return;
        }
        // Each step prints a marker with milliseconds since start and flushes at once. If
        // buildStatus blocks, the output still shows the last step that was reached.
        long started = SystemClock.elapsedRealtime();
        writer.println(prefix + "XIAOYAO_DUMP_BEGIN " + started);
        writer.flush();
        writer.println(prefix + "XIAOYAO_DUMP_VPN_BEGIN");
        writer.flush();
        NativeVpnBridge bridge = vpnBridge;
        String vpnStatus;
        if (bridge == null) {
            vpnStatus = "{}";
        } else {
            synchronized (bridge) {
                // Printed only after the bridge lock is taken, so its absence from the output
                // means the wait for the lock never ended.
                writer.println(prefix + "XIAOYAO_DUMP_VPN_MONITOR_ACQUIRED");
                writer.flush();
                vpnStatus = bridge.buildStatus(true);
            }
        }
        writer.println(prefix + "XIAOYAO_DUMP_VPN_RETURN " + (SystemClock.elapsedRealtime() - started));
        writer.flush();
        writer.println(prefix + "XIAOYAO_VPN_STATUS " + vpnStatus);
        writer.flush();
        writer.println(prefix + "XIAOYAO_DUMP_CONNECTIVITY_BEGIN");
        writer.flush();
        NativeVpnBridge connectivityBridge = vpnBridge;
        String connectivity = connectivityBridge == null ? ConnectivityDiagnostic.format(null)
                : connectivityBridge.getConnectivityStatus();
        writer.println(prefix + "XIAOYAO_DUMP_CONNECTIVITY_RETURN " + (SystemClock.elapsedRealtime() - started));
        writer.flush();
        writer.println(prefix + "XIAOYAO_CONNECTIVITY_STATUS " + connectivity);
        writer.flush();
        writer.println(prefix + "XIAOYAO_DUMP_END " + (SystemClock.elapsedRealtime() - started));
        writer.flush();
    }

    public final void applyFontScale(float fontScale) {
        // The font scale becomes a text zoom percentage clamped to 85..160. For example, 1.3 gives
        // 130, 0.8 gives 85 and 2.0 gives 160. The new zoom then reaches the page as
        // --xy-type-scale.
        webView.getSettings().setTextZoom(Math.max(85, Math.min(160, Math.round(fontScale * 100))));
        pushWebBottomInset();
    }

    /**
     * Pads the page for system bars, cutout and IME, sizes the status bar
     * backdrop and reports the uncovered gesture area to the page in CSS
     * pixels (at most 48).
     */
    static WindowInsets applyInsets(MainActivity owner, View pageView, WindowInsets insets) {
        int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
        Insets all = insets.getInsets(mask);
        // Bottom padding is the larger of the bar and IME bottoms, so the page shrinks above the
        // keyboard while it is open.
        int padBottom = Math.max(0, Math.max(all.bottom,
                insets.getInsets(WindowInsets.Type.ime()).bottom));
        pageView.setPadding(all.left, all.top, all.right, padBottom);
        int status = all.top;
        ViewGroup.LayoutParams backdropLayout = owner.statusBarBackdrop.getLayoutParams();
        // The layout params are reset only when the height changes, which avoids a layout pass on
        // every dispatch.
        if (backdropLayout.height != Math.max(0, status)) {
            backdropLayout.height = Math.max(0, status);
            owner.statusBarBackdrop.setLayoutParams(backdropLayout);
        }
        // navBottom ignores visibility, so a hidden navigation bar still counts. uncovered is the
        // part of the navigation or gesture area that padding does not already cover. For example,
        // nav 63 px, gesture 63 px, pad 0 and density 2.625 give 24 CSS px, while 200 px at
        // density 2 gives 100, capped to 48.
        int navBottom = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom;
        int gestureBottom = insets.getInsets(WindowInsets.Type.mandatorySystemGestures()).bottom;
        float density = owner.getResources().getDisplayMetrics().density;
        int uncovered = Math.max(navBottom, gestureBottom) - padBottom;
        int webBottom = 0;
        if (uncovered > 0 && density > 0f) {
            webBottom = Math.min(48, Math.round(uncovered / density));
        }
        Log.i("XyInsets", "pad=" + padBottom + " nav=" + navBottom
                + " gest=" + gestureBottom + " webBottomCss=" + webBottom);
        // The page is told only when the CSS value changes.
        if (webBottom != owner.webBottomInsetCss) {
            owner.webBottomInsetCss = webBottom;
            owner.pushWebBottomInset();
        }
        // Returns insets with bars, cutout and IME zeroed, so views inside the padded column do
        // not apply them a second time.
        return new WindowInsets.Builder(insets)
                .setInsets(mask | WindowInsets.Type.ime(), Insets.NONE)
                .setInsetsIgnoringVisibility(mask, Insets.NONE)
                .setDisplayCutout(null).build();
    }

    /**
     * An empty 404 with no-store, used for every refused or missing resource.
     */
    static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * True only for plain asset paths on the local asset host with a known
     * file type.
     */
    public static boolean isLocal(Uri target) {
        // Examples: /assets/index.html passes, while /assets/a/../b.js, /assets//x.css,
        // /assets/data.json (no known type) and any URL with a port or user info fail. The regex
        // admits no percent escapes, so the encoded path is also the asset name.
        String path = target.getEncodedPath();
        return "https".equals(target.getScheme())
                && "appassets.androidplatform.net".equals(target.getHost())
                && target.getPort() == -1 && target.getUserInfo() == null
                && path != null && path.startsWith("/assets/")
                && path.matches("/assets/[A-Za-z0-9_./-]+")
                && !path.contains("..") && !path.contains("//")
                && mimeFor(path) != null;
    }

    // Fixed table of the asset types the local page may load.
    public static String mimeFor(String path) {
        // The type comes from the text after the last dot, compared case-insensitively. No dot, or
        // an extension not in the table, gives null, which isLocal treats as not loadable.
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return switch (path.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "html" -> "text/html";
            case "js" -> "application/javascript";
            case "css" -> "text/css";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "webp" -> "image/webp";
            case "gif" -> "image/gif";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";
            case "ttf" -> "font/ttf";
            case "ico" -> "image/x-icon";
            default -> null;
        };
    }

    /**
     * Paints the status-bar strip with a fallback color and, when top and bottom colors are set, a
     * gradient mesh of six columns placed at the fractions in X, each column with a top and a
     * bottom vertex.
     */
    public static final class StatusBarBackdrop extends View {
        public static final float[] X = {0f, .25f, .5f, .75f, .9722222f, 1f};
        public final Paint paint = new Paint(Paint.DITHER_FLAG);
        /**
         * Holds 12 vertices as x,y pairs (24 floats), 12 colors, and 30 indices for 5 quads of two
         * triangles each.
         */
        public final float[] vertices = new float[12 * 2];
        public final int[] colors = new int[12];
        public final short[] indices = new short[30];
        public int fallback = Color.WHITE;
        public int[] top;
        public int[] bottom;

        public StatusBarBackdrop(MainActivity owner) {
            super(owner);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
            setFocusable(false);
            paint.setColor(Color.WHITE);
            // Vertex seat*2 is the top and seat*2+1 the bottom of column seat. Quad seat uses
            // triangles (top, bottom, next top) and (next top, bottom, next bottom); for seat 0
            // that is indices 0,1,2 and 2,1,3.
            for (int seat = 0; seat < 5; ++seat) {
                short left = (short) (seat * 2);
                indices[seat * 6] = left;
                indices[seat * 6 + 1] = (short) (left + 1);
                indices[seat * 6 + 2] = (short) (left + 2);
                indices[seat * 6 + 3] = (short) (left + 2);
                indices[seat * 6 + 4] = (short) (left + 1);
                indices[seat * 6 + 5] = (short) (left + 3);
            }
        }

        @Override
        public final void onDraw(Canvas canvas) {
            // The fallback is always painted, so the strip has a solid color when no mesh colors
            // are set or the view has no size.
            canvas.drawColor(fallback);
            if (top == null || getWidth() <= 0 || getHeight() <= 0) return;
            // drawVertices counts vertexCount in floats, hence vertices.length, which is 24.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.length, vertices, 0,
                    null, 0, colors, 0, indices, 0, indices.length, paint);
        }

        @Override
        public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Width and height set the vertex positions, so the mesh is rebuilt on every resize.
            rebuildMesh();
        }

        public final void rebuildMesh() {
            // Does nothing until top is set. From then on, top and bottom must each hold at least
            // six colors, one per column.
            if (top == null) return;
            for (int seat = 0; seat < 6; ++seat) {
                int point = seat * 4;
                // For example, a width of 1080 puts the columns at x 0, 270, 540, 810, 1050 and
                // 1080.
                vertices[point] = getWidth() * X[seat];
                vertices[point + 1] = 0f;
                vertices[point + 2] = getWidth() * X[seat];
                vertices[point + 3] = getHeight();
                int color = seat * 2;
                colors[color] = top[seat];
                colors[color + 1] = bottom[seat];
            }
        }
    }

    /**
     * Recolors the bars, the backdrop and the WebView background for the current title and skin.
     * The mesh colors are cleared, so the backdrop shows only its fallback color.
     */
    public final void paintShell(String pageTitle) {
        if (webView == null) return;
        // A title ending in either of the two fixed suffixes marks a controlled-browser page,
        // which gets the darker strongPaper backdrop.
        boolean controlledBrowser = pageTitle != null
                && (pageTitle.endsWith("\uff5c\u63d0\u793a") || pageTitle.endsWith("\uff5c\u6536\u85cf"));
        int paper = inkSkin ? XY_PAPER : XY_DARK;
        int paperNav = inkSkin ? XY_PAPER_NAV : XY_DARK;
        int strongPaper = controlledBrowser
                ? (inkSkin ? 0xFF9D9991 : XY_DARK_DIM)
                : paper;
        statusBarBackdrop.fallback = strongPaper;
        statusBarBackdrop.top = null;
        statusBarBackdrop.bottom = null;
        statusBarBackdrop.rebuildMesh();
        statusBarBackdrop.invalidate();
        View decor = getWindow().getDecorView();
        int visibility = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(inkSkin
                ? visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : visibility & -0x2011);
        getWindow().setNavigationBarColor(paperNav);
        if (webView.getParent() instanceof View) {
            ((View) webView.getParent()).setBackgroundColor(paperNav);
        }
        webView.setBackgroundColor(paper);
    }

    public final void pushWebBottomInset() {
        // Does nothing until the local page is ready, and onPageFinished pushes again. For
        // example, an inset of 24 and a zoom of 130 set --xy-native-bottom to 24px and
        // --xy-type-scale to 1.3.
        if (webView == null || !localPageReady) return;
        webView.evaluateJavascript(
                "document.documentElement.style.setProperty('--xy-native-bottom','"
                        + webBottomInsetCss + "px');"
                        + "document.documentElement.style.setProperty('--xy-type-scale','"
                        + webView.getSettings().getTextZoom() / 100f + "')", null);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (webView == null) return;
        // Recomputes the text zoom and asks for a fresh inset dispatch, so applyInsets runs with
        // the new metrics.
        applyFontScale(configuration.fontScale);
        webView.getRootView().requestApplyInsets();
    }

    @Override
    public final void onBackPressed() {
        // With no WebView after a renderer loss, back simply finishes the activity.
        if (webView == null) {
            finish();
            return;
        }
        // Generation and page are captured, so an answer that arrives after a resume or a reload
        // is ignored.
        final int generation = resumeGeneration;
        final int page = launcherPage;
        // The local page handles back first; only an unhandled back leaves.
        webView.evaluateJavascript(
                "typeof window.previewBack === 'function' && !!window.previewBack()",
                consumed -> {
                    if (generation != resumeGeneration || page != launcherPage
                            || isFinishing() || isDestroyed() || "true".equals(consumed)) {
                        return;
                    }
                    // When this is the last shell and nothing is handed off, the task moves to the
                    // back and the activity stays alive; otherwise this shell finishes.
                    if (!lastShellWithoutHandoff()) {
                        finish();
                    } else {
                        moveTaskToBack(true);
                    }
                });
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("renderer_already_retried", rendererRetried);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads.
        setIntent(intent);
        // The debug update URL is taken only when the bridge reports a debuggable build and
        // acceptedManifest admits it. It is also stored in preferences for later processes.
        if (updateBridge != null && updateBridge.debuggable() && intent != null) {
            String debugManifest = intent.getStringExtra("xyg_debug_update_url");
            if (debugManifest != null
                    && NativeUpdateBridge.acceptedManifest(debugManifest, true)) {
                updateBridge.debugUrl = debugManifest;
                try {
                    updateBridge.activity.getSharedPreferences("xyg-debug", MODE_PRIVATE).edit()
                            .putString("update_url", debugManifest).apply();
                } catch (Exception ignored) {
                    // The URL still applies for this process.
                }
            }
            // The log shows only whether a URL is set, never the URL itself.
            Log.i("XygUpdate", "onNewIntent debugUrl="
                    + (updateBridge.debugUrl.isEmpty() ? "empty" : "loopback")
                    + " extra=" + (debugManifest != null));
        }
        String incoming = redeemCode(intent);
        // A new valid code replaces any pending one; an intent without a code leaves the pending
        // code alone.
        if (incoming != null) {
            pendingRedeemCode = incoming;
            deliverRedeemCode();
        }
    }

    /**
     * Extracts a redeem code from an https /r/CODE link or the app's own
     * r/CODE scheme link; the code must be 16 base32 characters.
     */
    public static String redeemCode(Intent incoming) {
        // Only ACTION_VIEW intents with data are considered, and scheme and host are compared
        // case-insensitively.
        if (incoming == null || !Intent.ACTION_VIEW.equals(incoming.getAction())
                || incoming.getData() == null) return null;
        Uri data = incoming.getData();
        String scheme = data.getScheme() == null ? ""
                : data.getScheme().toLowerCase(Locale.ROOT);
        String host = data.getHost() == null ? ""
                : data.getHost().toLowerCase(Locale.ROOT);
        List<String> path = data.getPathSegments();
        String raw = null;
        if ("https".equals(scheme)
                && ("redeem.example".equals(host) || "www.redeem.example".equals(host))
                && path.size() == 2 && "r".equals(path.get(0))) {
            raw = path.get(1);
        } else if ("xiaoyaog".equals(scheme) && "r".equals(host) && path.size() == 1) {
            raw = path.get(0);
        }
        // Raw segments over 40 characters are refused before cleanup. For example,
        // abcd-efgh-ijkl-mnop loses its hyphens and becomes ABCDEFGHIJKLMNOP, 16 base32 letters,
        // so it is accepted; a code containing 0, 1, 8 or 9 is refused.
        if (raw == null || raw.length() > 40) return null;
        String code = raw.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
        return code.matches("[A-Z2-7]{16}") ? code : null;
    }

    public static void startExternalFlow(Activity activity, Intent intent) {
        // The task is marked only after startActivity returns, so a launch that throws leaves no
        // handoff mark.
        activity.startActivity(intent);
        externalFlowTasks.add(activity.getTaskId());
    }

    public final void openControlledBrowser(String targetUrl) {
        clearBrowserHandoffFocus();
        long startedAt = SystemClock.elapsedRealtime();
        BrowserControlSession holder = null;
        synchronized (BrowserControlSession.class) {
            // Before a new session is added, the sweep closes and removes three kinds: closed
            // sessions, sessions whose host is gone, and sessions whose page never attached within
            // 30 minutes (1 800 000 ms).
            Iterator<BrowserControlSession> scanner = BrowserControlSession.REGISTRY.values().iterator();
            while (scanner.hasNext()) {
                BrowserControlSession old = scanner.next();
                if (old.phase == BrowserControlSession.Phase.CLOSED
                        || old.host.get() == null || (old.page.get() == null
                        && startedAt - old.createdAt > BrowserControlSession.MAX_SESSION_MS)) {
                    old.phase = BrowserControlSession.Phase.CLOSED;
                    scanner.remove();
                }
            }
            // At most 8 sessions are live. When the registry is full, the browser still opens, but
            // without a control token.
            if (BrowserControlSession.REGISTRY.size() < 8) {
                // The token is 24 random bytes written as 48 lowercase hex characters, and it keys
                // the session in REGISTRY.
                byte[] secret = new byte[24];
                BrowserControlSession.RANDOM.nextBytes(secret);
                StringBuilder token = new StringBuilder(secret.length * 2);
                for (byte raw : secret) {
                    token.append(String.format(Locale.ROOT, "%02x", raw & 0xff));
                }
                holder = new BrowserControlSession(this, token.toString(), startedAt);
                BrowserControlSession.REGISTRY.put(holder.token, holder);
            }
        }
        try {
            Intent intent = new Intent(this, BrowserActivity.class)
                    .putExtra("browser_url", targetUrl);
            if (holder != null) {
                intent.putExtra("browser_control_session", holder.token);
            }
            startExternalFlow(this, intent);
        } catch (RuntimeException failure) {
            // Release the session before the failure propagates.
            if (holder != null && holder.host.get() == this) {
                holder.closeInternal();
            }
            throw failure;
        }
    }

    public final void showBrowserControls(BrowserControlSession session) {
        BrowserControlSession previous = browserControl;
        // A session is accepted only if it belongs to this shell, is QUEUED, has a live page and
        // is within its lifetime. Accepting it idles any different previous session that was
        // QUEUED or showing controls, and raises that session's epoch so its pending callbacks
        // fail.
        if (session != null && session.host.get() == this
                && session.phase == BrowserControlSession.Phase.QUEUED
                && session.page.get() != null
                && ((BrowserActivity) session.page.get()).browserPageAlive()
                && session.withinLifetime(SystemClock.elapsedRealtime())) {
            if (previous != null && previous != session && previous.host.get() == this
                    && (previous.phase == BrowserControlSession.Phase.QUEUED
                    || previous.phase == BrowserControlSession.Phase.CONTROLS)) {
                previous.operationEpoch++;
                previous.action = null;
                previous.phase = BrowserControlSession.Phase.IDLE;
            }
            previous = session;
        }
        // If the session was not accepted, the call throws, unless the session is already the one
        // held in browserControl.
        if (previous != session) {
            throw new IllegalStateException("browser_control_handoff_rejected");
        }
        browserControl = previous;
        browserReturnGeneration++;
        // The queued action is run by processBrowserControl, which onResume and onPageFinished
        // call.
        startActivity(new Intent(this, ShellActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public final boolean browserControlsAvailable() {
        // Controls are available while the VPN bridge exists and the activity is neither finishing
        // nor destroyed.
        return vpnBridge != null && !isFinishing() && !isDestroyed();
    }

    /** Summarizes the VPN status for the browser controls. */
    public final BrowserControlSession.VpnState browserVpnState() {
        if (!browserControlsAvailable()) {
            return BrowserControlSession.VpnState.unavailable();
        }
        try {
            // Any JSON or runtime failure while reading the bridge status yields the unavailable
            // state.
            JSONObject root = new JSONObject(vpnBridge.getStatus());
            String lifecycle = root.optString("state", "");
            // stopping is true while disconnecting or after a stop failure. active covers a
            // connected or up tunnel, a permission request, the listed lifecycle states and a mode
            // switch in progress.
            boolean stopping = "disconnecting".equals(lifecycle)
                    || "stop_failed".equals(root.optString("error"));
            boolean active = root.optBoolean("connected")
                    || root.optBoolean("tunnelUp")
                    || root.optBoolean("permissionInFlight")
                    || Arrays.asList("requesting_permission", "loading_profile",
                    "connecting", "auto_matching").contains(lifecycle)
                    || Arrays.asList("preparing", "stopping", "starting", "verifying")
                    .contains(root.optString("modeSwitchState"));
            // An applied mode other than fast, global or game, such as none, falls back to the
            // requested mode.
            String modeKey = root.optString("appliedMode", "");
            if (!Arrays.asList("fast", "global", "game").contains(modeKey)) {
                modeKey = root.optString("requestedMode", "");
            }
            JSONObject managed = root.optJSONObject("managedNode");
            // A managed node's country counts only while its lease is usable.
            String countryCode = managed != null && managed.optBoolean("leaseUsable")
                    ? managed.optString("countryCode", "") : "";
            // Without a usable managed lease, the country comes from the
            // active or selected public node.
            if (countryCode.isEmpty()) {
                String activeNode = root.optString("activePublicNodeId", "");
                if (activeNode.isEmpty()) {
                    String selectionKey = "auto".equals(root.optString("selectionMode"))
                            ? "autoSelectedPublicNodeId" : "preferredPublicNodeId";
                    activeNode = root.optString(selectionKey, "");
                }
                JSONArray nodes = root.optJSONArray("publicNodeOptions");
                if (nodes != null) {
                    // The last node whose id matches supplies its verified exit country.
                    for (int index = 0; index < nodes.length(); ++index) {
                        JSONObject node = nodes.optJSONObject(index);
                        if (node != null && activeNode.equals(node.optString("id"))) {
                            countryCode = node.optString("verifiedExitCountry", "");
                        }
                    }
                }
            }
            // A few codes map to fixed display names. Any other two-letter capital code passes
            // through unchanged, and anything else becomes empty.
            if ("HK".equals(countryCode)) countryCode = "中国香港";
            else if ("TW".equals(countryCode)) countryCode = "中国台湾";
            else if ("US".equals(countryCode)) countryCode = "美国";
            else if ("JP".equals(countryCode)) countryCode = "日本";
            else if ("SG".equals(countryCode)) countryCode = "新加坡";
            else if ("TH".equals(countryCode)) countryCode = "泰国";
            else if ("KR".equals(countryCode)) countryCode = "韩国";
            else if ("MY".equals(countryCode)) countryCode = "马来西亚";
            else if (!countryCode.matches("[A-Z]{2}")) countryCode = "";
            return new BrowserControlSession.VpnState(true,
                    root.optBoolean("connected"), active, stopping, modeKey,
                    root.optString("selectionMode", ""), countryCode);
        } catch (JSONException | RuntimeException failure) {
            return BrowserControlSession.VpnState.unavailable();
        }
    }

    public final void processInlinePermission() {
        // Runs only while resumed. Both onResume and onPageFinished call it, so a blocked step is
        // retried once the missing condition appears.
        if (!hostResumed || inlineOrigin == null) {
            return;
        }
        // Proceeds while the shell shows the local page, the session is still in inline permission
        // at the captured epoch, and the bridge command generation has not moved.
        if (inlineShellReady()
                && inlineOrigin.inlinePermissionCurrent(this, inlineEpoch, SystemClock.elapsedRealtime())
                && vpnBridge.browserCommandGeneration() == inlineGeneration) {
            // Once a result is recorded, the session goes back to the browser and the inline state
            // is cleared.
            if (inlinePermissionResult) {
                inlineOrigin.returnInlinePermission(this, inlineEpoch, SystemClock.elapsedRealtime());
                clearInlineOrigin();
                return;
            }
            // Either nothing is stored to launch, or consent is already out and the result is
            // awaited.
            if (inlinePermissionIntent == null || inlinePermissionLaunched) {
                return;
            }
            if (!vpnBridge.browserPermissionCurrent(inlineGeneration)) {
                clearInlineOrigin();
                return;
            }
            // Set before launching, so a re-entry from onResume or onPageFinished cannot start
            // consent twice. Calling super directly skips this class's deferral path.
            inlinePermissionLaunched = true;
            try {
                super.startActivityForResult(
                        inlinePermissionIntent, 7301, null);
                vpnConsentShowing = true;
            } catch (RuntimeException failure) {
                vpnBridge.onPermissionResult(Activity.RESULT_CANCELED);
                inlinePermissionResult = true;
                processInlinePermission();
            }
            return;
        }
        // A check failed, so the inline state is dropped, and a consent still pending for that
        // generation is reported as cancelled so the bridge does not keep waiting.
        boolean pending = vpnBridge != null && vpnBridge.browserPermissionCurrent(inlineGeneration);
        clearInlineOrigin();
        if (pending) {
            vpnBridge.onPermissionResult(Activity.RESULT_CANCELED);
        }
    }

    /** Runs a queued browser action once the local page is ready and resumed. */
    public final void processBrowserControl() {
        // Needs a resumed shell showing the loaded local page; otherwise the queued action waits
        // for the next onResume or onPageFinished.
        if (!hostResumed || !localPageReady || browserControl == null
                || webView == null
                || !isLocal(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
            return;
        }
        BrowserControlSession.Action pending = null;
        long now = SystemClock.elapsedRealtime();
        BrowserControlSession holder = browserControl;
        // A QUEUED action is taken only within 15 000 ms of queuedAt, with the clock not earlier
        // than queuedAt, while the session is within its lifetime and its page is alive. Otherwise
        // the action is dropped and the session goes IDLE.
        if (holder.host.get() == this && holder.phase == BrowserControlSession.Phase.QUEUED
                && holder.page.get() != null) {
            if (holder.withinLifetime(now) && now >= holder.queuedAt
                    && now - holder.queuedAt <= BrowserControlSession.OPERATION_TIMEOUT_MS && browserControlsAvailable()
                    && holder.page.get().browserPageAlive()) {
                pending = holder.action;
                holder.action = null;
                holder.phase = BrowserControlSession.Phase.CONTROLS;
            } else {
                holder.action = null;
                holder.phase = BrowserControlSession.Phase.IDLE;
            }
        }
        // With no action to run, the return button stays if the controls are still active;
        // otherwise the session is released and the button hidden.
        if (pending == null) {
            if (holder.controlsActive(this)) return;
            browserControl = null;
            browserReturnGeneration++;
            browserReturn.setVisibility(View.GONE);
            return;
        }
        clearBrowserHandoffFocus();
        browserReturn.setVisibility(View.GONE);
        // The epoch is captured so the script callback acts only if no other step has touched the
        // session meanwhile.
        final long operation = holder.operationEpoch;
        final BrowserControlSession owner = holder;
        browserReturnGeneration++;
        String method = pending == BrowserControlSession.Action.OPEN_MODE
                ? "!!(window.XiaoyaoBrowserControls && window.XiaoyaoBrowserControls.openMode())"
                : "!!(window.XiaoyaoBrowserControls && window.XiaoyaoBrowserControls.openHome())";
        // The page answers true when its control panel opened, and the return button then shows. A
        // false or late answer idles the session if it is still current.
        webView.evaluateJavascript(method, result -> {
            boolean current = owner.host.get() == this
                    && owner.phase == BrowserControlSession.Phase.CONTROLS
                    && owner.operationEpoch == operation;
            if (current && browserControl == owner && "true".equals(result)) {
                browserReturn.setVisibility(View.VISIBLE);
                return;
            }
            if (current) {
                owner.operationEpoch++;
                owner.action = null;
                owner.phase = BrowserControlSession.Phase.IDLE;
            }
        });
    }

    public final boolean returnToControlledBrowser() {
        BrowserControlSession holder = browserControl;
        // Works only while the held session still shows controls for this shell. The session is
        // idled and its epoch raised before the browser comes back.
        if (holder == null || !holder.controlsActive(this)) return false;
        BrowserControlSession.Page replacement = holder.page.get();
        holder.operationEpoch++;
        holder.phase = BrowserControlSession.Phase.IDLE;
        try {
            // The browser activity is reordered to the front from its own context and its task is
            // marked as handed off; a finishing or destroyed page is skipped. A thrown failure
            // closes the session and returns false.
            Activity page = (BrowserActivity) replacement;
            if (!page.isFinishing() && !page.isDestroyed()) {
                startExternalFlow(page, new Intent(page, BrowserActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        } catch (RuntimeException failure) {
            holder.closeInternal();
            return false;
        }
        browserControl = null;
        browserReturnGeneration++;
        browserReturn.setVisibility(View.GONE);
        // The local page goes back to its home view if it is loaded.
        if (localPageReady) {
            webView.evaluateJavascript(
                    "window.XiaoyaoBrowserControls && window.XiaoyaoBrowserControls.openHome()", null);
        }
        return true;
    }

    /**
     * Handles the image picker result and the VPN consent result, including
     * consent requested from a controlled browser page.
     */
    @Override
    public final void onActivityResult(int request, int outcome, Intent data) {
        super.onActivityResult(request, outcome, data);
        if (request == 8241) {
            ValueCallback<Uri[]> picked = pointsImageCallback;
            pointsImageCallback = null;
            // A pick is delivered only as a content URI while the same local page is loaded;
            // anything else becomes null. The callback is answered exactly once, with null when
            // nothing valid was chosen.
            Uri result = outcome == RESULT_OK && data != null ? data.getData() : null;
            if (result != null && (!"content".equals(result.getScheme())
                    || !localPageReady || pointsImagePage != launcherPage)) result = null;
            if (picked != null) picked.onReceiveValue(result == null ? null : new Uri[]{result});
            return;
        }
        // Once the consent result arrives, the dialog no longer counts against
        // lastShellWithoutHandoff.
        if (request == 7301) vpnConsentShowing = false;
        if (request == 7301 && vpnBridge != null) {
            // For a consent launched for a browser session, the real outcome passes on only if the
            // shell still shows the local page and the session is still current. Otherwise it is
            // reported as cancelled.
            boolean inline = inlineOrigin != null && inlinePermissionLaunched
                    && vpnBridge.browserPermissionCurrent(inlineGeneration);
            boolean admitted = !inline || (inlineShellReady() && inlineOrigin.inlinePermissionCurrent(
                    this, inlineEpoch, SystemClock.elapsedRealtime()));
            vpnBridge.onPermissionResult(admitted ? outcome : Activity.RESULT_CANCELED);
            // While the inline request is still the current command, the result is recorded and
            // the session returns to the browser, either now if resumed or on the next onResume.
            // Otherwise any launched inline state is discarded.
            if (inline && admitted && vpnBridge.browserCommandGeneration() == inlineGeneration) {
                inlinePermissionResult = true;
                if (hostResumed) processInlinePermission();
            } else if (inlinePermissionLaunched) {
                clearInlineOrigin();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Returning to this task ends any external flow recorded for it.
        externalFlowTasks.remove(getTaskId());
        // Resuming cancels pending stopped-exit icon work and resets the exit flags.
        launcherHandler.removeCallbacks(launcherIdleCheck);
        synchronized (launcherExit) {
            launcherExit.eligibleExit = false;
            launcherExit.stopped = false;
            launcherExit.backFromRoot = false;
            launcherExit.applied = false;
            launcherExit.retries = 0;
        }
        // Advancing the generation invalidates back callbacks started before this resume.
        resumeGeneration++;
        if (webView != null) {
            webView.onResume();
            webView.evaluateJavascript(
                    "(function(){try{typeof XiaoyaoUiPause==='function'&&XiaoyaoUiPause(false);}catch(e){}})()",
                    null);
        }
        hostResumed = true;
        if (certificateCoreAvailable) {
            synchronized (SystemCertificateWarmup.class) {
                if (SystemCertificateWarmup.ensure(this)) {
                    SystemCertificateWarmup.controller.foreground(certificateOwner);
                }
            }
        }
        if (vpnBridge != null) {
            synchronized (vpnBridge) {
                // Visibility switches once per transition, under the bridge lock. Entitled members
                // refresh or probe the paid line list, and others refresh managed state and
                // trigger a probe if needed.
                if (!vpnBridge.closed && !vpnBridge.hostVisible) {
                    vpnBridge.hostVisible = true;
                    if (NativeVpnBridge.memberEntitled()) {
                        vpnBridge.managedSync.pauseForPaid();
                        if (PaidLineDirectory.hasList(vpnBridge.activity)) {
                            vpnBridge.managedSync.probePaid(vpnBridge.preselectionNetwork.snapshot(), false);
                        } else {
                            PaidAccessClient.requestRefresh(vpnBridge.activity, false);
                        }
                        vpnBridge.publish();
                    } else {
                        vpnBridge.refreshManaged(false);
                        vpnBridge.managedSync.triggerProbeIfNeeded();
                    }
                }
            }
        }
        if (membershipBridge != null) {
            membershipBridge.resumed = true;
            membershipBridge.gate();
            if (membershipBridge.live()) {
                membershipBridge.evaluate.accept(
                        "window.XiaoyaoMembership&&window.XiaoyaoMembership.onNativeResume&&window.XiaoyaoMembership.onNativeResume();");
            }
        }
        if (accountBridge != null) {
            accountBridge.resumed = true;
            accountBridge.notifyResume();
        }
        if (pointsBridge != null) {
            pointsBridge.resumed = true;
            // Replays replies that arrived while paused.
            ArrayList<NativePointsBridge.Reply> replay =
                    new ArrayList<NativePointsBridge.Reply>(pointsBridge.pending.values());
            // The loop runs over a copy, so clearing pending afterwards cannot disturb it. Each
            // delivery is posted with the current epoch and the reply's revision.
            for (NativePointsBridge.Reply value : replay) {
                final JSONObject packet = value.packet;
                final long ownerEpoch = pointsBridge.epoch;
                final long revision = value.revision;
                pointsBridge.activity.runOnUiThread(() ->
                        pointsBridge.deliver(packet, ownerEpoch, revision));
            }
            pointsBridge.pending.clear();
        }
        // An update install that waited for install permission is retried once that permission is
        // granted.
        if (updateBridge != null && !updateBridge.closed
                && AppUpdateInstaller.waitingPermission
                && updateBridge.activity.getPackageManager()
                .canRequestPackageInstalls()) {
            String requestId = updateBridge.updateRequestId;
            updateBridge.installer.retryInstall(new FailureCallback(updateBridge, requestId), true);
        }
        // Update events queued while the shell was paused go out now that it is trusted again.
        if (updateBridge != null) {
            updateBridge.deliverQueued();
        }
        // Deferred browser work runs last, after hostResumed is true. If the renderer was lost
        // while paused, the activity is recreated.
        processInlinePermission();
        processBrowserControl();
        if (webView == null) {
            recreate();
        }
    }

    @Override
    public final void onPause() {
        LauncherExitState exitState = launcherExit;
        boolean taskRoot = isTaskRoot();
        // Eligibility is computed before hostResumed turns false. It needs the task root, or a
        // page-requested back from root, plus the last shell, a VPN bridge, idle membership, no
        // pending payment requests and no downloads.
        boolean eligible = hostResumed && lastShellWithoutHandoff()
                && vpnBridge != null;
        boolean dataIdle = AccountIdentityLock.PAYMENT_REQUESTS.get() == 0;
        boolean updateIdle = NativeUpdateBridge.downloads.isEmpty();
        synchronized (exitState) {
            exitState.eligibleExit = (exitState.backFromRoot || taskRoot) && eligible
                    && exitState.membershipIdle && dataIdle && updateIdle;
            exitState.stopped = false;
            exitState.applied = false;
            exitState.retries = 0;
        }
        if (webView != null) {
            // The page is told to pause before the WebView's own onPause; onResume uses the
            // opposite order.
            webView.evaluateJavascript(
                    "(function(){try{typeof XiaoyaoUiPause==='function'&&XiaoyaoUiPause(true);}catch(e){}})()",
                    null);
            webView.onPause();
        }
        hostResumed = false;
        if (membershipBridge != null) {
            if (membershipBridge.live()) {
                membershipBridge.evaluate.accept(
                        "window.XiaoyaoMembership&&window.XiaoyaoMembership.onNativeSuspend&&window.XiaoyaoMembership.onNativeSuspend();");
            }
            membershipBridge.resumed = false;
            membershipBridge.gate();
            membershipBridge.invalidate();
        }
        if (accountBridge != null) {
            if (accountBridge.live()) {
                accountBridge.evaluate.accept(
                        "window.XiaoyaoAccount&&window.XiaoyaoAccount.onNativeSuspend&&window.XiaoyaoAccount.onNativeSuspend();");
            }
            accountBridge.recoveryEpoch++;
            accountBridge.resumed = false;
            // Recovery codes are not kept while paused.
            for (NativeAccountBridge.Work operation
                    : (Collection<NativeAccountBridge.Work>) accountBridge.operations.values()) {
                if (operation.result != null) operation.result.remove("recoveryCode");
            }
        }
        if (pointsBridge != null) {
            pointsBridge.resumed = false;
        }
        if (vpnBridge != null) {
            synchronized (vpnBridge) {
                // Visibility drops once. cancelLeaseMaintenance is called with false here and with
                // true in onDestroy.
                if (vpnBridge.hostVisible) {
                    vpnBridge.hostVisible = false;
                    vpnBridge.cancelLeaseMaintenance(false);
                }
            }
        }
        // Tells certificate warmup that this owner is backgrounded; onStop and onDestroy repeat
        // the call.
        SystemCertificateWarmup.onBackground(certificateOwner);
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        // Handles notification permission result 7303. The in-flight generation is cleared first.
        // If the bridge is still on that generation, the flow continues to VPN consent; otherwise
        // the bridge only republishes. A closed bridge or no recorded generation ends here.
        if (request == 7303 && vpnBridge != null) {
            synchronized (vpnBridge) {
                long generation = vpnBridge.notificationPermissionGeneration;
                vpnBridge.notificationPermissionInFlight = false;
                vpnBridge.notificationPermissionGeneration = -1L;
                if (vpnBridge.closed || generation < 0L) {
                    return;
                }
                if (generation == vpnBridge.generation) {
                    vpnBridge.prepareVpnConsent(generation);
                    return;
                }
                vpnBridge.publish();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Same reset of the exit state as in onResume.
        launcherHandler.removeCallbacks(launcherIdleCheck);
        synchronized (launcherExit) {
            launcherExit.eligibleExit = false;
            launcherExit.stopped = false;
            launcherExit.backFromRoot = false;
            launcherExit.applied = false;
            launcherExit.retries = 0;
        }
        LauncherReturn rejoin = LauncherIcons.RETURNS;
        try {
            // Re-applies the launcher alias when this start is the return
            // scheduled by a recent icon switch.
            ComponentName starting = getComponentName();
            if (starting == null) {
                return;
            }
            String alias = starting.getClassName();
            long started = SystemClock.uptimeMillis();
            boolean scheduledReturn;
            synchronized (rejoin) {
                // outgoing is consumed on every start, so a scheduled return matches only once.
                // The start must fall within 14 000 ms of committedAt when committedAt is below 75
                // 000 ms of uptime, and within 4 000 ms otherwise. For example, committed 200 000
                // and started 203 000 gives 3 000, which is accepted.
                scheduledReturn = alias.equals(rejoin.outgoing);
                rejoin.outgoing = null;
                if (scheduledReturn) {
                    long committed = rejoin.committedAt;
                    long sinceCommit = started - committed;
                    scheduledReturn = sinceCommit >= 0
                            && sinceCommit < (committed < 75000L ? 14000L : 4000L);
                }
            }
            if (scheduledReturn) {
                // The gold flag is true when this start came through the LauncherGold component.
                LauncherIcons.write(getPackageManager(),
                        new ComponentName(getPackageName(),
                                "com.example.vpnpreview.MainActivity"),
                        new ComponentName(getPackageName(),
                                "com.example.vpnpreview.LauncherGold"),
                        "com.example.vpnpreview.LauncherGold".equals(alias));
            }
        } catch (RuntimeException ignored) {
            // The previous icon state remains.
        }
    }

    /**
     * Marks the exit as stopped and, when still eligible, applies the
     * launcher icon now or once the device is idle.
     */
    @Override
    public final void onStop() {
        SystemCertificateWarmup.onBackground(certificateOwner);
        super.onStop();
        LauncherExitState exitState = launcherExit;
        boolean configurationChange = isChangingConfigurations();
        boolean leavingTask = isFinishing() || isTaskRoot();
        // A stop counts as an exit only when the configuration is not changing, the activity is
        // finishing or the task root, and this is the last shell with nothing handed off. The &=
        // keeps any earlier veto from onPause.
        boolean eligible = !configurationChange && leavingTask && lastShellWithoutHandoff();
        synchronized (exitState) {
            exitState.eligibleExit &= eligible;
            exitState.stopped = true;
        }
        launcherHandler.removeCallbacks(launcherIdleCheck);
        // The icon is written now if the captured state allows it and the screen is on and
        // unlocked. Otherwise, while waiting for an idle device, the check is retried after 650 ms.
        applyLauncherIconWhileStopped();
        if (launcherExit.awaitingIdle()) {
            launcherHandler.postDelayed(launcherIdleCheck, 650L);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // One last attempt at the icon change runs before the handlers are cleared.
        applyLauncherIconWhileStopped();
        launcherHandler.removeCallbacksAndMessages(null);
        // Decremented after that attempt, so lastShellWithoutHandoff still counts this shell while
        // it runs.
        liveShells--;
        inlineHandler.removeCallbacksAndMessages(null);
        clearInlineOrigin();
        synchronized (BrowserControlSession.class) {
            // The registry is copied first, so sessions are closed while iterating over the copy
            // rather than over the live collection.
            for (BrowserControlSession holder : (BrowserControlSession[]) BrowserControlSession.REGISTRY.values()
                    .toArray(new BrowserControlSession[0])) {
                if (holder.host.get() == this) holder.closeInternal();
            }
        }
        SystemCertificateWarmup.onBackground(certificateOwner);
        if (navigationBridge != null) navigationBridge.closed = true;
        if (installedAppsBridge != null) installedAppsBridge.close();
        // Each bridge is closed only once: its flags are set first, then its executors are stopped
        // with shutdownNow.
        if (membershipBridge != null && !membershipBridge.closed) {
            membershipBridge.closed = true;
            membershipBridge.trusted = false;
            membershipBridge.resumed = false;
            membershipBridge.gate();
            membershipBridge.invalidate();
            membershipBridge.worker.shutdownNow();
            membershipBridge.timer.shutdownNow();
        }
        if (accountBridge != null && !accountBridge.closed) {
            accountBridge.closed = true;
            accountBridge.trusted = false;
            accountBridge.resumed = false;
            accountBridge.invalidate();
            accountBridge.worker.shutdownNow();
            accountBridge.timer.shutdownNow();
        }
        if (pointsBridge != null) {
            pointsBridge.closed = true;
            pointsBridge.revokeTrust();
            pointsBridge.worker.shutdownNow();
            pointsBridge.timer.shutdownNow();
        }
        // A chooser that is still open is answered with null, so the WebView is not left waiting.
        if (pointsImageCallback != null) {
            pointsImageCallback.onReceiveValue(null);
            pointsImageCallback = null;
        }
        if (navConfigBridge != null) {
            navConfigBridge.closed = true;
            navConfigBridge.worker.shutdownNow();
            navConfigBridge.imagePool.shutdownNow();
        }
        if (uiConfigBridge != null) {
            uiConfigBridge.closed = true;
            uiConfigBridge.worker.shutdownNow();
        }
        if (updateBridge != null) {
            updateBridge.closed = true;
            updateBridge.installer.cancel(false);
        }
        if (vpnBridge != null) {
            synchronized (vpnBridge) {
                // Bridge teardown runs once, under the bridge lock. Listeners, deadlines and
                // timers are removed before deciding whether the connection stays.
                if (!vpnBridge.closed) {
                    if (vpnBridge.membershipStateListener != null) {
                        AccountMembershipState.LISTENERS.remove(vpnBridge.membershipStateListener);
                    }
                    if (vpnBridge.membershipExpiryDeadline != null) {
                        vpnBridge.membershipExpiryDeadline.cancel(false);
                        vpnBridge.membershipExpiryDeadline = null;
                    }
                    vpnBridge.cancelUpgradePaidReconnect();
                    vpnBridge.cancelFreeProbeWait();
                    vpnBridge.pendingExpiryFreeReconnect = false;
                    PaidAccessClient.onListChanged = null;
                    vpnBridge.hostVisible = false;
                    vpnBridge.homeVisible = false;
                    vpnBridge.cancelLeaseMaintenance(true);
                    synchronized (vpnBridge.leaseRefresh) {
                        // Waits until no lease refresh holds the lock.
                    }
                    // A verified, settled connection outlives the shell, and only its IP and
                    // connectivity queries stop. Anything connecting, switching, asking for
                    // permission or disconnecting is torn down with disconnect.
                    boolean keepConnection = vpnBridge.currentConnectionVerified()
                            && !vpnBridge.permissionInFlight
                            && vpnBridge.modeSwitch == null
                            && !"connecting".equals(vpnBridge.state)
                            && !"disconnecting".equals(vpnBridge.state);
                    if (keepConnection) {
                        // A verified connection stays up; only its queries stop.
                        vpnBridge.cancelIpQuery();
                        vpnBridge.cancelConnectivity();
                    } else {
                        vpnBridge.disconnect("bridge_close");
                    }
                    vpnBridge.closed = true;
                    vpnBridge.pendingManagedConnect = false;
                    vpnBridge.managedSync.unsubscribe(vpnBridge.managedSyncListener);
                    vpnBridge.historyWrites.close();
                    vpnBridge.manualProfiles.close();
                    // Removes the core listener only if it is still the registered one.
                    AtomicReference stateListener = SsVpnService.stateListener;
                    while (!stateListener.compareAndSet(vpnBridge.coreListener, null)
                            && stateListener.get() == vpnBridge.coreListener) {
                    }
                    vpnBridge.autoConnectTimer.shutdownNow();
                    vpnBridge.config = null;
                    vpnBridge.protocol = "";
                    vpnBridge.profileId = "";
                    // The connection executor uses shutdown rather than shutdownNow, so tasks
                    // already submitted still run; the query workers are interrupted.
                    vpnBridge.connectionExecutor.shutdown();
                    vpnBridge.ipWorker.shutdownNow();
                    vpnBridge.connectivityWorker.shutdownNow();
                    synchronized (vpnBridge.nodeHealth) {
                        vpnBridge.nodeHealth.entries.clear();
                        vpnBridge.nodeHealth.sessions.clear();
                        vpnBridge.nodeHealth.epoch = -1;
                        vpnBridge.nodeHealth.lastNow = -1;
                    }
                    vpnBridge.preselection.close();
                    vpnBridge.preselectionNetwork.close();
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        if (webView != null) {
            // Drops the bridges so the WebView holds no reference to them.
            webView.removeJavascriptInterface("NativeVpn");
            webView.removeJavascriptInterface("NativePoints");
            webView.removeJavascriptInterface("NativeBrowser");
            webView.removeJavascriptInterface("NativeAccount");
            webView.removeJavascriptInterface("NativeNav");
            webView.removeJavascriptInterface("NativeUi");
            webView.removeJavascriptInterface("NativeApps");
            webView.removeJavascriptInterface("NativeMembership");
            webView.removeJavascriptInterface("NativeLauncherExit");
            webView.removeJavascriptInterface("NativeUpdate");
            // Loading stops before destroy, after every bridge has been removed.
            webView.stopLoading();
            webView.destroy();
        }
    }

    /**
     * Script interface registered as NativeLauncherExit. The WebView calls its methods on a
     * background thread, not the main thread.
     */
    final class NativeLauncherExit {
        /** Lets the local page send the app to the background. */
        @JavascriptInterface
        public void callMeBack() {
            // The work hops to the UI thread and is dropped unless the activity is resumed and
            // alive. A request from the task root sets backFromRoot, which onPause counts as an
            // exit from root.
            runOnUiThread(() -> {
                if (!hostResumed || isFinishing() || isDestroyed()) return;
                if (isTaskRoot()) {
                    synchronized (launcherExit) {
                        launcherExit.backFromRoot = true;
                    }
                }
                moveTaskToBack(true);
            });
        }

        /** True when this is the last shell and nothing has been handed off. */
        @JavascriptInterface
        public boolean isHomeExitAllowed() {
            return lastShellWithoutHandoff();
        }

        /** The page's membership idle report, handled by MainActivity$MembershipIdleReporter. */
        @JavascriptInterface
        public void setMembershipIdle(int page, boolean idle) {
            new MainActivity$MembershipIdleReporter(MainActivity.this).setMembershipIdle(page, idle);
        }
    }

    /** Holds the activity for the reopen button shown after a second renderer loss. */
    static final class RecoveryOverlay {
        final MainActivity activity;

        RecoveryOverlay(MainActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Counts the task in ConnectionWork.inFlight until it has run, so the launcher icon switch
     * waits for it.
     */
    final Runnable busy(Runnable task) {
        ConnectionWork.inFlight.incrementAndGet();
        return new DeferredTask(task, 2);
    }

    // Retries the stopped-exit icon change with exponential backoff.
    public final Runnable launcherIdleCheck = new Runnable() {
        @Override
        public void run() {
            // Each run tries the icon change, then reschedules while still awaiting idle. Retries
            // 0 to 5 wait 1 000, 2 000, 4 000, 8 000, 16 000 and 30 000 ms (32 000 capped); after
            // six retries it stops.
            applyLauncherIconWhileStopped();
            long retryAfter;
            synchronized (launcherExit) {
                retryAfter = launcherExit.awaitingIdle()
                        && launcherExit.retries < 6
                        ? Math.min(30_000L,
                        1000L << launcherExit.retries++) : -1L;
            }
            if (!isDestroyed() && retryAfter >= 0) {
                launcherHandler.postDelayed(this, retryAfter);
            }
        }
    };

    /**
     * Applies the launcher icon after the last shell has stopped, but only
     * while the screen is on and unlocked.
     */
    public final void applyLauncherIconWhileStopped() {
        // Does nothing while the configuration is changing, while resumed, when this is not the
        // last shell, or without a VPN bridge.
        if (isChangingConfigurations() || hostResumed || !lastShellWithoutHandoff()
                || vpnBridge == null) {
            return;
        }
        try {
            PowerManager power = getSystemService(PowerManager.class);
            KeyguardManager lockState = getSystemService(KeyguardManager.class);
            // The alias is written only while the screen is interactive and the keyguard is
            // unlocked; otherwise the idle check retries later. A failed service lookup is treated
            // the same way.
            if (power == null || lockState == null
                    || !power.isInteractive()
                    || lockState.isKeyguardLocked()) {
                return;
            }
        } catch (RuntimeException ignored) {
            return;
        }
        // Case 2 checks that no connection, payment, VPN or download work is under way, then
        // writes the alias the stored want_gold preference and the skin cache allow.
        BooleanSupplier commit = new MainActivity$StateCheck(this, 2);
        // Under the exit lock, the write happens only while still awaiting idle, and applied is
        // set only when the write succeeded.
        synchronized (launcherExit) {
            if (!launcherExit.awaitingIdle() || !commit.getAsBoolean()) {
                return;
            }
            launcherExit.applied = true;
        }
    }

    /**
     * Writes the launcher alias state from the cached gold flag. It returns false instead of
     * throwing, so callers keep waiting and try again.
     */
    private boolean applyCapturedLauncherIconWhileStopped() {
        try {
            LauncherIcons.write(getPackageManager(),
                    new ComponentName(getPackageName(),
                            "com.example.vpnpreview.MainActivity"),
                    new ComponentName(getPackageName(),
                            "com.example.vpnpreview.LauncherGold"),
                    LauncherIcons.cachedGold(this));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
