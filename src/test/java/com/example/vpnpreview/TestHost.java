/*
 * Test host plumbing, not product code: what Robolectric's host lacks for the app's jobs. The
 * physical network reaches this machine through the JVM's own connections, VpnService.establish
 * hands out a descriptor, the system package service answers from the host's package manager, the
 * ABI list carries the core's architecture, an AndroidKeyStore provider keeps keys in memory, and
 * the stand-in management server runs in the sandbox (sharing its clock). Tests name these shadows
 * in @Config and call install() first.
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
import android.security.keystore.KeyGenParameterSpec;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.internal.net.VpnConfig;
import com.example.standin.ManagementServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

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

    /** The device's key store provider, which the host lacks: AES keys kept in memory under their alias. */
    static final class HostKeyStoreProvider extends Provider {
        static final Map<String, Key> keys = new ConcurrentHashMap<>();

        HostKeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "test host: in-memory keys");
            putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Store();
                }
            });
            putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator();
                }
            });
        }

        /** Takes the spec's alias and key size and ignores the rest; the new key is kept under the alias. */
        static final class Generator extends KeyGeneratorSpi {
            private String alias;
            private int bits;

            @Override
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
                bits = ((KeyGenParameterSpec) spec).getKeySize();
            }

            @Override
            protected void engineInit(SecureRandom random) {
                throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
            }

            @Override
            protected void engineInit(int keySize, SecureRandom random) {
                throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
            }

            @Override
            protected SecretKey engineGenerateKey() {
                final byte[] raw = new byte[bits / 8];
                new SecureRandom().nextBytes(raw);
                final SecretKey key = new SecretKeySpec(raw, "AES");
                keys.put(alias, key);
                return key;
            }
        }

        static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                return keys.get(alias);
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                keys.put(alias, key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineDeleteEntry(String alias) {
                keys.remove(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(keys.keySet());
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return keys.containsKey(alias);
            }

            @Override
            public int engineSize() {
                return keys.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return keys.containsKey(alias);
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {}
        }
    }

    /** One validated Wi-Fi network with Internet, the VPN granted, the core's ABI, and the server. */
    static void install() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Providers are global to the JVM; each Robolectric sandbox registers its own classes.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new HostKeyStoreProvider());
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
