/*
 * Stand-in for the Go core's (libbox) static facade. It answers the version the app checks, checks
 * configs, hands out command servers and startup timings, and loads the system trust anchors for
 * the certificate warmup. It carries no traffic: see CommandServer.
 */
package io.nekohasekai.libbox;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    private static final AtomicInteger refnums = new AtomicInteger();
    private static final Object certificateLock = new Object();
    private static long certificateEpoch;

    private Libbox() {
    }

    /** Called by every proxy before its first native method; nothing is left to load. */
    public static void touch() {
    }

    public static String version() {
        return "1.14.2-sample-dns-ingress119-candidate";
    }

    /**
     * Checks a config as a start would read it: exactly one tun inbound with valid addresses,
     * unique outbound tags, and every outbound a route or DNS server names exists.
     */
    public static void checkConfig(String json) throws Exception {
        JSONObject config = new JSONObject(json);
        TunInbound.parse(config);
        Set<String> tags = new HashSet<>();
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            String tag = outbounds.getJSONObject(i).optString("tag", "");
            if (!tags.add(tag)) {
                throw new IllegalArgumentException("initialize outbound[" + i + "]: duplicate tag " + tag);
            }
        }
        JSONObject route = config.optJSONObject("route");
        if (route != null) {
            requireOutbound(tags, route.optString("final", ""), "route final");
            JSONArray rules = route.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                requireOutbound(tags, rules.getJSONObject(i).optString("outbound", ""), "route rule[" + i + "]");
            }
        }
        JSONObject dns = config.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            requireOutbound(tags, servers.getJSONObject(i).optString("detour", ""), "dns server[" + i + "]");
        }
    }

    private static void requireOutbound(Set<String> tags, String tag, String where) {
        if (!tag.isEmpty() && !tags.contains(tag)) {
            throw new IllegalArgumentException("initialize router: " + where + ": outbound not found: " + tag);
        }
    }

    /** A base path is required; the stand-in core writes nothing under it. */
    public static void setup(SetupOptions setup) {
        if (setup.basePath == null || setup.basePath.isEmpty()) {
            throw new IllegalArgumentException("setup: base path missing");
        }
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    /** A proxy over a fresh reference; its snapshots are the proxy's own natives. */
    public static StartupTiming newStartupTiming() {
        return new StartupTiming(refnums.incrementAndGet());
    }

    /** Returns the epoch a new trust snapshot must be loaded for. */
    public static long invalidateSystemCertificateSnapshot() {
        synchronized (certificateLock) {
            return ++certificateEpoch;
        }
    }

    /** Loads the system trust anchors; null when they cannot be read. */
    public static String warmSystemCertificates(long generation) {
        X509Certificate[] anchors = systemCertificates();
        if (anchors == null) {
            return null;
        }
        return "{\"generation\":" + generation + ",\"certificates\":" + anchors.length + "}";
    }

    /** Loads the trust anchors for the current epoch; a superseded epoch is refused. */
    public static void warmSystemCertificateSnapshot(long epoch) throws Exception {
        if (systemCertificates() == null) {
            throw new IllegalStateException("system certificates unavailable");
        }
        synchronized (certificateLock) {
            if (epoch != certificateEpoch) {
                throw new IllegalStateException("stale certificate snapshot epoch " + epoch);
            }
        }
    }

    private static X509Certificate[] systemCertificates() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return ((X509TrustManager) manager).getAcceptedIssuers();
                }
            }
        } catch (GeneralSecurityException | RuntimeException ignored) {
        }
        return null;
    }
}
