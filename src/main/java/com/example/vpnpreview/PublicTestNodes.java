/*
 * Turns a node id into a Shadowsocks profile. It fetches one of two fixed HTTPS text lists, finds
 * the line whose truncated SHA-256 equals the id, parses it into JSON and replaces the host with a
 * checked public address. The fetched text is cached per source in sourceCache and shared by three
 * paths: preload fills the cache over a given Network under a TcpNodePreselection.Request,
 * loadPreselection reads only the cache, and load fetches on a miss using the default network. IDS
 * and METADATA are parallel arrays, read at the same index.
 */
package com.example.vpnpreview;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PublicTestNodes {
    /**
     * A fixed list endpoint; maxBytes caps how much of its body readSource accepts.
     */
    static final class Source {
        final String id;
        final String url;
        final int maxBytes;

        private Source(String id, String url, int maxBytes) {
            this.id = id;
            this.url = url;
            this.maxBytes = maxBytes;
        }
    }

    /**
     * The two sources differ in their size caps: 256 KiB for this one and 1 MiB for the other.
     */
    private static final Source ORIGINAL_SOURCE = new Source(
            "mirror-a-ss",
            "https://nodes-a.example/lists/ss.txt",
            256 * 1024);
    private static final Source ADDITIONAL_SOURCE = new Source(
            "mirror-b-shadowsocks",
            "https://nodes-b.example/lists/shadowsocks.txt",
            1024 * 1024);

    // Allowed node ids: hex of the first six bytes of the SHA-256 of a trimmed source line.
    static final String[] IDS = {
            "14c0e47deac2", "5ca2eca6509c", "7dc596b98296", "edddcef2f466",
            "fafda85289b0", "95e93565daaf", "940c3f42881b",
            "9138b9b76f7b", "90a2d9b98a6c", "f70e2c97807c"
    };

    /**
     * The three-argument constructor assigns the first source; sourceCountryLabel may be null.
     */
    static final class Metadata {
        final String sourceId;
        final String sourceCountryLabel;
        final String verifiedExitCountry;
        final String verifiedAtUtc;

        Metadata(String sourceCountryLabel, String verifiedExitCountry, String verifiedAtUtc) {
            this(ORIGINAL_SOURCE.id, sourceCountryLabel, verifiedExitCountry, verifiedAtUtc);
        }

        Metadata(String sourceId, String sourceCountryLabel, String verifiedExitCountry, String verifiedAtUtc) {
            this.sourceId = sourceId;
            this.sourceCountryLabel = sourceCountryLabel;
            this.verifiedExitCountry = verifiedExitCountry;
            this.verifiedAtUtc = verifiedAtUtc;
        }
    }

    /**
     * Must match IDS in length and order, because metadata returns METADATA[i] for IDS[i]; entries
     * 0 to 6 use the first source and 7 to 9 the second.
     */
    private static final Metadata[] METADATA = {
            new Metadata(null, "GB", "2026-10-08T10:07:33.838388+00:00"),
            new Metadata(null, "US", "2026-10-08T10:07:39.789998+00:00"),
            new Metadata("UM", "CA", "2026-10-08T10:07:35.694346+00:00"),
            new Metadata(null, "NL", "2026-10-08T10:07:37.803693+00:00"),
            new Metadata("JP", "JP", "2026-10-08T10:08:10.290942+00:00"),
            new Metadata("JP", "JP", "2026-10-08T10:08:11.832500+00:00"),
            new Metadata("SG", "SG", "2026-10-08T10:08:13.916777+00:00"),
            new Metadata(ADDITIONAL_SOURCE.id, "KR", "KR", "2026-10-08T10:28:15.332632+00:00"),
            new Metadata(ADDITIONAL_SOURCE.id, "KR", "KR", "2026-10-08T10:28:18.957592+00:00"),
            new Metadata(ADDITIONAL_SOURCE.id, "TH", "TH", "2026-10-08T10:28:28.427708+00:00")
    };

    /**
     * Keyed by Source.id and holding the whole decoded text, so each list is fetched at most once
     * until clearSourceCache.
     */
    private final Map<String, String> sourceCache = new ConcurrentHashMap<>();
    /**
     * Set only by load while it owns a connection, so that cancel can disconnect it.
     */
    private volatile HttpsURLConnection active;
    /**
     * Reset at the start of each load, so cancel affects only a load already running.
     * loadPreselection never reads it; preload sees it only inside readSource.
     */
    private volatile boolean cancelled;

    void clearSourceCache() {
        sourceCache.clear();
    }

    static boolean allowed(String id) {
        // Null is rejected first; otherwise this is a linear search of IDS.
        return id != null && Arrays.asList(IDS).contains(id);
    }

    static String defaultId() {
        return IDS[0];
    }

    /**
     * Returns a copy, so callers cannot reorder IDS and break its pairing with METADATA.
     */
    static String[] optionIds() {
        return IDS.clone();
    }

    /**
     * The name is a fixed prefix plus the 1-based position, so IDS[2] gives the prefix followed by
     * "3"; an unknown or null id gives "".
     */
    static String displayName(String id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) return "公开线路" + (i + 1);
        }
        return "";
    }

    static Metadata metadata(String id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) return METADATA[i];
        }
        throw new IllegalArgumentException("public_node_id_invalid");
    }

    /**
     * An unknown id throws inside metadata before any source lookup.
     */
    static Source sourceForNode(String id) {
        String sourceId = metadata(id).sourceId;
        if (ORIGINAL_SOURCE.id.equals(sourceId)) return ORIGINAL_SOURCE;
        if (ADDITIONAL_SOURCE.id.equals(sourceId)) return ADDITIONAL_SOURCE;
        throw new IllegalArgumentException("public_source_invalid");
    }

    private static Source sourceById(String sourceId) {
        if (ORIGINAL_SOURCE.id.equals(sourceId)) return ORIGINAL_SOURCE;
        if (ADDITIONAL_SOURCE.id.equals(sourceId)) return ADDITIONAL_SOURCE;
        throw new IllegalArgumentException("public_source_invalid");
    }

    /**
     * Fetches a source over the given Network with 4-second timeouts. The text reaches the cache
     * only inside request.commit. The disconnect action is attached to the request before the
     * connection is used and detached in finally, before the final disconnect.
     */
    void preload(String sourceId, Network network, TcpNodePreselection.Request request) throws Exception {
        Source source = sourceById(sourceId);
        request.check();
        HttpsURLConnection connection =
                (HttpsURLConnection) network.openConnection(new URL(source.url));
        AutoCloseable closeable = connection::disconnect;
        request.attach(closeable);
        try {
            request.check();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setUseCaches(false);
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("public_source_http_failed");
            }
            String text;
            try (InputStream input = connection.getInputStream()) {
                // Reading stops with "cancelled" as soon as request.valid() turns false.
                text = readSource(input, source, () -> !request.valid());
            }
            request.commit(() -> sourceCache.put(source.id, text));
        } finally {
            request.detach(closeable);
            connection.disconnect();
        }
    }

    /**
     * Cache-only counterpart of load: if preload has not stored this node's source, it throws
     * "public_source_unavailable". It resolves the host through the given Network, calls
     * request.check between steps and throws plain exceptions rather than
     * ProfileLoadDiagnostic.Failure.
     */
    JSONObject loadPreselection(
            String id, Network network, TcpNodePreselection.Request request) throws Exception {
        Source source = sourceForNode(id);
        request.check();
        String text = sourceCache.get(source.id);
        if (text == null) throw new IllegalStateException("public_source_unavailable");
        // Lines are split on LF or CRLF and trimmed before hashing, as the IDS comment describes;
        // the first matching line is used.
        for (String line : text.split("\\r?\\n")) {
            request.check();
            String trimmed = line.trim();
            if (!id.equals(hashId(trimmed))) continue;
            JSONObject profile = parse(trimmed);
            request.check();
            InetAddress[] addresses = network.getAllByName(profile.getString("server"));
            request.check();
            if (addresses.length == 0) throw new IllegalStateException("public_node_dns_failed");
            InetAddress resolved = addresses[0];
            // Every resolved address must be public. The last IPv4 address replaces the first
            // entry, so for [v6, v4a, v4b] the result is v4b, and IPv6 is used only when no IPv4
            // address exists.
            for (InetAddress address : addresses) {
                if (!publicAddress(address)) throw new IllegalStateException("public_node_nonpublic");
                if (address.getAddress().length == 4) resolved = address;
            }
            // The host becomes the checked literal address, so the connection cannot resolve to a
            // different one later.
            profile.put("server", resolved.getHostAddress());
            if (!NodeProfileValidator.isValid("shadowsocks", profile)) {
                throw new IllegalStateException("public_node_format_invalid");
            }
            return profile;
        }
        throw new IllegalStateException("public_node_changed_or_missing");
    }

    /**
     * Sets the flag that load and readSource poll, and disconnects any live connection so that a
     * header wait or blocked read in load fails.
     */
    void cancel() {
        cancelled = true;
        HttpsURLConnection current = active;
        if (current != null) current.disconnect();
    }

    JSONObject load(String id, BooleanSupplier requestInvalid) throws Exception {
        return load(id, requestInvalid, null);
    }

    /**
     * On a cache miss, fetches with the default network and 10-second timeouts, then runs the same
     * match, parse, resolve and validate steps as loadPreselection. Phase marks go to diagnostic
     * when one is given. Errors from parse and DNS are mapped to Failure codes.
     */
    JSONObject load(String id, BooleanSupplier requestInvalid, ProfileLoadDiagnostic diagnostic) throws Exception {
        Source source = sourceForNode(id);
        if (diagnostic != null) diagnostic.source(source.id);
        // Clearing the flag here means a cancel issued before this call has no effect.
        cancelled = false;
        HttpsURLConnection connection = null;
        try {
            String text = sourceCache.get(source.id);
            if (text == null) {
                if (diagnostic != null) diagnostic.mark(ProfileLoadDiagnostic.Phase.fetch_begin);
                connection = (HttpsURLConnection) new URL(source.url).openConnection();
                // Published before the first blocking call, so that cancel can disconnect it.
                active = connection;
                if (requestInvalid.getAsBoolean()) throw new ProfileLoadDiagnostic.Failure("cancelled");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                if (diagnostic != null) {
                    diagnostic.status(status);
                    diagnostic.mark(ProfileLoadDiagnostic.Phase.header_return);
                }
                if (status != 200) throw new ProfileLoadDiagnostic.Failure("public_source_http_failed");
                try (InputStream input = connection.getInputStream()) {
                    text = readSource(
                            input, source, requestInvalid, diagnostic);
                }
                // The text is cached only after a complete read, so a failed fetch leaves no entry
                // and the next call fetches again.
                sourceCache.put(source.id, text);
            } else if (diagnostic != null) {
                diagnostic.mark(ProfileLoadDiagnostic.Phase.cache_hit);
            }
            if (diagnostic != null) diagnostic.mark(ProfileLoadDiagnostic.Phase.match_begin);
            for (String line : text.split("\\r?\\n")) {
                if (cancelled || requestInvalid.getAsBoolean()) {
                    throw new ProfileLoadDiagnostic.Failure("cancelled");
                }
                String trimmed = line.trim();
                if (!id.equals(hashId(trimmed))) continue;
                if (diagnostic != null) {
                    diagnostic.matched(true);
                    diagnostic.mark(ProfileLoadDiagnostic.Phase.match_return);
                    diagnostic.mark(ProfileLoadDiagnostic.Phase.parse_begin);
                }
                final JSONObject parsed;
                // Only these three exception types map to "public_node_format_invalid"; any other
                // exception from parse propagates unchanged.
                try {
                    parsed = parse(trimmed);
                } catch (IllegalArgumentException
                        | java.net.URISyntaxException
                        | org.json.JSONException parseError) {
                    throw new ProfileLoadDiagnostic.Failure("public_node_format_invalid");
                }
                if (diagnostic != null) {
                    diagnostic.mark(ProfileLoadDiagnostic.Phase.parse_return);
                    diagnostic.mark(ProfileLoadDiagnostic.Phase.dns_begin);
                }
                final InetAddress[] addresses;
                try {
                    // Uses the default resolver, unlike loadPreselection, which uses its Network.
                    addresses = InetAddress.getAllByName(parsed.getString("server"));
                } catch (java.net.UnknownHostException dnsError) {
                    throw new ProfileLoadDiagnostic.Failure("public_node_dns_failed");
                }
                if (diagnostic != null) diagnostic.mark(ProfileLoadDiagnostic.Phase.dns_return);
                if (addresses.length == 0) throw new ProfileLoadDiagnostic.Failure("public_node_dns_failed");
                InetAddress selected = addresses[0];
                for (InetAddress address : addresses) {
                    if (!publicAddress(address)) throw new ProfileLoadDiagnostic.Failure("public_node_nonpublic");
                    if (address.getAddress().length == 4) selected = address;
                }
                // Checked again after the DNS wait, so a cancellation that arrives during the
                // lookup stops the load before a profile is returned.
                if (cancelled || requestInvalid.getAsBoolean()) {
                    throw new ProfileLoadDiagnostic.Failure("cancelled");
                }
                parsed.put("server", selected.getHostAddress());
                if (diagnostic != null) diagnostic.mark(ProfileLoadDiagnostic.Phase.validate_begin);
                if (!NodeProfileValidator.isValid("shadowsocks", parsed)) {
                    throw new ProfileLoadDiagnostic.Failure("public_node_format_invalid");
                }
                if (diagnostic != null) {
                    diagnostic.mark(ProfileLoadDiagnostic.Phase.validate_return);
                    diagnostic.mark(ProfileLoadDiagnostic.Phase.load_return);
                }
                return parsed;
            }
            if (diagnostic != null) {
                diagnostic.matched(false);
                diagnostic.mark(ProfileLoadDiagnostic.Phase.match_return);
            }
            throw new ProfileLoadDiagnostic.Failure("public_node_changed_or_missing");
        } finally {
            // Runs on every path; on a cache hit, connection stays null and only active is
            // cleared.
            active = null;
            if (connection != null) connection.disconnect();
        }
    }

    private String readSource(
            InputStream input,
            Source source,
            BooleanSupplier requestInvalid) throws Exception {
        return readSource(input, source, requestInvalid, null);
    }

    /**
     * Reads chunks of up to 4096 bytes into memory, checks for cancellation before and after each
     * read, and decodes the bytes as UTF-8 at end of stream. With maxBytes 262144 and 262144 bytes
     * already buffered, the request size is min(4096, 1) = 1. One more byte then gives 1 > 0 and
     * "public_source_too_large", while end of stream returns exactly the limit.
     */
    private String readSource(
            InputStream input,
            Source source,
            BooleanSupplier requestInvalid,
            ProfileLoadDiagnostic diagnostic) throws Exception {
        if (diagnostic != null) {
            diagnostic.mark(ProfileLoadDiagnostic.Phase.read_begin);
            diagnostic.bytes(0);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            if (cancelled || requestInvalid.getAsBoolean()) {
                throw new ProfileLoadDiagnostic.Failure("cancelled");
            }
            // Asks for one byte past the limit so an oversized source is detected.
            int read = input.read(
                    buffer, 0, Math.min(buffer.length, source.maxBytes - output.size() + 1));
            if (read == -1) {
                if (diagnostic != null) {
                    diagnostic.mark(ProfileLoadDiagnostic.Phase.read_return);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
            // The reported count includes a chunk that the size check may still reject.
            if (diagnostic != null) diagnostic.bytes(output.size() + read);
            if (cancelled || requestInvalid.getAsBoolean()) {
                throw new ProfileLoadDiagnostic.Failure("cancelled");
            }
            if (read > source.maxBytes - output.size()) {
                throw new ProfileLoadDiagnostic.Failure("public_source_too_large");
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Produces twelve lowercase hex characters, the same form as IDS; "& 0xff" keeps negative
     * bytes from sign-extending.
     */
    private static String hashId(String line) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(line.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            text.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
        }
        return text.toString();
    }

    private static JSONObject parse(String line) throws Exception {
        if (!line.startsWith("ss://")) throw new IllegalArgumentException("invalid_ss");
        String payload = line.substring(5).split("#", 2)[0];
        if (payload.contains("?")) throw new IllegalArgumentException("plugins_unsupported");
        if (!payload.contains("@")) payload = decodeBase64(payload);
        // lastIndexOf lets '@' appear inside the password; a value below 1 rejects both a missing
        // and an empty userinfo.
        int separator = payload.lastIndexOf('@');
        if (separator < 1) throw new IllegalArgumentException("invalid_ss");
        String userInfo = payload.substring(0, separator);
        if (!userInfo.contains(":")) userInfo = decodeBase64(userInfo);
        // indexOf ends the method at the first ':', so the password may itself contain colons.
        int methodSeparator = userInfo.indexOf(':');
        if (methodSeparator < 1) throw new IllegalArgumentException("invalid_ss");
        URI uri = new URI("ss://" + payload.substring(separator + 1));
        String host = uri.getHost();
        // Rejects a second userinfo, a missing port (getPort gives -1), a port out of range, and
        // any path other than empty or "/".
        if (host == null || uri.getRawUserInfo() != null || uri.getPort() < 1 || uri.getPort() > 65535
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))) {
            throw new IllegalArgumentException("invalid_ss_endpoint");
        }
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        if (host.equalsIgnoreCase("localhost") || host.endsWith(".localhost")) {
            throw new IllegalArgumentException("nonpublic_endpoint");
        }
        // '+' is escaped first so URLDecoder keeps it literal instead of turning it into a space;
        // percent escapes are still decoded.
        String password = URLDecoder.decode(
                userInfo.substring(methodSeparator + 1).replace("+", "%2B"),
                StandardCharsets.UTF_8.name());
        JSONObject profile = new JSONObject().put("server", host).put("server_port", uri.getPort())
                .put("method", userInfo.substring(0, methodSeparator)).put("password", password);
        if (!NodeProfileValidator.isValid("shadowsocks", profile)) {
            throw new IllegalArgumentException("invalid_ss");
        }
        return profile;
    }

    private static String decodeBase64(String value) {
        // Maps the URL-safe alphabet to the standard one and pads to a multiple of 4, so a
        // 10-character value gets two '='. Characters outside the alphabet make the decoder throw
        // IllegalArgumentException.
        String normalized = value.replace('-', '+').replace('_', '/');
        while (normalized.length() % 4 != 0) normalized += "=";
        return new String(
                Base64.getDecoder().decode(normalized), StandardCharsets.UTF_8);
    }

    // Accepts only global unicast addresses; private, shared, reserved and documentation ranges are rejected.
    static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] bytes = address.getAddress();
        if (bytes.length == 4) {
            int a = bytes[0] & 255;
            int b = bytes[1] & 255;
            int c = bytes[2] & 255;
            // a >= 224 covers multicast and every address above it.
            if (a == 0 || a == 10 || a == 127 || a >= 224) return false;
            if (a == 100 && b >= 64 && b <= 127) return false;
            if (a == 169 && b == 254) return false;
            if (a == 172 && b >= 16 && b <= 31) return false;
            if (a == 192 && (b == 168 || (b == 0 && (c == 0 || c == 2)))) return false;
            if (a == 198 && (b == 18 || b == 19 || (b == 51 && c == 100))) return false;
            // Rejects only 203.0.113.x here; any other IPv4 address that reaches this line is
            // public.
            return a != 203 || b != 0 || c != 113;
        }
        // IPv6 passes only when its top three bits are 001, which (first byte & 224) == 32 tests.
        // Prefixes 2002 and 2001:db8, and 2001 with a third byte of 0 and a fourth byte of 31 or
        // less, are still rejected; for example, bytes 32, 1, 13, 184 give false.
        if (bytes.length == 16 && (bytes[0] & 224) == 32) {
            return !((bytes[0] & 255) == 32 && (bytes[1] & 255) == 2
                    || (bytes[0] & 255) == 32 && (bytes[1] & 255) == 1
                    && ((bytes[2] & 255) == 13 && (bytes[3] & 255) == 184
                    || (bytes[2] & 255) == 0 && (bytes[3] & 255) <= 31));
        }
        // IPv6 outside that prefix, and any other address length, is rejected.
        return false;
    }
}
