/*
 * Decides whether a JSON node profile in one of three formats is acceptable, and returns false for
 * anything not explicitly permitted. isValid picks the per-format check from the format string.
 * Each check builds on shared helpers for key sets, bounded integers, IP literals, hostnames, CIDR
 * lists and printable text. JSON access errors and Base64 or number parsing failures surface as
 * exceptions that only isValid turns into false, so callers should go through isValid rather than
 * the per-format methods. The class holds no state.
 */
package com.example.vpnpreview;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Deny-by-default validation of node profile shapes. */
abstract class NodeProfileValidator {
    /**
     * Accepts any subset of the allowed names, including an empty object, so required keys must be
     * checked separately.
     */
    public static boolean allowedKeys(JSONObject object, String... allowed) {
        HashSet<String> set = new HashSet<>(Arrays.asList(allowed));
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) if (!set.contains(keys.next())) return false;
        return true;
    }

    /**
     * The one-to-five-digit pattern keeps parseInt from overflowing and rejects signs, spaces and
     * empty text. Leading zeros pass: '007' with range 0..255 gives 7.
     */
    public static boolean boundedInteger(String value, int min, int max) {
        if (!value.matches("[0-9]{1,5}")) return false;
        int parsed = Integer.parseInt(value);
        return parsed >= min && parsed <= max;
    }

    /**
     * An unrecognised format, including null, falls through to false. JSONException from a missing
     * key and IllegalArgumentException from bad Base64 or numbers are also turned into false.
     */
    public static boolean isValid(String format, JSONObject profile) {
        try {
            if (profile == null) return false;
            if ("shadowsocks".equals(format)) return validShadowsocks(profile);
            if ("trojan".equals(format)) return validTrojan(profile);
            if ("wireguard".equals(format)) return validWireGuard(profile);
        } catch (JSONException | IllegalArgumentException ignored) {
        }
        return false;
    }

    public static boolean numericAddress(String host) {
        // A colon selects the IPv6 path. The character check bars dots, brackets and zone suffixes
        // before the text reaches InetAddress, and only a 16-byte result counts, so anything Java
        // returns as a four-byte address fails.
        if (host.contains(":")) {
            if (!host.matches("[0-9a-fA-F:]+")) return false;
            InetAddress address;
            try { address = InetAddress.getByName(host); } catch (Exception ex) { return false; }
            return address.getAddress().length == 16;
        }
        // The -1 limit keeps trailing empty parts, so '1.2.3.' yields four parts whose last one
        // fails the digit check.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) if (!boundedInteger(part, 0, 255)) return false;
        return true;
    }

    /**
     * Equal sizes plus every key being expected means the key set matches exactly, since JSON
     * object keys are unique.
     */
    public static boolean onlyKeys(JSONObject profile, String... required) {
        HashSet<String> expected = new HashSet<>(Arrays.asList(required));
        if (profile.length() != required.length) return false;
        Iterator<String> actual = profile.keys();
        while (actual.hasNext()) if (!expected.contains(actual.next())) return false;
        return true;
    }

    /**
     * Length counts UTF-16 units, and any control character, including tab and newline, fails the
     * text.
     */
    public static boolean safeText(int max, String value) {
        if (value.isEmpty() || value.length() > max) return false;
        for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return false;
        return true;
    }

    public static boolean validHost(String host) {
        if (host.length() > 253 || host.isEmpty()) return false;
        if (host.contains(":")) return numericAddress(host);
        if (host.matches("[0-9.]+")) return numericAddress(host);
        // Each label is 1 to 63 letters, digits or inner hyphens. The -1 split keeps empty labels,
        // so a trailing dot or '..' fails.
        String[] labels = host.split("\\.", -1);
        for (String label : labels) {
            if (label.length() > 63 || !label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?")) return false;
        }
        return true;
    }

    public static boolean validNetworks(String value) {
        for (String network : value.split(",", -1)) {
            String[] parts = network.trim().split("/", -1);
            if (parts.length != 2 || !numericAddress(parts[0])) return false;
            int max = parts[0].contains(":") ? 128 : 32;
            if (!boundedInteger(parts[1], 0, max)) return false;
        }
        return true;
    }

    public static boolean validShadowsocks(JSONObject profile) throws JSONException {
        if (!onlyKeys(profile, "server", "server_port", "method", "password")) return false;
        Object host = profile.get("server"); Object method = profile.get("method");
        Object password = profile.get("password"); Object port = profile.get("server_port");
        if (!(host instanceof String) || !(method instanceof String) || !(password instanceof String) || !(port instanceof Number)) return false;
        double value = ((Number) port).doubleValue();
        // Rejects fractional ports such as 443.5. NaN also fails because it never equals its own
        // rint value.
        if (value < 1 || value > 65535 || value != Math.rint(value) || !validHost((String) host)) return false;
        String pass = (String) password; if (pass.isEmpty() || pass.length() > 4096) return false;
        String cipher = (String) method;
        if (!Arrays.asList("aes-128-gcm", "aes-256-gcm", "chacha20-ietf-poly1305", "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305").contains(cipher)) return false;
        // For these ciphers every colon-separated part of the password must decode to the key
        // length: 16 bytes for the AES-128 variant, 32 for the other two. Invalid Base64 throws
        // and becomes false in isValid.
        if (cipher.startsWith("2022-")) {
            int keyLength = cipher.equals("2022-blake3-aes-128-gcm") ? 16 : 32;
            for (String chunk : pass.split(":", -1)) if (Base64.getDecoder().decode(chunk).length != keyLength) return false;
        }
        return true;
    }

    public static boolean validTrojan(JSONObject profile) throws JSONException {
        // allowedKeys lets transport be absent, while the type check below makes tls required.
        if (profile == null || !allowedKeys(profile, "server", "server_port", "password", "tls", "transport")) return false;
        Object host = profile.get("server"), port = profile.get("server_port");
        Object password = profile.get("password");
        Object tls = profile.get("tls");
        if (!(host instanceof String) || !validHost((String) host) || !(port instanceof Number) || !(password instanceof String) || !safeText(4096, (String) password) || !(tls instanceof JSONObject)) return false;
        double portNumber = ((Number) port).doubleValue();
        // Infinity and NaN are rejected explicitly before the range and whole-number checks.
        if (!Double.isFinite(portNumber) || portNumber < 1 || portNumber > 65535 || portNumber != Math.rint(portNumber)) return false;
        JSONObject tlsObject = (JSONObject) tls;
        // get throws when enabled, insecure or server_name is missing, so all three are
        // effectively required. enabled must be literally true and insecure literally false.
        if (!allowedKeys(tlsObject, "enabled", "insecure", "server_name", "alpn", "certificate_public_key_sha256") || !Boolean.TRUE.equals(tlsObject.get("enabled")) || !Boolean.FALSE.equals(tlsObject.get("insecure")) || !(tlsObject.get("server_name") instanceof String)) return false;
        String serverName = tlsObject.getString("server_name");
        if (!validHost(serverName) || serverName.equalsIgnoreCase("localhost")) return false;
        if (numericAddress(serverName)) {
            if (!serverName.equals(host)) return false;
            String[] octets = serverName.split("\\.", -1);
            if (octets.length != 4) return false;
            int[] address = new int[4];
            for (int i = 0; i < 4; i++) {
                if (!octets[i].matches("0|[1-9][0-9]{0,2}")) return false;
                address[i] = Integer.parseInt(octets[i]);
                if (address[i] > 255) return false;
            }
            int first = address[0], second = address[1], third = address[2];
            boolean privateOrReserved =
                first == 0 || first == 10 || first == 127 || first >= 224
                || (first == 100 && second >= 64 && second <= 127)
                || (first == 169 && second == 254)
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168)
                || (first == 192 && second == 0 && (third == 0 || third == 2))
                || (first == 192 && second == 88 && third == 99)
                || (first == 198 && (second == 18 || second == 19))
                || (first == 198 && second == 51 && third == 100)
                || (first == 203 && second == 0 && third == 113);
            if (privateOrReserved) return false;
        }

        // Pins are optional, but when present there must be one or two, each standard Base64 of
        // exactly 32 bytes.
        if (tlsObject.has("certificate_public_key_sha256")) {
            Object value = tlsObject.get("certificate_public_key_sha256");
            if (!(value instanceof JSONArray)) return false;
            JSONArray pins = (JSONArray) value;
            if (pins.length() < 1 || pins.length() > 2) return false;
            for (int i = 0; i < pins.length(); i++) {
                Object item = pins.get(i);
                if (!(item instanceof String)) return false;
                try {
                    byte[] decoded = Base64.getDecoder().decode((String) item);
                    // Re-encoding must reproduce the input, which rejects forms the decoder
                    // tolerates, such as a value missing its trailing padding.
                    if (decoded.length != 32
                            || !Base64.getEncoder().encodeToString(decoded).equals(item)) {
                        return false;
                    }
                } catch (IllegalArgumentException ex) {
                    return false;
                }
            }
        }

        if (tlsObject.has("alpn")) {
            Object value = tlsObject.get("alpn");
            if (!(value instanceof JSONArray)) return false;
            JSONArray protocols = (JSONArray) value;
            // One to eight protocol names, each 1 to 255 printable characters.
            if (protocols.length() < 1 || protocols.length() > 8) return false;
            for (int i = 0; i < protocols.length(); i++) {
                if (!(protocols.get(i) instanceof String) || !safeText(255, protocols.getString(i))) return false;
            }
        }

        if (profile.has("transport")) {
            Object value = profile.get("transport");
            if (!(value instanceof JSONObject)) return false;
            JSONObject transport = (JSONObject) value;
            // Only "ws" is accepted. get throws when type is absent, so type is required.
            if (!allowedKeys(transport, "type", "path", "headers") || !"ws".equals(transport.get("type"))) return false;
            if (transport.has("path") && !(transport.get("path") instanceof String)) return false;
            // A missing path defaults to '/', which passes the checks below.
            String path = transport.optString("path", "/");
            if (!safeText(2048, path) || !path.startsWith("/") || path.startsWith("//")
                    || path.contains("\\") || path.contains("#")) return false;
            // This early return ends validation, so any new check must be placed above the
            // transport block.
            if (!transport.has("headers")) return true;
            Object headers = transport.get("headers");
            if (!(headers instanceof JSONObject)) return false;
            JSONObject headerObject = (JSONObject) headers;
            // Host is the only header name permitted, and its value must pass validHost.
            if (!allowedKeys(headerObject, "Host")) return false;
            if (headerObject.has("Host")
                    && (!(headerObject.get("Host") instanceof String)
                    || !validHost(headerObject.getString("Host")))) return false;
        }
        return true;
    }

    public static boolean validWireGuard(JSONObject profile) throws JSONException {
        // The profile carries exactly one key, wgQuick, holding a string.
        if (!onlyKeys(profile, "wgQuick") || !(profile.get("wgQuick") instanceof String)) return false;
        String text = profile.getString("wgQuick");
        // Parser state: current section, whether the interface was seen, peer count, whether
        // Address and PrivateKey were seen, and the keys already used in the current section.
        String section = ""; boolean iface = false; int peers = 0; boolean address = false; boolean privateKey = false;
        HashSet<String> peerKeys = new HashSet<>();
        for (String raw : text.split("\\r?\\n")) {
            // Text after '#' is dropped. Base64 keys never contain '#', so key values survive
            // intact.
            String line = raw.split("#", 2)[0].trim();
            if (line.isEmpty()) continue;
            if (line.equals("[Interface]")) {
                // Only one [Interface] is allowed, and it must come before every [Peer].
                if (iface || peers > 0) return false;
                section = "Interface"; iface = true; peerKeys.clear();
                continue;
            }
            if (line.equals("[Peer]")) {
                // A peer section cannot open until the interface has both PrivateKey and Address.
                if (!privateKey || !address) return false;
                // A previous peer must be complete before the next one starts.
                if (!"Interface".equals(section) && !peerKeys.containsAll(Arrays.asList("PublicKey", "Endpoint", "AllowedIPs"))) return false;
                section = "Peer"; peers++; peerKeys.clear();
                continue;
            }
            // A key line outside any section, such as one before the first header, is rejected.
            if ((!"Interface".equals(section) || !iface) && (!"Peer".equals(section) || peers == 0)) return false;
            int split = line.indexOf('=');
            // split <= 0 rejects lines without '=' and lines with an empty key.
            if (split <= 0) return false;
            String key = line.substring(0, split).trim();
            String value = line.substring(split + 1).trim();
            // A repeated key within one section fails because the set add returns false.
            if (value.isEmpty() || !peerKeys.add(key)) return false;
            if ("Interface".equals(section)) {
                switch (key) {
                    case "PrivateKey":
                        // 43 Base64 characters plus '=' is the padded form of 32 bytes, and the
                        // decode confirms that length.
                        if (!value.matches("[A-Za-z0-9+/]{43}=") || Base64.getDecoder().decode(value).length != 32) return false;
                        privateKey = true; break;
                    case "Address":
                        if (!validNetworks(value)) return false;
                        address = true; break;
                    // DNS entries must be IP literals. Hostnames are not accepted.
                    case "DNS": for (String item : value.split(",", -1)) if (!numericAddress(item.trim())) return false; break;
                    case "MTU": if (!boundedInteger(value, 576, 65535)) return false; break;
                    case "ListenPort": if (!boundedInteger(value, 0, 65535)) return false; break;
                    default: return false;
                }
            } else {
                switch (key) {
                    case "PublicKey":
                    case "PresharedKey":
                        if (!(value.matches("[A-Za-z0-9+/]{43}=") && Base64.getDecoder().decode(value).length == 32)) return false;
                        break;
                    case "AllowedIPs": if (!validNetworks(value)) return false; break;
                    case "Endpoint":
                        // The last colon separates the port, so '[2001:db8::1]:51820' gives host
                        // '[2001:db8::1]' and port 51820.
                        int colon = value.lastIndexOf(':');
                        boolean endpointOk = colon >= 1 && boundedInteger(value.substring(colon + 1), 1, 65535);
                        // On a bad port the host becomes empty, which every branch below rejects.
                        String endpointHost = endpointOk ? value.substring(0, colon) : "";
                        // Brackets are stripped before checking. An unbracketed host containing a
                        // colon is rejected because its port boundary would be ambiguous.
                        if (endpointHost.startsWith("[") && endpointHost.endsWith("]")) {
                            endpointHost = endpointHost.substring(1, endpointHost.length() - 1);
                            endpointOk = validHost(endpointHost);
                        } else if (endpointHost.contains(":")) {
                            endpointOk = false;
                        } else {
                            endpointOk = validHost(endpointHost);
                        }
                        if (!endpointOk) return false;
                        break;
                    case "PersistentKeepalive": if (!boundedInteger(value, 0, 65535)) return false; break;
                    default: return false;
                }
            }
        }
        // peerKeys holds the last peer's keys here, so the final peer must also have PublicKey,
        // Endpoint and AllowedIPs.
        return peers > 0 && peerKeys.containsAll(Arrays.asList("PublicKey", "Endpoint", "AllowedIPs"));
    }

}
