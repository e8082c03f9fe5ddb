/*
 * Validates a URL string for navigation. The result either carries the accepted URL with its
 * scheme lowercased, or an empty URL with a rejection reason. parse first screens raw characters
 * and percent-encoded control bytes. It then uses java.net.URI to require an absolute,
 * hierarchical http or https URL with no user info, and checks the host, the IPv4 form, any
 * bracketed literal and the port by hand. Every rejection goes through reject, and URI or number
 * parsing errors become invalid_url.
 */
package com.example.vpnpreview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class NavigationRequest {
    public final boolean accepted;
    public final String url;
    public final String reason;

    public NavigationRequest(String url, String reason, boolean accepted) {
        this.accepted = accepted;
        this.url = url;
        this.reason = reason;
    }

    public static NavigationRequest parse(String value) {
        // A null value, an empty value or one longer than 8192 characters is rejected before any
        // scanning.
        if (value == null || value.isEmpty() || value.length() > 8192) {
            return reject("invalid_url");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // A single control, whitespace, space-separator or format character, backslash or
            // surrogate half fails the whole URL, so characters outside the BMP are refused as
            // well.
            if (Character.isISOControl(character)
                    || Character.isWhitespace(character)
                    || Character.isSpaceChar(character)
                    || Character.getType(character) == Character.FORMAT
                    || character == '\\' || Character.isSurrogate(character)) {
                return reject("invalid_url");
            }
        }
        // Percent-encoded control characters are refused as well.
        if (value.matches("(?is).*%(?:0[0-9a-f]|1[0-9a-f]|7f).*$")) {
            return reject("invalid_url");
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (scheme == null || (!"https".equalsIgnoreCase(scheme)
                    && !"http".equalsIgnoreCase(scheme))) {
                return reject("unsupported_scheme");
            }
            if (!uri.isAbsolute() || uri.isOpaque()
                    || uri.getRawUserInfo() != null) {
                return reject("invalid_url");
            }
            String authority = uri.getRawAuthority();
            String host = uri.getHost();
            // These checks run on the raw authority, so an encoded "@" or any percent escape in
            // the host part is refused.
            if (authority == null || host == null || authority.indexOf('@') >= 0
                    || authority.indexOf('%') >= 0) {
                return reject("invalid_authority");
            }
            // One trailing dot is dropped before the comparisons, so
            // "APPASSETS.androidplatform.net." is still caught as the local shell host.
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (normalizedHost.endsWith(".")) {
                normalizedHost = normalizedHost.substring(
                        0, normalizedHost.length() - 1);
            }
            if (normalizedHost.equals("appassets.androidplatform.net")
                    || normalizedHost.endsWith(".appassets.androidplatform.net")) {
                return reject("local_shell_url");
            }
            String port = null;
            // Bracketed hosts skip the label checks. The port is the text after "]:", and anything
            // else after "]" is rejected.
            if (host.toLowerCase(Locale.ROOT).startsWith("[")) {
                int close = authority.indexOf(']');
                if (close < 0) return reject("invalid_authority");
                String suffix = authority.substring(close + 1);
                if (!suffix.isEmpty() && !suffix.startsWith(":")) {
                    return reject("invalid_authority");
                }
                if (!suffix.isEmpty()) port = suffix.substring(1);
            } else {
                if (normalizedHost.isEmpty() || normalizedHost.length() > 253) {
                    return reject("invalid_authority");
                }
                // Splitting with -1 keeps empty labels, so "a..b" or a host with a leading dot
                // fails the label pattern.
                for (String label : normalizedHost.split("\\.", -1)) {
                    if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                        return reject("invalid_authority");
                    }
                }
                if (normalizedHost.matches("[0-9.]+")) {
                    String[] octets = normalizedHost.split("\\.", -1);
                    if (octets.length != 4) return reject("invalid_authority");
                    for (String octet : octets) {
                        if (octet.length() > 3
                                || octet.length() > 1 && octet.startsWith("0")
                                || Integer.parseInt(octet) > 255) {
                            return reject("invalid_authority");
                        }
                    }
                }
                int colon = authority.indexOf(':');
                if (colon >= 0) port = authority.substring(colon + 1);
            }
            // Example: ports "0" and "65536" fail the range, "443" passes, and "8a" fails the
            // digit pattern.
            if (port != null && (
                    !port.matches("[0-9]{1,5}")
                            || Integer.parseInt(port) < 1
                            || Integer.parseInt(port) > 65535)) {
                return reject("invalid_port");
            }
            String canonical = scheme.toLowerCase(Locale.ROOT)
                    + value.substring(scheme.length());
            return new NavigationRequest(canonical, "", true);
        } catch (URISyntaxException | NumberFormatException ignored) {
            return reject("invalid_url");
        }
    }

    public static NavigationRequest reject(String reason) {
        return new NavigationRequest("", reason, false);
    }
}
