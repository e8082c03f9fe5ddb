/*
 * Adapts three actions to one Consumer: kind 0 appends the argument to a target list, 1 applies
 * a skin preference string to a MainActivity, and any other value runs the argument as JavaScript
 * in that activity's WebView.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.function.Consumer;

/** Consumer shared by several call sites; kind selects the behaviour. */
public final class ActionConsumer implements Consumer<Object> {
    private final int kind;
    private final Object target;

    public ActionConsumer(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(final Object argument) {
        switch (kind) {
            case 0:
                ((ArrayList<String>) target).add((String) argument);
                return;
            case 1: {
                final MainActivity activity = (MainActivity) target;
                final String preference = (String) argument;
                // The preference is applied only while the WebView shows a page that
                // MainActivity.isLocal accepts; a null URL is parsed as an empty string.
                if (activity.webView == null || !MainActivity.isLocal(Uri.parse(
                        activity.webView.getUrl() == null ? "" : activity.webView.getUrl()))) return;
                activity.inkSkin = "v81".equals(preference);
                activity.paintShell(activity.webView.getTitle());
                final boolean gold = "v80".equals(preference);
                // "v80" stores want_gold true; "v81" selects the ink skin but not gold.
                activity.getSharedPreferences("launcher-icon-v61", Context.MODE_PRIVATE).edit()
                        .putBoolean("want_gold", gold).apply();
                // setSplashScreenTheme exists from API 31; runtime failures are ignored after the
                // preference has been saved.
                if (Build.VERSION.SDK_INT >= 31) try {
                    activity.getSplashScreen().setSplashScreenTheme(gold
                            ? R.style.MainLaunchTheme_Gold
                            : R.style.MainLaunchTheme);
                } catch (final RuntimeException ignored) {
                }
                return;
            }
            default: {
                final String script = (String) argument;
                final WebView webView = ((MainActivity) target).webView;
                // With no WebView the script is dropped silently.
                if (webView != null) webView.evaluateJavascript(script, null);
            }
        }
    }
}
