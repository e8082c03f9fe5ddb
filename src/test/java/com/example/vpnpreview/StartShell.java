/*
 * The README's start command, not a test: Robolectric builds the launcher activity (create, start,
 * resume) with the stand-in management server running, and prints what the shell shows: the page
 * URL it loads, the JavaScript objects it registers and the VPN status. Run it with
 * mvn -B test -Dtest=StartShell -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.example.vpnpreview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.HostNetwork.class, TestHost.HostVpnBuilder.class, StartShell.Objects.class})
public class StartShell {
    /** Keeps the names the shell registers, in order, with the class behind each. */
    @Implements(WebView.class)
    public static class Objects extends ShadowWebView {
        static final Map<String, String> registered = new LinkedHashMap<>();

        @Implementation
        protected void addJavascriptInterface(Object bridge, String name) {
            registered.put(name, bridge.getClass().getSimpleName());
            super.addJavascriptInterface(bridge, name);
        }
    }

    @Test
    public void start() throws Exception {
        TestHost.install();
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .create().start().resume().get();
        NativeVpnBridge vpn = (NativeVpnBridge) shadowOf(shell.webView).getJavascriptInterface("NativeVpn");
        // The shell enrols and leases its free nodes from the stand-in in the background.
        TestHost.await(() -> vpn.getStatus().contains("\"leaseUsable\":true"), 20000);
        System.out.println("Page URL: " + shadowOf(shell.webView).getLastLoadedUrl());
        System.out.println("JavaScript objects:");
        Objects.registered.forEach((name, type) -> System.out.println("  " + name + " (" + type + ")"));
        System.out.println("VPN status: " + new JSONObject(vpn.getStatus()).toString(2));
    }
}
