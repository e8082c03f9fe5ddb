/*
 * Back-gesture callback chosen by kind: kind 0 lets the page in the MainActivity WebView handle
 * back first and, only if it declines, falls back to the controlled browser or finishes the
 * activity; other kinds delegate to BrowserActivity.handleBack. The kind-0 decision is made later,
 * in the script's result callback.
 */
package com.example.vpnpreview;

import android.app.Activity;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

public final class MainActivityBackCallback implements OnBackInvokedCallback {
    public final int kind;
    public final Activity activity;

    public MainActivityBackCallback(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        switch (kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) this.activity;
                WebView currentWebView = activity.webView;
                if (currentWebView == null) {
                    activity.finish();
                    return;
                }
                // Resume generation and launcher page are captured now so the async result can
                // tell whether the activity was paused, resumed or moved to another page while the
                // script ran.
                final int generation = activity.resumeGeneration;
                final int page = activity.launcherPage;
                currentWebView.evaluateJavascript(
                        "typeof window.previewBack === 'function' && !!window.previewBack()",
                        result -> {
                            // Finishes only if the page did not return true, the same resume and
                            // page are still current, the activity is alive, and
                            // returnToControlledBrowser reports it did not take over the back.
                            if (!"true".equals(result) && activity.hostResumed
                                    && generation == activity.resumeGeneration
                                    && page == activity.launcherPage
                                    && !activity.isFinishing() && !activity.isDestroyed()
                                    && !activity.returnToControlledBrowser()) {
                                boolean rootTransition = activity.isTaskRoot();
                                activity.finish();
                                synchronized (activity.launcherExit) {
                                    // Written under the launcherExit lock; true only when the
                                    // activity was task root and the finish actually took effect.
                                    activity.launcherExit.backFromRoot = rootTransition && activity.isFinishing();
                                }
                            }
                        });
            }
            default -> {
                ((BrowserActivity) activity).handleBack();
            }
        }
    }
}
