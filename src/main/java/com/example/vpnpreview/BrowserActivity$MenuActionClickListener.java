/*
 * Handles the browser screen's click actions, with kind choosing which body runs. The
 * bodies are: open the add-bookmark dialog, hand an open-mode request to the control session,
 * submit a bookmark, go back, show an address hint, reload, and dismiss the bookmark dialog. The
 * VPN-related bodies share state on BrowserControlSession: phase, operationEpoch, queuedAt and
 * action. Each body checks the phase is IDLE and the session is live before it bumps the epoch and
 * moves to a new phase. If the hand-off to MainActivity throws, the body restores the phase. The
 * bookmark dialog built in case 0 installs case 2 on its Add button and the default case on its
 * Cancel button.
 */
package com.example.vpnpreview;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class BrowserActivity$MenuActionClickListener implements View.OnClickListener {
    /**
     * Picks the onClick branch. Case 0 builds the bookmark dialog, case 2 is its Add button, the
     * default branch (constructed with 6) is its Cancel button, and 1, 3, 4 and 5 are the other
     * browser actions.
     */
    public final int kind;
    public final BrowserActivity browserActivity;

    public BrowserActivity$MenuActionClickListener(BrowserActivity browserActivity, int kind) {
        this.kind = kind;
        this.browserActivity = browserActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            // Builds the add-bookmark dialog for the current page, but only if the page is
            // resumed, controls exist, no inline operation is busy, the VPN menu state is
            // available, and the page URL passes NavigationRequest.
            case 0: {
                browserActivity.dismissControlsMenu();
                int paper = BrowserActivity.PAPER;
                int ink = BrowserActivity.INK;
                int surface = BrowserActivity.SURFACE;
                if (!browserActivity.browserPageResumed() || browserActivity.controls == null || browserActivity.inlineBusy()) {
                    browserActivity.feedback("浏览控制暂不可用，请稍后重试。");
                    return;
                } else if (!browserActivity.vpnMenuState().available) {
                    browserActivity.feedback("浏览控制已失效，请返回主页重新打开网页。");
                    return;
                } else {
                    // Closes any bookmark dialog already open, so at most one is tied to the
                    // bookmarkName, bookmarkUrl and bookmarkAdd fields that this method
                    // overwrites.
                    browserActivity.dismissBookmarkDialog();
                    WebView webView = browserActivity.browser;
                    // A missing WebView gives parse(null), which must be rejected for the dialog
                    // to be skipped.
                    NavigationRequest request = NavigationRequest.parse(webView == null ? null : webView.getUrl());
                    String url = request.url;
                    if (!request.accepted) {
                        browserActivity.feedback("当前网页地址无效，未保存收藏。");
                        return;
                    }
                    Dialog dialog = new Dialog(browserActivity);
                    dialog.requestWindowFeature(1);
                    LinearLayout linearLayout = new LinearLayout(browserActivity);
                    linearLayout.setOrientation(1);
                    linearLayout.setPadding(browserActivity.dp(23), browserActivity.dp(24), browserActivity.dp(23), browserActivity.dp(20));
                    ScrollView scrollView = new ScrollView(browserActivity);
                    scrollView.addView(linearLayout);
                    // Vertical gradient from SURFACE down to INK, and the bottom two thirds are
                    // solid INK.
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{surface, ink, ink});
                    gradientDrawable.setCornerRadius((float) browserActivity.dp(20));
                    linearLayout.setBackground(gradientDrawable);
                    linearLayout.setFocusableInTouchMode(true);
                    TextView textView = new TextView(browserActivity);
                    textView.setText("添加到收藏夹");
                    textView.setTextSize(20.0f);
                    textView.setTypeface(null, 1);
                    textView.setTextColor(paper);
                    textView.setGravity(17);
                    textView.setIncludeFontPadding(false);
                    linearLayout.addView(textView, new LinearLayout.LayoutParams(-1, -2));
                    browserActivity.bookmarkName = browserActivity.bookmarkField("收藏名称");
                    browserActivity.bookmarkUrl = browserActivity.bookmarkField("网页地址");
                    String title = browserActivity.browser.getTitle();
                    // A blank or null title falls back to the URL, so the name field is never
                    // empty when the dialog opens.
                    browserActivity.bookmarkName.setText(title == null || title.trim().isEmpty() ? url : title);
                    browserActivity.bookmarkUrl.setText(url);
                    // Input type 17 combines the text class with the URI variation, which gives a
                    // URL keyboard.
                    browserActivity.bookmarkUrl.setInputType(17);
                    browserActivity.bookmarkUrl.setSingleLine(true);
                    // The 200-character limit matches the name.length() <= 200 check in case 2.
                    // Pasted text over the limit is cut here before that check sees it.
                    browserActivity.bookmarkName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                    browserActivity.bookmarkUrl.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8192)});
                    for (EditText editText : new EditText[]{browserActivity.bookmarkName, browserActivity.bookmarkUrl}) {
                        editText.setMinimumHeight(browserActivity.dp(48));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                        layoutParams.topMargin = browserActivity.dp(12);
                        linearLayout.addView(editText, layoutParams);
                    }
                    TextView cancelButton = browserActivity.bookmarkButton("取消", surface, paper);
                    browserActivity.bookmarkAdd = browserActivity.bookmarkButton("添加", BrowserActivity.GOLD, ink);
                    LinearLayout buttonRow = new LinearLayout(browserActivity);
                    for (TextView button : new TextView[]{cancelButton, browserActivity.bookmarkAdd}) {
                        button.setMinimumHeight(browserActivity.dp(48));
                        button.setPadding(browserActivity.dp(8), browserActivity.dp(12), browserActivity.dp(8), browserActivity.dp(12));
                        // Weight 1 with width 0 splits the row evenly between Cancel and Add.
                        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        buttonParams.setMargins(browserActivity.dp(3), 0, browserActivity.dp(3), 0);
                        buttonRow.addView(button, buttonParams);
                    }
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                    rowParams.topMargin = browserActivity.dp(16);
                    linearLayout.addView(buttonRow, rowParams);
                    cancelButton.setOnClickListener(new BrowserActivity$MenuActionClickListener(browserActivity, 6));
                    browserActivity.bookmarkAdd.setOnClickListener(new BrowserActivity$MenuActionClickListener(browserActivity, 2));
                    dialog.setContentView(scrollView);
                    dialog.setCanceledOnTouchOutside(true);
                    // Stored before show() so dismissBookmarkDialog and the Add handler can find
                    // this dialog.
                    browserActivity.bookmarkDialog = dialog;
                    dialog.setOnDismissListener(new BrowserActivity$DialogDismissListener(browserActivity, dialog, 3));
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        // Flag 2 dims the content behind the dialog, and dimAmount sets how strong
                        // the dimming is.
                        window.addFlags(2);
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        attributes.dimAmount = 0.4f;
                        window.setAttributes(attributes);
                        window.setSoftInputMode(19);
                        window.getDecorView().setSystemUiVisibility(0);
                    }
                    dialog.show();
                    // Gravity, the layout listener and the width are applied after show(), on the
                    // window that is actually displayed.
                    if (window != null) {
                        window.setGravity(17);
                        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new BrowserActivity$DialogLayoutListener(browserActivity, linearLayout, window));
                        // Width is the smaller of dp(360) and the screen width minus dp(24), and
                        // never less than 1 px. For example, with dp(360)=1080, a 1080 px screen
                        // and dp(24)=72, the width is min(1080, 1008) = 1008.
                        window.setLayout(Math.max(1, Math.min(browserActivity.dp(360), browserActivity.getResources().getDisplayMetrics().widthPixels - browserActivity.dp(24))), -2);
                    }
                    linearLayout.requestFocus();
                    return;
                }
            }
            // Asks the control host to open the VPN mode screen. If the session is gone or
            // unavailable, it returns to ShellActivity and finishes this activity without touching
            // the VPN.
            case 1: {
                browserActivity.dismissControlsMenu();
                if (browserActivity.controls == null || !browserActivity.vpnMenuState().available) {
                    browserActivity.feedback("浏览控制已失效，已安全返回主页；未开启或更改VPN。");
                    // The flags bring an existing ShellActivity to the front instead of stacking a
                    // new copy.
                    browserActivity.startActivity(new Intent(browserActivity, ShellActivity.class).addFlags(537001984));
                    browserActivity.finish();
                    return;
                }
                BrowserControlSession browserControlSession = browserActivity.controls;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                BrowserControlSession.Host host = (BrowserControlSession.Host) browserControlSession.host.get();
                // Requires a matching page, an IDLE phase, a live host and a live operation at the
                // current epoch. This keeps a double tap, or a tap on a stale menu, from queuing a
                // second request.
                if (!browserControlSession.pageMatches(browserActivity) || browserControlSession.phase != BrowserControlSession.Phase.IDLE || host == null || !browserControlSession.inlineLive(host, browserControlSession.operationEpoch, elapsedRealtime, true)) {
                    browserActivity.feedback("VPN状态已变化或操作未就绪，请重新打开菜单；未重复执行。");
                    return;
                }
                browserControlSession.action = BrowserControlSession.Action.OPEN_MODE;
                browserControlSession.queuedAt = elapsedRealtime;
                // Bumping the epoch invalidates any work still tied to the previous operation.
                browserControlSession.operationEpoch++;
                browserControlSession.phase = BrowserControlSession.Phase.QUEUED;
                try {
                    ((MainActivity) host).showBrowserControls(browserControlSession);
                } catch (RuntimeException unused) {
                    // Rolls back to IDLE so the user can retry. The bumped epoch is kept.
                    browserControlSession.action = null;
                    browserControlSession.phase = BrowserControlSession.Phase.IDLE;
                    browserActivity.feedback("VPN状态已变化或操作未就绪，请重新打开菜单；未重复执行。");
                    return;
                }
                // Runs only after a successful hand-off, so permissions are cleared only when the
                // request was actually queued.
                browserActivity.webPermissions.clear();
                return;
            }
            // Add button: validates the name and URL and queues a bookmark save on the host's
            // inlineHandler. It then locks the form until the save completes or the 15 s timeout
            // fires.
            case 2: {
                // bookmarkEpoch == -1 means no save is pending. A second tap during a pending save
                // falls through and does nothing.
                if (browserActivity.bookmarkDialog != null && browserActivity.bookmarkEpoch == -1 && browserActivity.browserPageResumed() && browserActivity.controls != null) {
                    String name = browserActivity.bookmarkName.getText().toString();
                    String address = browserActivity.bookmarkUrl.getText().toString();
                    BrowserControlSession browserControlSession = browserActivity.controls;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    BrowserControlSession.Host host = (BrowserControlSession.Host) browserControlSession.host.get();
                    // Stays -1 unless the save is actually posted, and that value is what triggers
                    // the error feedback below.
                    long bookmarkEpoch = -1;
                    if (browserControlSession.pageMatches(browserActivity) && browserControlSession.phase == BrowserControlSession.Phase.IDLE && browserControlSession.inlineLive(host, browserControlSession.operationEpoch, elapsedRealtime, true) && name != null && !name.trim().isEmpty() && name.length() <= 200 && NavigationRequest.parse(address).accepted) {
                        // Scans the name. Reaching the end posts the save. Any ISO control
                        // character or Unicode format character (type 16) breaks out first, so
                        // nothing is posted.
                        int index = 0;
                        while (true) {
                            if (index >= name.length()) {
                                browserControlSession.queuedAt = elapsedRealtime;
                                // The new epoch is passed to the posted task, so that task can
                                // recognise whether it still owns the session.
                                long epoch = browserControlSession.operationEpoch + 1;
                                browserControlSession.operationEpoch = epoch;
                                browserControlSession.phase = BrowserControlSession.Phase.BOOKMARK;
                                try {
                                    String url = NavigationRequest.parse(address).url;
                                    MainActivity mainActivity = (MainActivity) host;
                                    mainActivity.inlineHandler.post(new MainActivityTask(mainActivity, browserControlSession, epoch, name, url));
                                    bookmarkEpoch = browserControlSession.operationEpoch;
                                } catch (RuntimeException unused) {
                                    // Returns to IDLE and bumps the epoch once more. Anything that
                                    // was posted with the old epoch then no longer matches.
                                    browserControlSession.phase = BrowserControlSession.Phase.IDLE;
                                    browserControlSession.operationEpoch++;
                                }
                                break;
                            } else if (Character.isISOControl(name.charAt(index)) || Character.getType(name.charAt(index)) == 16) {
                                // Control and format characters are not allowed in bookmark names
                                break;
                            } else {
                                index++;
                            }
                        }
                    }
                    if (bookmarkEpoch < 0) {
                        browserActivity.feedback("收藏名称或HTTP/HTTPS地址无效，或操作已失效；未保存。");
                        return;
                    }
                    // Records the pending epoch and disables the inputs, so the form cannot be
                    // resubmitted or edited while the save runs.
                    browserActivity.bookmarkEpoch = bookmarkEpoch;
                    browserActivity.bookmarkAdd.setEnabled(false);
                    browserActivity.bookmarkName.setEnabled(false);
                    browserActivity.bookmarkUrl.setEnabled(false);
                    // The timeout captures this epoch and runs on menuHandler after 15000 ms.
                    BrowserActivityTask timeout = new BrowserActivityTask(browserActivity, bookmarkEpoch, 0);
                    browserActivity.bookmarkTimeout = timeout;
                    browserActivity.menuHandler.postDelayed(timeout, 15000);
                    return;
                }
                return;
            }
            case 3: {
                browserActivity.handleBack();
                return;
            }
            case 4: {
                browserActivity.feedback("长按地址可刷新、用系统浏览器打开、管理下载或关闭网页");
                return;
            }
            // Reloads a valid page. If the current URL is missing or rejected, it loads initialUrl
            // instead.
            case 5: {
                WebView webView = browserActivity.browser;
                if (webView != null) {
                    if (NavigationRequest.parse(webView.getUrl()).accepted) {
                        browserActivity.browser.reload();
                        return;
                    } else {
                        browserActivity.browser.loadUrl(browserActivity.initialUrl);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Case 6, installed on the bookmark dialog's Cancel button.
            default: {
                browserActivity.dismissBookmarkDialog();
                return;
            }
        }
    }
}
