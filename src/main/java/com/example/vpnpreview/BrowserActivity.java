/*
 * Shows one web page in a WebView, launched only for an address that NavigationRequest accepts. A
 * toolbar drives it: the back glyph, a long-pressable address for page actions, and a dots menu
 * for VPN controls and bookmarks through a BrowserControlSession. onCreate builds the views and
 * attaches the session from the launch token, then restores saved history or loads the launch URL.
 * Dialogs and popups live in fields that are nulled before they are dismissed. Epoch counters let
 * late download, bookmark and file-open callbacks see that their UI is gone. onPause closes those
 * popups and voids pending work, and onResume rebuilds a dropped WebView and resumes install and
 * menu flows.
 */
package com.example.vpnpreview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Besides the Activity callbacks, the class supplies the session's Page callbacks further down:
 * bookmarkResult, browserPageAlive, browserPageResumed, cancelPermissionReturn,
 * preparePermissionReturn and returnToExistingPage. BrowserControlSession reports back to this
 * page through them.
 */
public final class BrowserActivity extends Activity implements BrowserControlSession.Page {
    /**
     * Intent extra with the address to open. If NavigationRequest.parse does not accept it,
     * onCreate shows a toast and finishes before building any view.
     */
    static final String EXTRA_URL = "browser_url";
    /**
     * Intent extra handed to BrowserControlSession.attach. Code that uses the session checks it
     * for null. A null session makes vpnMenuState report unavailable, and the change row then
     * sends the user back to ShellActivity.
     */
    static final String EXTRA_CONTROL_TOKEN = "browser_control_session";

    /**
     * Saved-state key for the WebView's back/forward history Bundle. onSaveInstanceState writes it
     * and onCreate restores it.
     */
    private static final String HISTORY_KEY = "public_browser_history";
    /**
     * Saved-state copy of the last enqueued download id. onCreate uses it only when the preference
     * copy is missing or not positive.
     */
    private static final String DOWNLOAD_ID_KEY =
        "browser_last_owned_download_id";
    /**
     * Saved-state key for a download that is waiting while the user visits the
     * install-unknown-apps settings screen.
     */
    private static final String PENDING_INSTALL_KEY =
        "browser_pending_install_id";
    private static final String APK_MIME =
        "application/vnd.android.package-archive";
    /**
     * Saved-state key that keeps rendererRetried across recreation.
     */
    private static final String RENDERER_RETRIED_KEY = "browser_renderer_retried";
    /**
     * Colors of the other bookmark dialog and menu theme (BrowserActivity$MenuActionClickListener
     * and its siblings): dark ink, paper, a dark surface and the gold of the Add button.
     */
    static final int INK = 0xFF1F1811;
    static final int PAPER = MainActivity.XY_PAPER;
    static final int SURFACE = Color.rgb(58, 47, 35);
    static final int GOLD = Color.rgb(212, 175, 55);

    /**
     * Main-thread handler shared by three tasks: the 500 ms menu refresh, the 15 second bookmark
     * timeout, and the results that fileOpenWorker posts back.
     */
    final Handler menuHandler = new Handler(Looper.getMainLooper());
    TextView address;
    ProgressBar progress;
    FrameLayout errorLayer;
    View loadingShell;
    WebView browser;
    PopupWindow menu;
    /**
     * Self-reposting refresher for the open controls menu. It is null whenever no menu is shown.
     */
    Runnable menuRefresh;
    /**
     * Session attached in onCreate. Every use checks it for null first.
     */
    BrowserControlSession controls;
    AlertDialog addressMenu;
    /**
     * Id of the bookmark request that is waiting for bookmarkResult. -1 means no request is in
     * flight and the form can be used.
     */
    long bookmarkEpoch = -1L;
    AlertDialog downloadDialog;
    /**
     * Bumped on every download offer, confirmation and dismissal. A confirm button from an older
     * dialog then finds a mismatched epoch and does nothing.
     */
    long downloadEpoch;
    /**
     * DownloadManager id of the last download this page enqueued. -1, or any other non-positive
     * value, means none is recorded.
     */
    long lastDownloadId = -1L;
    /**
     * Set when the preference holding lastDownloadId could not be read or written. downloadStatus
     * then says the record is unconfirmed instead of absent.
     */
    boolean downloadRecordUnknown;
    private View menuAnchor;
    String initialUrl;
    /**
     * Accepted URL of the page's main document. isCurrentDocument, download offers and
     * resumeMediaPage compare against it or fall back to it.
     */
    String currentMainDocumentUrl;
    boolean mainDocumentFailed;
    private OnBackInvokedCallback backCallback;
    /**
     * Set by preparePermissionReturn when the controls menu was open, so that onResume can reopen
     * it.
     */
    boolean restorePermissionMenu;
    /**
     * True between onResume and onPause. Download, bookmark and file-open paths refuse to act
     * while it is false.
     */
    boolean pageResumed;
    Dialog bookmarkDialog;
    EditText bookmarkName;
    EditText bookmarkUrl;
    TextView bookmarkAdd;
    /**
     * One background thread runs inspectOwnedDownload, so file reads and package parsing stay off
     * the main thread and happen one at a time.
     */
    private final ExecutorService fileOpenWorker =
        Executors.newSingleThreadExecutor();
    /**
     * Incremented when a file open starts and again on pause or destroy. A worker result whose
     * captured epoch no longer matches is dropped.
     */
    long fileOpenEpoch;
    /**
     * Blocks a second file open until the current result is delivered, or until onPause resets the
     * flag.
     */
    boolean fileOpenBusy;
    /**
     * Download id parked while the user is sent to allow installs from this app. -1 means none is
     * parked.
     */
    long pendingInstallId = -1L;
    Runnable bookmarkTimeout;
    /**
     * Set once the page has paused while an install is parked, which shows the settings screen
     * really appeared. onResume acts on the parked id only when this flag is set.
     */
    boolean installSettingsPaused;
    /** Camera, microphone and location requests of the page; set before any client can fire. */
    final WebPermissionPolicy webPermissions = new WebPermissionPolicy(this);
    Dialog webPermissionDialog;
    /** WebView history saved by WebPermissionPolicy.clear before it destroys a granted page. */
    Bundle mediaHistory;
    /** The content root, and the frame that holds the WebView under the error layer. */
    View root;
    FrameLayout frame;
    /** Fullscreen video overlay and the window state it replaced. */
    FrameLayout fullscreen;
    WebChromeClient.CustomViewCallback fullscreenCallback;
    int previousOrientation;
    boolean previouslyKeptAwake;
    /** The page's open file chooser, answered once by onActivityResult for chooserRequest. */
    ValueCallback<Uri[]> fileChooser;
    int chooserRequest;
    /** The last accepted URL the page showed, including same-document history updates. */
    String visitedUrl;
    /** Set after the first renderer exit, kept across recreate; a second exit closes the page. */
    boolean rendererRetried;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The launch URL must be accepted before anything is built. Otherwise a toast is shown and
        // the activity finishes with no content view.
        NavigationRequest request = NavigationRequest.parse(
            getIntent().getStringExtra(EXTRA_URL));
        if (!request.accepted) {
            Toast.makeText(this, "链接无效或不受支持", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Reading the stored id can throw. The failure is recorded so that downloadStatus can
        // report the record as unconfirmed.
        try {
            lastDownloadId = downloadPrefs().getLong("last_download_id", -1L);
        } catch (RuntimeException error) {
            downloadRecordUnknown = true;
        }
        // The saved-state id fills in only when the preference gave no positive id, so the
        // persisted value wins when both exist.
        if (lastDownloadId <= 0L && state != null) {
            lastDownloadId = state.getLong(DOWNLOAD_ID_KEY, -1L);
        }
        if (state != null) {
            pendingInstallId = state.getLong(PENDING_INSTALL_KEY, -1L);
            // A parked install restored from saved state counts as already paused. The first
            // onResume therefore re-checks install permission without waiting for another pause.
            installSettingsPaused = pendingInstallId > 0L;
            rendererRetried = state.getBoolean(RENDERER_RETRIED_KEY, false);
        }
        initialUrl = request.url;
        currentMainDocumentUrl = request.url;
        // The session gets the elapsed-realtime clock here and on each later request, so its
        // timing does not depend on wall-clock changes.
        controls = BrowserControlSession.attach(
            getIntent().getStringExtra(EXTRA_CONTROL_TOKEN), this,
            SystemClock.elapsedRealtime());

        // The white bars with light-bar flags make the system draw dark icons over the white
        // toolbar.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Layout is a vertical shell. It holds the toolbar, a one-pixel divider, and then a
        // weighted frame with the WebView, the error layer and the loading chip.
        LinearLayout shell = new LinearLayout(this);
        root = shell;
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(Color.WHITE);
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(0, 0, 0, dp(2));
        // The back glyph runs the same layered handleBack as the system back key or gesture.
        BrowserGlyph back = new BrowserGlyph("back");
        back.setContentDescription("返回上一网页或关闭网页");
        back.setOnClickListener(v -> handleBack());
        toolbar.addView(back, new LinearLayout.LayoutParams(dp(48),
            ViewGroup.LayoutParams.MATCH_PARENT));
        address = new TextView(this);
        address.setText(request.url);
        address.setTextColor(Color.rgb(49, 49, 49));
        address.setTextSize(14);
        address.setGravity(Gravity.CENTER);
        address.setPadding(dp(10), 0, dp(10), 0);
        address.setMaxLines(1);
        address.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        address.setTextIsSelectable(true);
        address.setSingleLine(true);
        address.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        address.setBackground(rounded(Color.rgb(233, 233, 233), 16, 0, 0));
        address.setContentDescription("当前网页地址；"
            + "长按可刷新、用系统浏览器打开、管理下载或关闭网页");
        // A long press opens the address actions. A plain tap only shows a hint toast.
        address.setOnLongClickListener(v -> {
            showAddressActions();
            return true;
        });
        address.setOnClickListener(v -> feedback(
            "长按地址可刷新、用系统浏览器打开、管理下载或关闭网页"));
        // Zero width with weight 1 lets the address fill whatever space the two 48 dp glyphs
        // leave.
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(
            0, dp(32), 1f);
        addressParams.leftMargin = dp(1);
        addressParams.rightMargin = dp(2);
        toolbar.addView(address, addressParams);
        // The dots glyph is kept as menuAnchor so that onResume can reopen the menu at the same
        // place.
        BrowserGlyph dots = new BrowserGlyph("dots");
        menuAnchor = dots;
        dots.setContentDescription("更多：VPN、变更模式线路、收藏");
        dots.setOnClickListener(v -> showControlsMenu(dots));
        toolbar.addView(dots, new LinearLayout.LayoutParams(dp(48),
            ViewGroup.LayoutParams.MATCH_PARENT));
        // dpf rounds fractional dp values to whole pixels. At density 3, 47.667 dp becomes
        // round(143.001) = 143 px.
        shell.addView(toolbar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dpf(47.667f)));

        View divider = new View(this);
        divider.setBackgroundColor(Color.rgb(177, 177, 177));
        shell.addView(divider, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1));

        frame = new FrameLayout(this);
        // Clickable white overlay that failure() shows. Because it is clickable, it takes the
        // touches meant for the failed page beneath it.
        errorLayer = new FrameLayout(this);
        errorLayer.setBackgroundColor(Color.WHITE);
        errorLayer.setClickable(true);
        errorLayer.setVisibility(View.GONE);
        LinearLayout error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView errorTitle = new TextView(this);
        errorTitle.setText("网络连接错误");
        errorTitle.setTextColor(Color.rgb(117, 117, 117));
        errorTitle.setTextSize(15);
        errorTitle.setIncludeFontPadding(false);
        LinearLayout.LayoutParams errorTitleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        errorTitleParams.topMargin = dpf(21.333f);
        error.addView(errorTitle, errorTitleParams);
        TextView retry = new TextView(this);
        retry.setText("刷新试试");
        retry.setTextColor(Color.rgb(139, 181, 65));
        retry.setTextSize(15);
        retry.setGravity(Gravity.CENTER);
        retry.setBackground(rounded(Color.WHITE, 19,
            Color.rgb(139, 181, 65), 1));
        retry.setContentDescription("刷新网页，重新发送正常网络请求");
        // Retry reloads the current accepted URL, or loads the launch URL when the WebView has
        // none.
        retry.setOnClickListener(v -> reloadPage());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
            dp(173), dp(37));
        retryParams.topMargin = dpf(22.333f);
        error.addView(retry, retryParams);
        FrameLayout.LayoutParams errorContent = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        errorContent.topMargin = dp(171);
        errorLayer.addView(error, errorContent);
        frame.addView(errorLayer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Floating 40 dp loading chip with a 20 dp indeterminate spinner. failure() hides it.
        FrameLayout loading = new FrameLayout(this);
        GradientDrawable loadingBackground = new GradientDrawable();
        loadingBackground.setColor(Color.rgb(250, 250, 250));
        loadingBackground.setCornerRadius(dp(20));
        loading.setBackground(loadingBackground);
        loading.setElevation(dp(3));
        loading.setContentDescription("网页正在加载");
        progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(
            Color.rgb(139, 181, 65)));
        loading.addView(progress, new FrameLayout.LayoutParams(dp(20), dp(20),
            Gravity.CENTER));
        loadingShell = loading;
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
            dp(40), dp(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        loadingParams.topMargin = dpf(20.333f);
        frame.addView(loading, loadingParams);
        // Height 0 with weight 1 makes the frame take all the space below the toolbar and divider.
        shell.addView(frame, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(shell);
        // On API 30 and later a listener applies the system-bar and cutout insets to the shell.
        if (Build.VERSION.SDK_INT >= 30) {
            shell.setOnApplyWindowInsetsListener(new BrowserActivity$SystemBarInsetsListener());
        }
        // The WebView is created after the error layer and loading chip are in the frame. It is
        // inserted at index 0, so both are drawn above it.
        createBrowser();
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later back gestures reach handleBack through the dispatcher.
            // onBackPressed forwards there as well.
            backCallback = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        // History is restored only when a saved Bundle exists. restoreState may return null, which
        // the check below treats as nothing restored.
        WebBackForwardList restored = state == null ? null
            : state.getBundle(HISTORY_KEY) == null
                ? null : browser.restoreState(state.getBundle(HISTORY_KEY));
        // Restored history is kept only when its current entry still parses as accepted. The
        // address bar and the main-document URL then follow that entry. In every other case the
        // launch URL loads fresh.
        boolean restoredSafely = restored != null
            && restored.getCurrentItem() != null
            && NavigationRequest.parse(
                restored.getCurrentItem().getUrl()).accepted;
        if (restoredSafely) {
            address.setText(restored.getCurrentItem().getUrl());
            currentMainDocumentUrl = restored.getCurrentItem().getUrl();
        }
        if (!restoredSafely) browser.loadUrl(request.url);
    }

    /**
     * Builds the page's WebView under the error layer and the loading chip, with its settings,
     * download listener and the two clients. onCreate and resumeMediaPage both use it.
     */
    private void createBrowser() {
        browser = new WebView(this);
        browser.setBackgroundColor(Color.WHITE);
        // Index 0 puts the WebView under the error layer and loading chip that are already in the
        // frame.
        frame.addView(browser, 0, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = browser.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // JavaScript and DOM storage are turned on. File and content URL access, mixed content,
        // script-opened windows, multiple windows and geolocation are off, and media waits for a
        // user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // These named JavaScript interfaces are removed in case any of them is registered on the
        // view.
        browser.removeJavascriptInterface("searchBoxJavaBridge_");
        browser.removeJavascriptInterface("accessibility");
        browser.removeJavascriptInterface("accessibilityTraversal");
        // Each page download goes to offerDownload with only its URL and MIME type. The user
        // agent, content disposition and length are ignored.
        browser.setDownloadListener((url, userAgent, disposition, mime, length) ->
            offerDownload(url, mime));
        browser.setWebChromeClient(new BrowserChromeClient(this, browser));
        browser.setWebViewClient(new BrowserWebViewClient(this));
    }

    /** Pads the shell by the system-bar and cutout insets (API 30+). */
    static WindowInsets padToSystemBars(View view, WindowInsets insets) {
        // System bars and the display cutout are combined so the content avoids both. The insets
        // are returned as they came, not consumed.
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    private void openInBrowser() {
        // The WebView's live URL is used, not the address text. A missing WebView or a URL that is
        // not accepted only shows a toast.
        String current = browser == null ? null : browser.getUrl();
        NavigationRequest request = NavigationRequest.parse(current);
        if (!request.accepted) {
            feedback("当前网页地址不受支持，仅可用浏览器打开 HTTP/HTTPS 网页");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.url));
        // CATEGORY_BROWSABLE limits the target to activities that accept browsable links. A
        // missing handler or a refused launch becomes a toast.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            feedback("未找到可打开网页的浏览器");
        } catch (SecurityException denied) {
            feedback("系统未允许打开浏览器");
        }
    }

    BrowserControlSession.VpnState vpnMenuState() {
        // Without a session the menu shows an unavailable state instead of failing.
        return controls == null ? BrowserControlSession.VpnState.unavailable()
            : controls.snapshot(this);
    }

    void showControlsMenu(View anchor) {
        // Only one popup is shown at a time. Any old menu and address dialog are closed before the
        // new panel is built.
        dismissControlsMenu();
        dismissAddressActions();
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(rounded(Color.WHITE, 10, 0, 0));
        panel.setClipToOutline(true);

        LinearLayout vpnRow = new LinearLayout(this);
        vpnRow.setGravity(Gravity.CENTER_VERTICAL);
        vpnRow.setPadding(dp(16), 0, dp(15), 0);
        TextView vpnLabel = new TextView(this);
        vpnLabel.setTextColor(Color.rgb(49, 49, 49));
        vpnLabel.setTextSize(14);
        vpnRow.addView(vpnLabel, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Custom-drawn switch, described at BrowserToggle. menuRefresh fills in its checked state,
        // enabled state and label.
        BrowserToggle toggle = new BrowserToggle();
        toggle.setTranslationY(dpf(2.333f));
        toggle.setContentDescription("切换VPN连接");
        vpnRow.addView(toggle, new LinearLayout.LayoutParams(dp(45), dp(27)));
        panel.addView(vpnRow, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(45)));

        addMenuDivider(panel);
        LinearLayout change = new LinearLayout(this);
        change.setOrientation(LinearLayout.HORIZONTAL);
        change.setGravity(Gravity.CENTER_VERTICAL);
        change.setPadding(dp(16), 0, dp(16), 0);
        TextView changeTitle = new TextView(this);
        changeTitle.setText("变更模式/线路");
        changeTitle.setTextSize(14);
        changeTitle.setTextColor(Color.rgb(49, 49, 49));
        TextView changeDetail = new TextView(this);
        changeDetail.setTextColor(Color.rgb(124, 124, 124));
        changeDetail.setTextSize(10);
        changeDetail.setSingleLine(true);
        changeDetail.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout changeText = new LinearLayout(this);
        changeText.setOrientation(LinearLayout.VERTICAL);
        changeText.addView(changeTitle);
        changeText.addView(changeDetail);
        change.addView(changeText, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        BrowserGlyph chevron = new BrowserGlyph("chevron");
        chevron.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        change.addView(chevron, new LinearLayout.LayoutParams(dp(16), dp(26)));
        change.setContentDescription("变更模式和线路，完成后返回原网页");
        panel.addView(change, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dpf(45.667f)));

        addMenuDivider(panel);
        LinearLayout bookmark = new LinearLayout(this);
        bookmark.setOrientation(LinearLayout.HORIZONTAL);
        bookmark.setGravity(Gravity.CENTER_VERTICAL);
        bookmark.setPadding(dp(16), 0, dp(16), 0);
        TextView title = new TextView(this);
        title.setText("收藏当前标签页");
        title.setTextSize(14);
        title.setTextColor(Color.rgb(49, 49, 49));
        bookmark.addView(title, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        BrowserGlyph star = new BrowserGlyph("star");
        star.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bookmark.addView(star, new LinearLayout.LayoutParams(dp(16), dp(26)));
        bookmark.setOnClickListener(v -> {
            dismissControlsMenu();
            showBookmarkDialog();
        });
        panel.addView(bookmark, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dpf(39.667f)));

        // The width is 224 dp, capped at the screen width. The last argument makes the popup
        // focusable, so back and outside taps dismiss it.
        menu = new PopupWindow(panel, Math.min(
            getResources().getDisplayMetrics().widthPixels, dp(224)),
            ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menu.setBackgroundDrawable(rounded(Color.WHITE, 10, 0, 0));
        menu.setOutsideTouchable(true);
        menu.setElevation(dp(8));
        // The listener captures this particular popup. A late dismissal of an old popup then finds
        // a different menu and does not clear the newer menu's fields or end its session
        // presentation.
        PopupWindow activeMenu = menu;
        menu.setOnDismissListener(() -> {
            if (menu != activeMenu) {
                return;
            }
            if (controls != null) {
                controls.endMenuPresentation(this);
            }
            if (menuRefresh != null) {
                menuHandler.removeCallbacks(menuRefresh);
            }
            menuRefresh = null;
            menu = null;
        });
        // The two tap handlers and menuRefresh share this object. menuRefresh passes it every
        // state it displays. The handlers pass what fromSwitchChecked or fromRowClick returns on
        // to requestInlineControl.
        BrowserControlSession.DisplayedToggleIntent displayed =
            new BrowserControlSession.DisplayedToggleIntent();
        toggle.setOnClickListener(v -> requestInlineControl(
            displayed.fromSwitchChecked(toggle.isChecked())));
        vpnRow.setOnClickListener(v -> requestInlineControl(
            displayed.fromRowClick()));
        // Changing mode closes the menu first, then hands OPEN_MODE to requestNativeControl.
        change.setOnClickListener(v -> {
            dismissControlsMenu();
            requestNativeControl(BrowserControlSession.Action.OPEN_MODE);
        });
        // Redraws the menu from a fresh snapshot every 500 ms until the popup closes or the
        // activity ends. The toggle and VPN row are disabled while the session is stopping or an
        // inline request is busy, and the bookmark row while an inline request is busy.
        menuRefresh = new Runnable() {
            @Override
            public void run() {
                if (menu == null || !menu.isShowing()
                        || isFinishing() || isDestroyed()) return;
                BrowserControlSession.VpnState state = vpnMenuState();
                vpnLabel.setText(state.connectionLabel());
                toggle.setChecked(state.active);
                toggle.setEnabled(state.available && !state.stopping
                    && !inlineBusy());
                vpnRow.setEnabled(state.available && !state.stopping
                    && !inlineBusy());
                bookmark.setEnabled(state.available && !inlineBusy());
                // menuDetail is called only for an available state. An unavailable state shows
                // fixed fallback text instead.
                changeDetail.setText(state.available
                    ? controls.menuDetail(BrowserActivity.this, state,
                        SystemClock.elapsedRealtime())
                    : "浏览控制已失效，点此安全返回主页");
                displayed.displayed(state);
                menuHandler.postDelayed(this, 500L);
            }
        };
        // The popup is shown before beginMenuPresentation and the first run of the refresher.
        // menuRefresh returns at once unless the popup is already showing.
        menu.showAsDropDown(anchor, 0, -dp(5), Gravity.END);
        if (controls != null) {
            controls.beginMenuPresentation(this,
                SystemClock.elapsedRealtime());
        }
        menuRefresh.run();
    }

    private void addMenuDivider(LinearLayout panel) {
        View divider = new View(this);
        divider.setBackgroundColor(Color.rgb(229, 229, 229));
        panel.addView(divider, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private void showBookmarkDialog() {
        // A bookmark needs a resumed page, a session and no inline request in progress. The
        // session must also report itself available.
        if (!browserPageResumed() || controls == null || inlineBusy()) {
            feedback("浏览控制暂不可用，请稍后重试。");
            return;
        }
        if (!vpnMenuState().available) {
            feedback("浏览控制已失效，请返回主页重新打开网页。");
            return;
        }
        // An older bookmark dialog is closed first, which also cancels any request it still had in
        // flight.
        dismissBookmarkDialog();
        // The bookmark starts from the WebView's live URL, and that URL must parse as accepted.
        NavigationRequest request = NavigationRequest.parse(
            browser == null ? null : browser.getUrl());
        if (!request.accepted) {
            feedback("当前网页地址无效，未保存收藏。");
            return;
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(this);
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {Color.rgb(255, 242, 245), Color.WHITE, Color.WHITE});
        background.setCornerRadius(dp(20));
        root.setBackground(background);
        root.setFocusableInTouchMode(true);
        TextView title = new TextView(this);
        title.setText("添加到收藏夹");
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.rgb(49, 49, 49));
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(32));
        titleParams.topMargin = dpf(30.666668f);
        root.addView(title, titleParams);
        bookmarkName = bookmarkField("收藏名称");
        bookmarkUrl = bookmarkField("网页地址");
        String pageTitle = browser.getTitle();
        // A missing or blank page title falls back to the accepted URL as the bookmark name.
        bookmarkName.setText(pageTitle == null || pageTitle.trim().isEmpty()
            ? request.url : pageTitle);
        bookmarkUrl.setText(request.url);
        bookmarkUrl.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_URI);
        bookmarkUrl.setSingleLine(true);
        // Typed input is capped at 200 characters for the name and 8192 for the URL.
        bookmarkName.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(200)});
        bookmarkUrl.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(8192)});
        // The fields sit at fixed offsets in the 280 x 272 dp dialog. Both are 234 dp wide and 23
        // dp from the left, with the name 76 dp and the URL 134 dp from the top.
        for (int index = 0; index < 2; index++) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(234), dp(48));
            params.leftMargin = dp(23);
            params.topMargin = dp(index == 0 ? 76 : 134);
            root.addView(index == 0 ? bookmarkName : bookmarkUrl, params);
        }
        TextView cancel = bookmarkButton("取消", Color.rgb(245, 245, 245),
            Color.rgb(49, 49, 49));
        bookmarkAdd = bookmarkButton("添加", Color.rgb(255, 84, 106),
            Color.WHITE);
        // Cancel sits 23 dp and Add 146 dp from the left. Both are 111 dp wide and 204 dp down.
        for (int index = 0; index < 2; index++) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(111), dp(48));
            params.leftMargin = dp(index == 0 ? 23 : 146);
            params.topMargin = dp(204);
            root.addView(index == 0 ? cancel : bookmarkAdd, params);
        }
        cancel.setOnClickListener(v -> dismissBookmarkDialog());
        bookmarkAdd.setOnClickListener(v -> submitBookmark());
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        bookmarkDialog = dialog;
        // The listener clears state only if this dialog is still the current one.
        // dismissBookmarkDialog clears first, so this listener then skips a second cancel.
        dialog.setOnDismissListener(value -> {
            if (bookmarkDialog == dialog) clearBookmarkDialog();
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.40f;
            window.setAttributes(params);
            // The keyboard starts hidden, and the dialog window resizes when a field brings the
            // keyboard up.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.getDecorView().setSystemUiVisibility(0);
        }
        // The dialog's size and position are applied after show().
        dialog.show();
        if (window != null) {
            window.setLayout(dp(280), dp(272));
            int[] location = new int[2];
            browser.getLocationOnScreen(location);
            Rect visibleFrame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            WindowManager.LayoutParams position = window.getAttributes();
            position.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Places the 272 dp dialog centred on the WebView, in window coordinates. At density
            // 2, with the WebView at y 300, height 1800 and a visible top of 60, y is 300 + 900 −
            // 272 + 5 − 60 = 873 px. Negative results clamp to 0.
            position.y = Math.max(0,
                location[1] + browser.getHeight() / 2 - dp(136)
                    + dpf(2.333f) - visibleFrame.top);
            window.setAttributes(position);
        }
        // Focus goes to the root, not to a field, so no cursor or keyboard appears at first.
        root.requestFocus();
    }

    /**
     * Single-line field with a rounded white background and a 0.667 dp grey stroke. The
     * description also serves as its accessibility label.
     */
    EditText bookmarkField(String description) {
        EditText field = new EditText(this);
        field.setContentDescription(description);
        field.setTextSize(13.125f);
        field.setTextColor(Color.BLACK);
        field.setSingleLine(true);
        field.setPadding(dp(20), 0, dp(20), 0);
        GradientDrawable background = rounded(Color.WHITE, 24, 0, 0);
        background.setStroke(dpf(0.667f), Color.rgb(142, 142, 142));
        field.setBackground(background);
        return field;
    }

    TextView bookmarkButton(String label, int background, int color) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        button.setBackground(rounded(background, 24, 0, 0));
        return button;
    }

    private void submitBookmark() {
        // Ignored while a request is in flight (bookmarkEpoch is not -1), after the dialog is
        // gone, or while the page is not resumed.
        if (bookmarkDialog == null || bookmarkEpoch != -1L || !browserPageResumed()
                || controls == null) return;
        // The session receives the raw name and URL text. It returns a request id, or a negative
        // value when it refuses them.
        long next = controls.requestBookmark(this,
            bookmarkName.getText().toString(), bookmarkUrl.getText().toString(),
            SystemClock.elapsedRealtime());
        if (next < 0L) {
            feedback("收藏名称或HTTP/HTTPS地址无效，或操作已失效；未保存。");
            return;
        }
        // While the page waits, the id is stored and the inputs and Add button are disabled, so
        // the same bookmark cannot be sent twice.
        bookmarkEpoch = next;
        bookmarkAdd.setEnabled(false);
        bookmarkName.setEnabled(false);
        bookmarkUrl.setEnabled(false);
        // If no bookmarkResult for this id arrives within 15 seconds, the request is cancelled
        // with the session and the form is unlocked for a retry. A newer id or a closed dialog
        // turns this into a no-op.
        bookmarkTimeout = () -> {
            if (bookmarkEpoch == next && bookmarkDialog != null) {
                controls.cancelBookmark(this, next);
                bookmarkEpoch = -1L;
                bookmarkAdd.setEnabled(true);
                bookmarkName.setEnabled(true);
                bookmarkUrl.setEnabled(true);
                feedback("未能确认保存，请重试或取消。");
            }
        };
        menuHandler.postDelayed(bookmarkTimeout, 15000L);
    }

    @Override
    public void bookmarkResult(long id, boolean saved, String reason) {
        // Results for another id, for a closed dialog or for a paused page are dropped. A matching
        // result stops the timeout before it acts.
        if (!browserPageResumed() || bookmarkDialog == null || bookmarkEpoch != id) return;
        if (bookmarkTimeout != null) menuHandler.removeCallbacks(bookmarkTimeout);
        bookmarkTimeout = null;
        bookmarkEpoch = -1L;
        // Success closes the dialog. Failure re-enables the form, with a separate message when the
        // reason is save_unconfirmed.
        if (saved) {
            dismissBookmarkDialog();
            feedback("收藏已保存到这台设备");
            return;
        }
        bookmarkAdd.setEnabled(true);
        bookmarkName.setEnabled(true);
        bookmarkUrl.setEnabled(true);
        feedback("save_unconfirmed".equals(reason)
            ? "未能确认保存，原记录恢复也未确认。请保留输入并重试。"
            : "未能确认保存，请检查名称、地址或本机存储后重试。");
    }

    void clearBookmarkDialog() {
        if (bookmarkTimeout != null) menuHandler.removeCallbacks(bookmarkTimeout);
        bookmarkTimeout = null;
        // An id still in flight goes to cancelBookmark before the form fields are dropped.
        if (controls != null && bookmarkEpoch != -1L) {
            controls.cancelBookmark(this, bookmarkEpoch);
        }
        bookmarkEpoch = -1L;
        bookmarkDialog = null;
        bookmarkName = null;
        bookmarkUrl = null;
        bookmarkAdd = null;
    }

    void dismissBookmarkDialog() {
        Dialog current = bookmarkDialog;
        if (current != null) {
            // State is cleared before dismiss(), so the dismiss listener sees a changed field and
            // does nothing.
            clearBookmarkDialog();
            current.dismiss();
        }
    }

    boolean inlineBusy() {
        return controls != null && controls.inlineBusy(this);
    }

    void requestInlineControl(BrowserControlSession.Action action) {
        // A refused request, or one with no session, only shows a toast. In both cases the menu is
        // redrawn at once and its 500 ms cycle restarts from now.
        if (controls == null || !controls.requestInline(this, action,
                SystemClock.elapsedRealtime())) {
            feedback("VPN状态已变化或操作未就绪；未重复执行。");
        }
        if (menuRefresh != null) {
            menuHandler.removeCallbacks(menuRefresh);
            menuRefresh.run();
        }
    }

    @Override
    public boolean browserPageAlive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public boolean browserPageResumed() {
        return pageResumed && browserPageAlive();
    }

    @Override
    public void cancelPermissionReturn() {
        restorePermissionMenu = false;
    }

    @Override
    public void preparePermissionReturn() {
        // Records whether the controls menu is open at this moment, so that onResume can reopen it
        // when the page comes back.
        restorePermissionMenu = menu != null && menu.isShowing();
    }

    private void requestNativeControl(BrowserControlSession.Action action) {
        // Without a live session nothing is requested. The user is sent back to the shell and this
        // page finishes.
        if (controls == null || !vpnMenuState().available) {
            feedback("浏览控制已失效，已安全返回主页；未开启或更改VPN。");
            // REORDER_TO_FRONT with SINGLE_TOP brings an existing ShellActivity forward instead of
            // stacking a new one.
            startActivity(new Intent(this, ShellActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        // A null action, or a request the session refuses, leaves the page's permissions in place.
        if (action == null || !controls.request(this, action,
                SystemClock.elapsedRealtime())) {
            feedback("VPN状态已变化或操作未就绪，请重新打开菜单；未重复执行。");
            return;
        }
        // Only a hand-off that was actually queued revokes the page's permissions.
        webPermissions.clear();
    }

    @Override
    public void returnToExistingPage() {
        if (!isFinishing() && !isDestroyed()) {
            // These flags bring this page's existing activity forward instead of starting a second
            // page.
            startActivity(new Intent(this, BrowserActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    void dismissControlsMenu() {
        // The session's menu presentation is ended and the refresher stopped first. menu is then
        // nulled before dismiss(), so that popup's own listener returns early.
        if (controls != null) controls.endMenuPresentation(this);
        if (menuRefresh != null) {
            menuHandler.removeCallbacks(menuRefresh);
        }
        menuRefresh = null;
        PopupWindow current = menu;
        if (current != null) {
            menu = null;
            current.dismiss();
        }
    }

    boolean isCurrentDocument(String candidate) {
        NavigationRequest request = NavigationRequest.parse(candidate);
        // Only the parsed form is compared. A candidate that is not accepted never matches, even
        // when the stored URL is null.
        return request.accepted && request.url.equals(currentMainDocumentUrl);
    }

    /**
     * If the current URL is not accepted, or there is none yet, the launch URL loads instead.
     * Nothing happens while the WebView is torn down for a rebuild.
     */
    private void reloadPage() {
        if (browser == null) return;
        if (NavigationRequest.parse(browser.getUrl()).accepted) browser.reload();
        else browser.loadUrl(initialUrl);
    }

    private boolean downloadUiCurrent(long epoch, String sourceUrl) {
        // A download confirmation still applies only when four things hold: the page is resumed
        // and alive, the WebView exists, the epoch has not moved since the dialog opened, and the
        // main document is still the one the offer came from.
        return pageResumed && !isFinishing() && !isDestroyed()
            && browser != null && downloadEpoch == epoch
            && sourceUrl != null && isCurrentDocument(sourceUrl);
    }

    private SharedPreferences downloadPrefs() {
        // Application-context preferences, so the stored id outlives this activity instance.
        return getApplicationContext().getSharedPreferences(
            "public_browser_download160", MODE_PRIVATE);
    }

    static boolean writeOwnedDownloadId(SharedPreferences preferences,
            long downloadId) {
        // commit() writes synchronously and reports success or failure, which the caller turns
        // into downloadRecordUnknown.
        return preferences.edit().putLong("last_download_id", downloadId)
            .commit();
    }

    boolean persistOwnedDownloadId(long downloadId) {
        try {
            // A false commit or a thrown error marks the record unknown. Success clears that mark.
            boolean stored = writeOwnedDownloadId(downloadPrefs(), downloadId);
            downloadRecordUnknown = !stored;
            return stored;
        } catch (RuntimeException persistenceFailure) {
            downloadRecordUnknown = true;
            return false;
        }
    }

    DownloadManager downloads() {
        return (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
    }

    private void offerDownload(String sourceUrl, String contentType) {
        // Only HTTPS URLs that NavigationRequest accepts get a spec. Anything else shows a toast,
        // even on a paused page.
        PublicDownloadSpec spec = PublicDownloadSpec.parse(sourceUrl, contentType);
        if (spec == null) {
            feedback("仅支持有效 HTTPS 公共文件下载");
            return;
        }
        // A paused or ending page drops the offer without a message.
        if (!pageResumed || isFinishing() || isDestroyed() || browser == null) return;
        // Only one confirmation is open at a time. A second offer is refused, not queued.
        if (downloadDialog != null) {
            feedback("请先处理当前下载确认");
            return;
        }
        // The epoch and the main document at offer time are captured, so the button can later tell
        // whether the page has moved on.
        long epoch = ++downloadEpoch;
        String sourceDocument = currentMainDocumentUrl;
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("下载公开文件")
            .setMessage("来源：" + spec.host + "\n文件：" + spec.fileName
                + "\n不携带登录 Cookie，不自动打开或安装。"
                + "需登录的文件可能失败。"
                + "下载由系统管理，可在下载管理查看或取消。")
            .setNegativeButton("取消", null)
            .setPositiveButton("下载", (buttonDialog, which) -> {
                // The epoch is bumped on the first accepted press. Any later press from this
                // dialog then fails downloadUiCurrent.
                if (!downloadUiCurrent(epoch, sourceDocument)) return;
                downloadEpoch++;
                try {
                    DownloadManager manager = downloads();
                    if (manager == null) {
                        feedback("系统下载服务不可用");
                        return;
                    }
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(spec.url));
                    // spec.mime is non-empty only for PDF and APK. Other files leave the MIME type
                    // to the download manager.
                    if (!spec.mime.isEmpty()) request.setMimeType(spec.mime);
                    request.setTitle(spec.fileName);
                    request.setDescription("用户确认的公共 HTTPS 文件；未验证文件内容");
                    request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // API 29 and later save into the shared Downloads folder. Older releases save
                    // into this app's external files directory.
                    if (Build.VERSION.SDK_INT >= 29) {
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            spec.fileName);
                    } else {
                        request.setDestinationInExternalFilesDir(getApplicationContext(),
                            Environment.DIRECTORY_DOWNLOADS, spec.fileName);
                    }
                    long enqueuedId = manager.enqueue(request);
                    // A non-positive id is treated as a download the system did not accept.
                    if (enqueuedId <= 0L) {
                        feedback("系统未接受下载任务");
                        return;
                    }
                    // The id is kept in memory even if persisting it fails. In that case the toast
                    // says the record is unconfirmed.
                    lastDownloadId = enqueuedId;
                    if (persistOwnedDownloadId(enqueuedId)) {
                        feedback("已提交系统下载；完成情况请长按地址查看下载管理");
                    } else {
                        feedback("下载已提交，但任务记录未确认；请在系统下载列表管理");
                    }
                } catch (RuntimeException error) {
                    feedback("无法提交系统下载，请检查存储或系统设置");
                }
            }).create();
        downloadDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (downloadDialog == dialog) downloadDialog = null;
        });
        dialog.show();
    }

    void dismissDownloadDialog() {
        // The epoch bump alone voids any confirmation, even when no dialog is tracked.
        downloadEpoch++;
        AlertDialog current = downloadDialog;
        if (current != null) {
            downloadDialog = null;
            current.dismiss();
        }
    }

    private String downloadStatus() {
        // With no positive id, the text depends on whether the stored record is known to be empty
        // or could not be read.
        if (lastDownloadId <= 0L) {
            if (downloadRecordUnknown) {
                return "本机下载记录读取未确认；请查看系统下载列表。";
            }
            return "尚无已记录下载任务。可查看系统下载列表。";
        }
        Cursor cursor = null;
        try {
            DownloadManager manager = downloads();
            if (manager == null) return "系统下载服务不可用；状态未知。";
            // The query filters on this one id. No row means the system no longer has the task.
            cursor = manager.query(
                new DownloadManager.Query().setFilterById(lastDownloadId));
            if (cursor == null || !cursor.moveToFirst()) {
                return "任务不存在或已移除；状态未知。";
            }
            // Each status maps to a fixed message. The reason code is shown only for failed and
            // paused tasks.
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(
                DownloadManager.COLUMN_REASON));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                return "系统标记下载完成；未验证文件内容，不会自动打开或安装。";
            }
            if (status == DownloadManager.STATUS_FAILED) {
                return "系统报告下载失败（原因代码 " + reason + "）。";
            }
            if (status == DownloadManager.STATUS_PAUSED) {
                return "系统下载已暂停（原因代码 " + reason + "）。";
            }
            if (status == DownloadManager.STATUS_RUNNING) {
                return "系统正在下载。";
            }
            if (status == DownloadManager.STATUS_PENDING) {
                return "系统下载正在等待处理。";
            }
            return "系统下载状态未知。";
        } catch (RuntimeException error) {
            return "无法读取系统下载状态；状态未知。";
        } finally {
            // The finally block closes the cursor on every path, including the early returns.
            if (cursor != null) cursor.close();
        }
    }

    boolean downloadComplete(long downloadId) {
        // A non-positive id, a missing service and any query failure all count as not complete.
        if (downloadId <= 0L) return false;
        Cursor cursor = null;
        try {
            DownloadManager manager = downloads();
            if (manager == null) return false;
            cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            return cursor != null && cursor.moveToFirst() && cursor.getInt(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                == DownloadManager.STATUS_SUCCESSFUL;
        } catch (RuntimeException error) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    static boolean isOwnedDownloadUri(Uri candidate) {
        // Accepts only content URIs whose authority is downloads. inspectOwnedDownload uses this
        // before it compares the URI's id.
        return candidate != null && "content".equals(candidate.getScheme())
            && "downloads".equals(candidate.getAuthority());
    }

    /**
     * Runs on fileOpenWorker. Checks that the download finished, that its URI carries the same id,
     * and that the file's bytes agree with the declared type. It then picks how the file opens:
     * the PDF viewer, the package installer, or a generic viewer with the declared MIME type.
     */
    DownloadOpenResult inspectOwnedDownload(long downloadId) {
        DownloadManager manager = downloads();
        if (manager == null || !downloadComplete(downloadId)) {
            return DownloadOpenResult.failed("文件尚未下载完成，或已经移除");
        }
        Uri uri = manager.getUriForDownloadedFile(downloadId);
        if (!isOwnedDownloadUri(uri)
                || ContentUris.parseId(uri) != downloadId) {
            return DownloadOpenResult.failed("无法核对本次下载文件");
        }
        String rawMime = manager.getMimeTypeForDownloadedFile(downloadId);
        // Parameters after ';' are dropped and the type is lowercased. For example,
        // "Application/PDF; x=1" becomes "application/pdf".
        String declaredMime = rawMime == null ? "" : rawMime.split(";", 2)[0]
            .trim().toLowerCase(Locale.ROOT);
        // try-with-resources closes the descriptor after the header read and the package parse.
        try (ParcelFileDescriptor file = manager.openDownloadedFile(downloadId)) {
            if (file == null) return DownloadOpenResult.failed("下载文件已无法读取");
            if (file.getStatSize() <= 0L) {
                return DownloadOpenResult.failed("下载文件为空或无法核对大小");
            }
            byte[] signature = new byte[8];
            // pread reads up to 8 bytes at offset 0 without moving the file position. A shorter
            // file returns a smaller length, and the checks below respect it.
            int length = Os.pread(file.getFileDescriptor(), signature, 0, signature.length, 0L);
            // The PDF test needs the "%PDF-" header. The ZIP test needs "PK" followed by bytes 03
            // 04, a ZIP local-file header, which APK archives also begin with.
            boolean pdf = length >= 5 && signature[0] == '%' && signature[1] == 'P'
                && signature[2] == 'D' && signature[3] == 'F' && signature[4] == '-';
            boolean zip = length >= 4 && signature[0] == 'P' && signature[1] == 'K'
                && signature[2] == 0x03 && signature[3] == 0x04;
            // A file declared as PDF or APK whose header disagrees is refused, instead of being
            // opened under the wrong type.
            if ("application/pdf".equals(declaredMime) && !pdf) {
                return DownloadOpenResult.failed("文件内容不是有效PDF，请核对下载来源");
            }
            if (APK_MIME.equals(declaredMime) && !zip) {
                return DownloadOpenResult.failed("文件内容不是有效APK，请核对下载来源");
            }
            // The header wins over the declared type. A file with a PDF header opens as PDF even
            // when the server declared something else.
            if (pdf) {
                return new DownloadOpenResult(uri, "application/pdf", true, false, "");
            }
            if (zip) {
                // The package parser reads the still-open descriptor through procfs.
                PackageInfo archive = getPackageManager().getPackageArchiveInfo(
                    "/proc/self/fd/" + file.getFd(), 0);
                // A ZIP counts as an APK only when the package manager parses a non-empty package
                // name. A plain ZIP falls through to the generic viewer unless APK was declared.
                if (archive != null && archive.packageName != null
                        && !archive.packageName.isEmpty()) {
                    return new DownloadOpenResult(uri, APK_MIME, false, true, "");
                }
                if (APK_MIME.equals(declaredMime)) {
                    return DownloadOpenResult.failed("无法识别此安装包，请重新下载完整APK");
                }
            }
            // With no declared type, the generic viewer gets application/octet-stream.
            return new DownloadOpenResult(uri, declaredMime.isEmpty()
                ? "application/octet-stream" : declaredMime, false, false, "");
        } catch (IOException | ErrnoException | RuntimeException error) {
            // Any I/O, errno or runtime failure becomes a failed result instead of escaping the
            // worker.
            return DownloadOpenResult.failed("文件已删除、损坏或暂时不可读，请重新下载");
        }
    }

    /**
     * Result of inspectOwnedDownload. A success carries a URI and MIME type, has at most one of
     * pdf or apk set, and has an empty error. A failure carries no URI and a non-empty error,
     * which callers detect with error.isEmpty().
     */
    static final class DownloadOpenResult {
        final Uri uri;
        final String mime;
        final boolean pdf;
        final boolean apk;
        final String error;

        DownloadOpenResult(Uri uri, String mime, boolean pdf, boolean apk, String error) {
            this.uri = uri;
            this.mime = mime;
            this.pdf = pdf;
            this.apk = apk;
            this.error = error;
        }

        static DownloadOpenResult failed(String error) {
            return new DownloadOpenResult(null, "", false, false, error);
        }
    }

    void openOwnedDownload(long downloadId) {
        // Works only on a resumed page, only for the last recorded download, and only once that
        // download is complete.
        if (!pageResumed || isFinishing() || isDestroyed()
                || downloadId != lastDownloadId || !downloadComplete(downloadId)) return;
        if (fileOpenBusy) {
            feedback("正在读取文件，请稍候");
            return;
        }
        // The busy flag and a new epoch are set before the task is submitted. onPause bumps the
        // epoch, so a result arriving after a pause is discarded.
        fileOpenBusy = true;
        long epoch = ++fileOpenEpoch;
        try {
            fileOpenWorker.execute(() -> {
                DownloadOpenResult prepared;
                try {
                    prepared = inspectOwnedDownload(downloadId);
                } catch (RuntimeException error) {
                    // Unexpected errors become a failed result, so the main-thread step still runs
                    // and clears fileOpenBusy.
                    prepared = DownloadOpenResult.failed("无法核对下载文件，请重试");
                }
                final DownloadOpenResult result = prepared;
                menuHandler.post(() -> {
                    // A stale epoch leaves fileOpenBusy alone, because a newer open or a pause now
                    // owns it.
                    if (epoch != fileOpenEpoch) return;
                    fileOpenBusy = false;
                    // Checked again on the main thread, because the page may have paused or the
                    // record may have changed while the file was read.
                    if (!pageResumed || isFinishing() || isDestroyed()
                            || downloadId != lastDownloadId) return;
                    if (!result.error.isEmpty()) {
                        feedback(result.error);
                        return;
                    }
                    try {
                        // PDFs open in DownloadedPdfActivity by download id, not by URI.
                        if (result.pdf) {
                            startActivity(new Intent(
                                this, DownloadedPdfActivity.class).putExtra(
                                "com.example.vpnpreview.extra.DOWNLOAD_ID",
                                downloadId));
                            return;
                        }
                        // An APK without install permission parks its id and sends the user to
                        // this app's unknown-sources settings. onPause then marks it paused, and
                        // onResume tries again.
                        if (result.apk
                                && !getPackageManager().canRequestPackageInstalls()) {
                            pendingInstallId = downloadId;
                            installSettingsPaused = false;
                            startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                            return;
                        }
                        // Other files, and APKs that may be installed, go to ACTION_VIEW with read
                        // permission granted on the downloads URI.
                        startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(result.uri, result.mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (ActivityNotFoundException missing) {
                        // A failed launch clears any parked install, so onResume does not retry
                        // it.
                        pendingInstallId = -1L;
                        feedback(result.apk ? "系统安装器不可用，请查看系统下载列表"
                            : "没有可打开此文件的应用");
                    } catch (RuntimeException error) {
                        pendingInstallId = -1L;
                        feedback("无法打开此文件，请查看系统下载列表");
                    }
                });
            });
        } catch (RejectedExecutionException unavailable) {
            // A worker that was shut down refuses the task. The busy flag is released so a later
            // open is not blocked.
            fileOpenBusy = false;
        }
    }

    private void showSystemDownloads() {
        if (!pageResumed || isFinishing() || isDestroyed()) return;
        try {
            // Opens the system download list. A missing handler or a refused launch only shows a
            // toast.
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        } catch (ActivityNotFoundException | SecurityException error) {
            feedback("系统下载列表不可用");
        }
    }

    private void showDownloadManagement() {
        if (!pageResumed || isFinishing() || isDestroyed()) return;
        // Any pending download confirmation is voided. This dialog then takes the downloadDialog
        // slot, so back and onPause dismiss it the same way.
        dismissDownloadDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("下载管理")
            .setMessage(downloadStatus()
                + "\n取消/删除会移除本次任务及其已保存文件。")
            .setNegativeButton("关闭", null);
        // The id is captured when the dialog is built. Both buttons act only if lastDownloadId
        // still equals it when pressed.
        long downloadId = lastDownloadId;
        // The open button is offered only for a finished download.
        if (downloadComplete(downloadId)) {
            builder.setPositiveButton("打开文件", (dialog, which) ->
                openOwnedDownload(downloadId));
        }
        if (downloadId > 0L) {
            builder.setNeutralButton("取消/删除本次下载", (dialog, which) -> {
                if (!pageResumed || isFinishing() || isDestroyed()
                        || lastDownloadId != downloadId) return;
                try {
                    DownloadManager manager = downloads();
                    // remove returns how many tasks it removed. Only a positive count clears the
                    // stored id, both in memory and in the preferences.
                    int removed = manager == null ? 0 : manager.remove(downloadId);
                    String message;
                    if (removed > 0) {
                        lastDownloadId = -1L;
                        message = persistOwnedDownloadId(-1L)
                            ? "本次下载任务及其已保存文件已移除"
                            : "系统任务已移除，但本机记录清理未确认；请查看系统下载列表";
                    } else {
                        message = "任务未移除，请在系统下载列表确认";
                    }
                    feedback(message);
                } catch (RuntimeException error) {
                    feedback("无法取消本次下载，请在系统下载列表确认");
                }
            });
        }
        AlertDialog dialog = builder.create();
        downloadDialog = dialog;
        dialog.setOnDismissListener(value -> {
            if (downloadDialog == dialog) downloadDialog = null;
        });
        dialog.show();
    }

    private void showAddressActions() {
        if (isFinishing() || isDestroyed()) return;
        dismissControlsMenu();
        dismissAddressActions();
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("网页操作")
            .setItems(new String[] {
                "刷新网页", "用系统浏览器打开", "下载管理",
                "系统下载列表", "关闭网页"
            }, (dialogInterface, which) -> {
                // The indexes follow the item array: refresh, open in the system browser, download
                // management, system download list, close the page.
                if (which == 0) reloadPage();
                else if (which == 1) openInBrowser();
                else if (which == 2) showDownloadManagement();
                else if (which == 3) showSystemDownloads();
                else if (which == 4) finish();
            }).create();
        addressMenu = dialog;
        dialog.setOnDismissListener(value -> {
            if (addressMenu == dialog) addressMenu = null;
        });
        dialog.show();
    }

    void dismissAddressActions() {
        AlertDialog current = addressMenu;
        if (current != null) {
            addressMenu = null;
            current.dismiss();
        }
    }

    /**
     * Switch drawn on a 45 x 27 unit grid and scaled to the view's width. The class name reported
     * to accessibility is Switch.
     */
    final class BrowserToggle extends CompoundButton {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF track = new RectF();

        BrowserToggle() {
            super(BrowserActivity.this);
            setButtonDrawable(null);
            setBackground(null);
            setPadding(0, 0, 0, 0);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            // Redraws when the drawable state changes, for example pressed, enabled or checked.
            invalidate();
        }

        // Announced to accessibility services as a switch.
        @Override
        public CharSequence getAccessibilityClassName() {
            return Switch.class.getName();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The size is always 45 x 27 dp, whatever the parent's measure specs.
            setMeasuredDimension(dp(45), dp(27));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // scale maps the 45-unit grid to pixels. At 90 px wide, scale is 2 and the 27-unit
            // track is 54 px tall, and y centres the track vertically.
            float scale = getWidth() / 45f;
            float y = (getHeight() - 27f * scale) / 2f;
            track.set(0, y, 45f * scale, y + 27f * scale);
            // The track is green when checked and grey when not.
            paint.setColor(isChecked() ? Color.rgb(0, 190, 118)
                : Color.rgb(150, 149, 154));
            canvas.drawRoundRect(track, 13.5f * scale, 13.5f * scale, paint);
            paint.setColor(Color.WHITE);
            // Checked draws a short bar on the left. Unchecked draws a ring on the right, then
            // restores FILL so the knob is solid.
            if (isChecked()) {
                canvas.drawRect(8.5f * scale, y + 9.5f * scale,
                    9.5f * scale, y + 17.5f * scale, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(scale);
                canvas.drawCircle(36.5f * scale, y + 13.5f * scale, 4f * scale, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // The knob's centre is at 31.5 units when checked and 13.5 when not. At scale 2 that
            // is 63 px or 27 px, with a radius of 23 px.
            float knobX = (isChecked() ? 31.5f : 13.5f) * scale;
            canvas.drawCircle(knobX, y + 13.5f * scale, 11.5f * scale, paint);
        }
    }

    /**
     * Checked description of a page download: the accepted HTTPS URL, its host for the prompt, a
     * generated file name, and a MIME type that is set only for PDF and APK.
     */
    static final class PublicDownloadSpec {
        final String url;
        final String host;
        final String fileName;
        final String mime;

        PublicDownloadSpec(String url, String host, String fileName,
                String mime) {
            this.url = url;
            this.host = host;
            this.fileName = fileName;
            this.mime = mime;
        }

        static PublicDownloadSpec parse(String value) {
            // With no declared type, the path extension alone decides the name and the MIME type.
            return parse(value, null);
        }

        static PublicDownloadSpec parse(String value, String declaredMime) {
            NavigationRequest request = NavigationRequest.parse(value);
            // Plain HTTP, and anything NavigationRequest rejects, yields null.
            if (!request.accepted || !request.url.startsWith("https://")) {
                return null;
            }
            try {
                URI uri = new URI(request.url);
                // The extension comes from the lowercased path, without the query. The first match
                // in the list wins, and no match gives .bin.
                String path = uri.getPath() == null
                    ? "" : uri.getPath().toLowerCase(Locale.ROOT);
                String extension = ".bin";
                for (String candidate : new String[] {
                        ".apk", ".pdf", ".zip", ".png",
                        ".jpg", ".jpeg", ".txt"}) {
                    if (path.endsWith(candidate)) {
                        extension = candidate;
                        break;
                    }
                }
                String normalizedMime = declaredMime == null ? ""
                    : declaredMime.split(";", 2)[0].trim()
                        .toLowerCase(Locale.ROOT);
                if ("application/pdf".equals(normalizedMime)) {
                    extension = ".pdf";
                } else if (APK_MIME.equals(normalizedMime)) {
                    extension = ".apk";
                }
                // All other extensions get an empty MIME type, so the download request leaves the
                // type unset.
                String safeMime = ".pdf".equals(extension) ? "application/pdf"
                    : (".apk".equals(extension) ? APK_MIME : "");
                // The server's file name is never used. The name is "web-", then a random UUID,
                // then the extension.
                return new PublicDownloadSpec(request.url, uri.getHost(),
                    "web-" + UUID.randomUUID().toString() + extension, safeMime);
            } catch (URISyntaxException error) {
                // A URL that java.net.URI cannot parse yields null.
                return null;
            }
        }
    }

    /**
     * Icon chosen by kind: back, chevron or star. Any other value draws three vertical dots.
     */
    final class BrowserGlyph extends View {
        private final String kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BrowserGlyph(String kind) {
            super(BrowserActivity.this);
            this.kind = kind;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            canvas.save();
            // The origin moves to the view's centre and units become dp, so the paths below are
            // centred and independent of density.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(density, density);
            paint.setColor(Color.rgb(49, 49, 49));
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            if ("back".equals(kind)) {
                path.moveTo(7.4f, -7.3f);
                path.lineTo(0.4f, 0f);
                path.lineTo(7.4f, 7.3f);
                canvas.drawPath(path, paint);
            } else if ("chevron".equals(kind)) {
                path.moveTo(-3f, -7f);
                path.lineTo(3f, 0f);
                path.lineTo(-3f, 7f);
                canvas.drawPath(path, paint);
            } else if ("star".equals(kind)) {
                // Ten vertices, 36 degrees apart and starting straight up, alternate between
                // radius 7.5 and 3.5 dp to outline a five-point star.
                for (int index = 0; index < 10; index++) {
                    double angle = -Math.PI / 2d + index * Math.PI / 5d;
                    float radius = index % 2 == 0 ? 7.5f : 3.5f;
                    float x = (float) Math.cos(angle) * radius;
                    float y = (float) Math.sin(angle) * radius;
                    if (index == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                path.close();
                canvas.drawPath(path, paint);
            } else {
                // Used for dots and for any unknown kind: three filled dots 6 dp apart.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(-1f, -6f, 2f, paint);
                canvas.drawCircle(-1f, 0f, 2f, paint);
                canvas.drawCircle(-1f, 6f, 2f, paint);
            }
            canvas.restore();
        }
    }

    void feedback(String message) {
        // Shows the toast only while the activity is neither finishing nor destroyed. Late
        // callbacks then show nothing.
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Radius and stroke width are in dp. A stroke width of 0 draws no border.
     */
    private GradientDrawable rounded(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (strokeWidth > 0) drawable.setStroke(dp(strokeWidth), strokeColor);
        return drawable;
    }

    private int dpf(float value) {
        // Same rounding as dp, but for fractional values. At density 2.75, dp(48) is 132 px and
        // dpf(20.333f) is round(55.92) = 56 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void failure(String message) {
        // Marks the main document as failed and shows the error overlay with the message in its
        // accessibility text. The loading chip is hidden.
        mainDocumentFailed = true;
        errorLayer.setContentDescription("网络连接错误："
            + message + "。可刷新重试或长按地址关闭网页。");
        errorLayer.setVisibility(View.VISIBLE);
        loadingShell.setVisibility(View.GONE);
    }

    /**
     * Empty-bodied 403 response in plain text, marked no-store for caches.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Back closes the topmost layer first. The order is fullscreen video, download dialog, bookmark
     * dialog, address actions, controls menu, then web history, and finally the activity.
     */
    void handleBack() {
        if (fullscreen != null) {
            exitFullscreen();
        } else if (downloadDialog != null) {
            dismissDownloadDialog();
        } else if (bookmarkDialog != null) {
            dismissBookmarkDialog();
        } else if (addressMenu != null) {
            dismissAddressActions();
        } else if (menu != null) {
            dismissControlsMenu();
        } else if (browser != null && browser.canGoBack()) {
            browser.goBack();
        } else {
            finish();
        }
    }

    /** True while a web-permission prompt or request may be shown for this page. */
    boolean webPermissionForeground() {
        return pageResumed && !isFinishing() && !isDestroyed() && browser != null;
    }

    /** Ends fullscreen video, if shown, and restores the window state saved when it began. */
    void exitFullscreen() {
        FrameLayout overlay = fullscreen;
        if (overlay == null) return;
        // Cleared before teardown, so a second call made during it returns at the null check.
        fullscreen = null;
        if (overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        setFullscreenBars(false);
        // Keep-screen-on is cleared only if it was not already set before fullscreen began.
        if (!previouslyKeptAwake) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setRequestedOrientation(previousOrientation);
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        // The WebView is told last, after the window state has been restored.
        if (callback != null) callback.onCustomViewHidden();
    }

    /** Hides or shows the status and navigation bars for fullscreen video. */
    void setFullscreenBars(boolean hidden) {
        // On API 30 and later the insets controller hides or shows the bars. A null controller
        // leaves them as they are.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            if (hidden) {
                InsetsApiHelpers.setSystemBarsSwipeBehavior(controller);
                controller.hide(WindowInsets.Type.systemBars());
            } else {
                controller.show(WindowInsets.Type.systemBars());
            }
            return;
        }
        // Before API 30, only these three legacy flags are added or removed. The decor's other
        // visibility bits are kept.
        View decor = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(hidden ? decor.getSystemUiVisibility() | flags
            : decor.getSystemUiVisibility() & ~flags);
    }

    /** Answers the page's open file chooser once, with null when nothing was chosen. */
    void finishFileChooser(Uri[] result) {
        ValueCallback<Uri[]> callback = fileChooser;
        // The field is nulled before the call, so each chooser callback is answered at most once.
        fileChooser = null;
        if (callback != null) callback.onReceiveValue(result);
    }

    /** Detaches a WebView that is no longer the page's and destroys it. */
    static void destroyExitedWebView(WebView view) {
        try {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
        } catch (RuntimeException ignored) {
            // A WebView whose renderer is gone may refuse teardown; it is dropped either way.
        }
    }

    /**
     * Rebuilds the WebView after WebPermissionPolicy.clear or a renderer exit dropped it. The
     * history saved by clear is restored when its current entry is accepted (as onCreate does);
     * then url loads, or, with none and nothing restored, the last page shown.
     */
    void resumeMediaPage(String url) {
        if (isFinishing() || isDestroyed()) return;
        // Only a missing WebView is rebuilt. With a live WebView, a null url means there is
        // nothing to do.
        if (browser == null) {
            createBrowser();
            Bundle history = mediaHistory;
            mediaHistory = null;
            // The saved history is used once and then dropped.
            WebBackForwardList restored = history == null ? null : browser.restoreState(history);
            if (url == null && restored != null && restored.getCurrentItem() != null
                    && NavigationRequest.parse(restored.getCurrentItem().getUrl()).accepted) {
                address.setText(restored.getCurrentItem().getUrl());
                currentMainDocumentUrl = restored.getCurrentItem().getUrl();
                return;
            }
        } else if (url == null) {
            return;
        }
        // The target is the given url, then the last visited URL, then the main-document URL. If
        // the chosen one is not accepted, the launch URL loads instead.
        NavigationRequest target = NavigationRequest.parse(url != null ? url
            : visitedUrl != null ? visitedUrl : currentMainDocumentUrl);
        browser.loadUrl(target.accepted ? target.url : initialUrl);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        // Runtime-permission results from the system are handed to the web permission policy.
        webPermissions.systemResult(code, permissions, grants);
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        // Only the request code stored for the open chooser is answered. parseResult gives null
        // for a cancelled pick.
        if (code == chooserRequest && fileChooser != null) {
            finishFileChooser(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The download id, the parked install and the renderer-retry flag are saved next to the
        // history, so onCreate can read them after recreation.
        state.putLong(DOWNLOAD_ID_KEY, lastDownloadId);
        state.putLong(PENDING_INSTALL_KEY, pendingInstallId);
        state.putBoolean(RENDERER_RETRIED_KEY, rendererRetried);
        // Without a WebView no history is saved, and onCreate then loads the launch URL.
        if (browser != null) {
            Bundle history = new Bundle();
            browser.saveState(history);
            state.putBundle(HISTORY_KEY, history);
        }
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Bumping the epoch and stopping the worker keep any file-open result from reaching a
        // destroyed page.
        fileOpenEpoch++;
        fileOpenWorker.shutdownNow();
        dismissDownloadDialog();
        dismissBookmarkDialog();
        dismissAddressActions();
        dismissControlsMenu();
        // Pending web permissions are denied, and fullscreen and the file chooser are ended.
        webPermissions.clear();
        exitFullscreen();
        finishFileChooser(null);
        // A recreated page (renderer recovery, rotation) attaches to the same session again.
        if (controls != null && !isChangingConfigurations()) controls.close(this);
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        // The WebView stops loading and is detached before it is destroyed.
        if (browser != null) {
            browser.stopLoading();
            ((ViewGroup) browser.getParent()).removeView(browser);
            browser.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the calls below, because they check pageResumed or browserPageResumed.
        pageResumed = true;
        // A WebView torn down for revoked permissions or a renderer exit while paused is rebuilt,
        // and a permission request held back while paused is shown now.
        if (browser == null && !isFinishing()) resumeMediaPage(null);
        webPermissions.presentNext();
        // Runs only after the page really paused for the settings screen. The id is cleared first,
        // so a failure cannot repeat on the next resume.
        if (pendingInstallId > 0L && installSettingsPaused) {
            long downloadId = pendingInstallId;
            pendingInstallId = -1L;
            installSettingsPaused = false;
            // The file reopens only if it is still the last recorded download and installs are now
            // allowed. Otherwise a toast says the file is kept.
            if (downloadId == lastDownloadId
                    && getPackageManager().canRequestPackageInstalls()) {
                openOwnedDownload(downloadId);
            } else {
                feedback("未允许安装，文件已保留；可在下载管理重新打开");
            }
        }
        // A menu that was open before the session's permission step is reopened at the dots glyph.
        if (restorePermissionMenu) {
            restorePermissionMenu = false;
            if (menuAnchor != null && browserPageAlive()) showControlsMenu(menuAnchor);
        } else if (controls != null && menu != null && menu.isShowing()) {
            controls.beginMenuPresentation(this,
                SystemClock.elapsedRealtime());
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so callbacks that arrive during teardown see a paused page.
        pageResumed = false;
        // Voids any file open in flight and frees the busy flag.
        fileOpenEpoch++;
        fileOpenBusy = false;
        // A parked install now counts as having left for the settings screen.
        if (pendingInstallId > 0L) installSettingsPaused = true;
        dismissDownloadDialog();
        dismissBookmarkDialog();
        // The session is told of the pause once the download and bookmark dialogs are closed,
        // before the address actions and the controls menu.
        if (controls != null) controls.pagePaused(this);
        dismissAddressActions();
        dismissControlsMenu();
        super.onPause();
    }
}
