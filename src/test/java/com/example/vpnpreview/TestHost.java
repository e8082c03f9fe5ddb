/*
 * Test host plumbing, not product code: what Robolectric's host lacks for the app's jobs. The physical
 * network reaches this machine through the JVM's own connections, VpnService.establish hands out a
 * descriptor, the system package service answers from the host's package manager, the ABI list
 * carries the core's architecture, and the stand-in management server runs in the sandbox (sharing
 * its clock). Tests name these shadows in @Config and call install() first.
 */
package com.example.vpnpreview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IVpnManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.internal.net.VpnConfig;
import com.example.standin.ManagementServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

final class TestHost {
    /** The last configuration VpnService.Builder.establish handed to the system. */
    static volatile VpnConfig lastVpnConfig;

    private TestHost() {}

    /** A network whose connections and names go through the JVM (the stand-in is on loopback). */
    @Implements(Network.class)
    public static class HostNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }

        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    /** The framework parses address text with a method the JVM lacks; the InetAddress forms work. */
    @Implements(VpnService.Builder.class)
    public static class HostVpnBuilder {
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
            return real.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
            return real.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
            return real.addDnsServer(InetAddress.getByName(address));
        }
    }

    /**
     * ShadowWebView keeps only the last script, which a state event posted by a background thread
     * may replace; this keeps every script with its callback, in order.
     */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();
        static final List<ValueCallback<String>> callbacks = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
            super.evaluateJavascript(script, callback);
        }

        /** The callback of the last script that holds the part, or null when none does. */
        static ValueCallback<String> callbackOf(String part) {
            for (int index = scripts.size() - 1; index >= 0; index--) {
                if (scripts.get(index).contains(part)) return callbacks.get(index);
            }
            return null;
        }
    }

    /** One validated Wi-Fi network with Internet, the VPN granted, the core's ABI, and the server. */
    static void install() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowVpnService.setPrepareResult(null);
        final ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        final Network physical = ShadowNetwork.newInstance(100);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).clearAllNetworks();
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).addNetwork(physical, info);
        shadowOf(manager).setActiveNetworkInfo(info);
        shadowOf(manager).setNetworkCapabilities(physical, capabilities);
        shadowOf(manager).setLinkProperties(physical, new LinkProperties());
        final File tun = File.createTempFile("tun", ".fd");
        tun.deleteOnExit();
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, new IVpnManager.Default() {
            @Override
            public ParcelFileDescriptor establishVpn(VpnConfig config) {
                lastVpnConfig = config;
                try {
                    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException error) {
                    return null;
                }
            }
        });
        // VpnService.Builder checks each allowed or disallowed app through the system package service.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, new IPackageManager.Default() {
            @Override
            public ApplicationInfo getApplicationInfo(String packageName, long flags, int userId) {
                try {
                    return app.getPackageManager().getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException absent) {
                    return null;
                }
            }
        });
        ManagementServer.start();
        // The lease synchronizer and the enrolment back-off are statics bound to an earlier
        // test's application and clock.
        // An enrolment still running there would fail and set the back-off again: it is awaited.
        final ManagedNodeSynchronizer previous = ManagedNodeSynchronizer.instance;
        if (previous != null) {
            previous.close();
            previous.io.awaitTermination(10, TimeUnit.SECONDS);
        }
        ManagedNodeSynchronizer.instance = null;
        ManagedDeviceEnrollment.retryAfter = 0;
        resetService();
    }

    /** SsVpnService keeps its session in statics that outlive a test. */
    static void resetService() {
        SsVpnService.active = null;
        SsVpnService.instance = null;
        SsVpnService.latestStartup = null;
        SsVpnService.lastError = "";
        SsVpnService.lastDiagnostic = "";
        SsVpnService.probeState = "not_started";
        SsVpnService.lastProbeAt = "";
        lastVpnConfig = null;
        ScriptLog.scripts.clear();
        ScriptLog.callbacks.clear();
    }

    /** Idles the main looper until the condition holds or the time runs out. */
    static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        final long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
