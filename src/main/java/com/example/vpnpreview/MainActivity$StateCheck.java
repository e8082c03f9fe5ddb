/*
 * Boolean checks handed out as suppliers; the integer given at construction picks which check runs
 * against the held object. Cases 0 and 1 ask whether the launcher alias matches the desired one.
 * Case 2 makes sure no connection work is pending and then runs case 3. Case 3 switches the
 * launcher icon alias only when no payment, connection, VPN or download activity is under way.
 * Cases 4 to 10 test whether the held activity's web view shows a local page, and any other id
 * treats the held object as an IpQueryLease.
 */
package com.example.vpnpreview;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class MainActivity$StateCheck implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public MainActivity$StateCheck(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        // Stays false unless case 2 finds no work in flight and the icon check then succeeds.
        boolean ready = false;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                return LauncherIcons.matchesDesiredAlias(mainActivity);
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.target;
                return LauncherIcons.matchesDesiredAlias(mainActivity);
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.target;
                // Case 3 runs while both the vpnBridge monitor and the ConnectionWork class
                // monitor are held, so code that takes either lock cannot interleave with the
                // check-and-switch.
                synchronized (mainActivity.vpnBridge) {
                    if (!mainActivity.vpnBridge.hasActiveConnectionWork()) {
                        // A fresh case-3 instance does the icon switch, and the && short-circuit
                        // means it only runs when inFlight reads zero.
                        MainActivity$StateCheck iconCheck = new MainActivity$StateCheck(mainActivity, 3);
                        AtomicInteger atomicInteger = ConnectionWork.inFlight;
                        synchronized (ConnectionWork.class) {
                            if (ConnectionWork.inFlight.get() == 0 && iconCheck.getAsBoolean()) {
                                ready = true;
                            }
                        }
                        return ready;
                    }
                    return false;
                }
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) this.target;
                LauncherReturn launcherReturn = LauncherIcons.RETURNS;
                try {
                    // Every guard must show idle: no positive payment-request count, no order
                    // outbox file in the no-backup directory, requestedAttempt still -1, nothing
                    // being prepared and no active VPN service. Any other state ends in false.
                    if (AccountIdentityLock.PAYMENT_REQUESTS.get() <= 0 && !new File(mainActivity.getNoBackupFilesDir(), "membership-order-outbox.bin").exists() && BootConnectService.requestedAttempt == -1 && BootConnectService.preparing.get() == null && SsVpnService.active == null) {
                        ConnectivityManager connectivityManager = mainActivity.getSystemService(ConnectivityManager.class);
                        // Without a ConnectivityManager the check falls through to false.
                        if (connectivityManager != null) {
                            // Any network with a VPN transport blocks the icon switch
                            for (Network network : connectivityManager.getAllNetworks()) {
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                                if (networkCapabilities != null && networkCapabilities.hasTransport(4)) {
                                    return false;
                                }
                            }
                            // Pending update downloads also block the switch.
                            if (!NativeUpdateBridge.downloads.isEmpty()) {
                                return false;
                            }
                            SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("launcher-icon-v61", Context.MODE_PRIVATE);
                            // With no stored want_gold preference there is nothing to apply, so
                            // the check reports true without touching any component.
                            if (sharedPreferences.contains("want_gold")) {
                                boolean gold = false;
                                boolean wantGold = sharedPreferences.getBoolean("want_gold", false);
                                // Gold is chosen only when it is wanted and
                                // LauncherIcons.cachedGold also agrees; otherwise the MainActivity
                                // alias is kept.
                                if (wantGold && LauncherIcons.cachedGold(mainActivity)) {
                                    gold = true;
                                }
                                ComponentName componentName = new ComponentName(mainActivity.getPackageName(), "com.example.vpnpreview.MainActivity");
                                ComponentName goldComponentName = new ComponentName(mainActivity.getPackageName(), "com.example.vpnpreview.LauncherGold");
                                PackageManager packageManager = mainActivity.getPackageManager();
                                // The second argument treats MainActivity as enabled by default
                                // and LauncherGold as disabled by default. Components are
                                // rewritten only on a mismatch, for example gold=true while
                                // LauncherGold is still disabled or MainActivity is still enabled.
                                boolean enabled = LauncherIcons.enabled(packageManager.getComponentEnabledSetting(componentName), true);
                                if (LauncherIcons.enabled(packageManager.getComponentEnabledSetting(goldComponentName), false) != gold || enabled != (!gold)) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("com.example.vpnpreview");
                                    // The retired alias is the one not chosen: gold=true retires
                                    // .MainActivity, and gold=false retires .LauncherGold.
                                    sb.append(gold ? ".MainActivity" : ".LauncherGold");
                                    String retiredAlias = sb.toString();
                                    // The retired alias is saved with a synchronous commit before
                                    // any component changes. If that write fails, the switch is
                                    // abandoned and false is returned.
                                    if (!sharedPreferences.edit().putBoolean("retired_alias:" + retiredAlias, true).commit()) {
                                        return false;
                                    }
                                    LauncherReturn returns = LauncherIcons.RETURNS;
                                    long uptimeMillis = SystemClock.uptimeMillis();
                                    // The outgoing alias and its uptime are set together under the
                                    // RETURNS lock, so a reader holding the same lock sees a
                                    // matching pair.
                                    synchronized (returns) {
                                        returns.outgoing = retiredAlias;
                                        returns.committedAt = uptimeMillis;
                                    }
                                    LauncherIcons.write(packageManager, componentName, goldComponentName, gold);
                                }
                            }
                            // True means the components already matched, were just rewritten, or
                            // no preference exists.
                            return true;
                        }
                    }
                } catch (RuntimeException e) {
                }
                // Reached when any guard fails or a RuntimeException is caught.
                return false;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10: {
                MainActivity mainActivity = (MainActivity) this.target;
                WebView webView = mainActivity.webView;
                // These ids also require localPageReady. A null URL is parsed as an empty string
                // so that isLocal still receives a Uri.
                return webView != null && mainActivity.localPageReady && MainActivity.isLocal(Uri.parse(webView.getUrl() == null ? "" : mainActivity.webView.getUrl()));
            }
            case 8: {
                MainActivity mainActivity = (MainActivity) this.target;
                WebView webView = mainActivity.webView;
                // Unlike the ids above, id 8 does not require localPageReady, only that the
                // current URL is local.
                return webView != null && MainActivity.isLocal(Uri.parse(webView.getUrl() == null ? "" : mainActivity.webView.getUrl()));
            }
            default:
                // Any id outside 0 to 10 expects an IpQueryLease and reports whether it is still
                // valid.
                return ((SsVpnService.IpQueryLease) this.target).valid();
        }
    }
}
