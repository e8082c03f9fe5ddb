/*
 * Checks a server-supplied node catalog and holds its parts. StrictJson walks raw JSON text as a
 * grammar-only check and builds nothing. The static helpers check single values taken from parsed
 * JSONObject instances by type, shape and range. Every check signals failure by throwing
 * CatalogException with a short code, so callers see one exception type whatever failed. metrics
 * combines field checks with timestamp ordering against policy times, allowing a bounded clock
 * skew. Primary, Country and Snapshot are immutable holders.
 */
package com.example.vpnpreview;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

abstract class ServerManagedNodeCatalog {
    /**
     * 300_000 ms is five minutes. It is the most a checked timestamp may run past the reference
     * time it is compared against.
     */
    private static final long MAX_CLOCK_SKEW_MS = 300_000L;

    public static final class Primary {
        public final String nodeId;
        public final String protocol;
        public final String configRevision;
        public final long verifiedAt;

        public Primary(String nodeId, String protocol, String configRevision, long verifiedAt) {
            this.nodeId = nodeId;
            this.protocol = protocol;
            this.configRevision = configRevision;
            this.verifiedAt = verifiedAt;
        }
    }

    public static final class Country {
        public final String countryCode;
        public final String status;
        public final Primary primary;

        public Country(String code, String value, Primary selected) {
            countryCode = code;
            status = value;
            primary = selected;
        }
    }

    public static final class Snapshot {
        public final String generation;
        public final String contentHash;
        public final long generatedAt;
        public final long expiresAt;
        public final Map<String, Country> countries;

        /**
         * The map is copied into a new LinkedHashMap before it is wrapped, so later changes to the
         * caller's map are not seen, and the input's order is kept.
         */
        public Snapshot(String generation, String contentHash, long generatedAt, long expiresAt, LinkedHashMap<String, Country> values) {
            this.generation = generation;
            this.contentHash = contentHash;
            this.generatedAt = generatedAt;
            this.expiresAt = expiresAt;
            countries = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }
    }

    /**
     * Extending IllegalArgumentException keeps it unchecked, so helpers need no throws clause, and
     * any handler for IllegalArgumentException also catches it.
     */
    public static final class CatalogException extends IllegalArgumentException {
        public CatalogException(String message) { super(message); }
    }

    public static final class Metrics {}

    // Strict JSON syntax check: rejects duplicate keys, nesting deeper than 8 levels,
    // unpaired surrogates and malformed literals, numbers or escapes.
    public static final class StrictJson {
        public final String text;
        /**
         * at is the shared cursor that every method reads and advances; because it is never reset,
         * each instance checks its text only once.
         */
        public int at;

        public StrictJson(String input) { text = input; }

        /**
         * After the top-level value and any trailing whitespace, the cursor must sit exactly at
         * the end, so input such as "{}x" fails.
         */
        public final void check() {
            value(0);
            space();
            if (at != text.length()) throw new CatalogException("catalog_json");
        }

        public final void value(int depth) {
            // check starts at depth 0, and each object or array passes depth + 1 to its children.
            // Values may sit at depths 0 to 8: with nine nested arrays, the elements of the
            // innermost one would be at depth 9 and throw.
            if (depth > 8) throw new CatalogException("catalog_depth");
            space();
            if (at >= text.length()) throw new CatalogException("catalog_json");
            char first = text.charAt(at);
            if (first == '{') {
                at++;
                HashSet<String> keys = new HashSet<>();
                // A comma followed by "}" fails, because quoted then expects an opening quote.
                if (eat('}')) return;
                do {
                    // quoted does not skip whitespace itself, so leading space before a key must
                    // be consumed here.
                    space();
                    String key = quoted();
                    if (!keys.add(key)) throw new CatalogException("catalog_duplicate_key");
                    if (!eat(':')) throw new CatalogException("catalog_json");
                    value(depth + 1);
                } while (eat(','));
                if (!eat('}')) throw new CatalogException("catalog_json");
            } else if (first == '[') {
                at++;
                if (eat(']')) return;
                // "[1,]" fails because the value after the comma meets "]" and falls through to
                // number, which finds no digit.
                do value(depth + 1); while (eat(','));
                if (!eat(']')) throw new CatalogException("catalog_json");
            } else if (first == '"') {
                quoted();
            } else if (first == 't') literal("true");
            else if (first == 'f') literal("false");
            else if (first == 'n') literal("null");
            else number();
        }

        /**
         * Whitespace is consumed even when the expected character is not found, which the callers
         * rely on between tokens.
         */
        public final boolean eat(char expected) {
            space();
            if (at < text.length() && text.charAt(at) == expected) {
                at++;
                return true;
            }
            return false;
        }

        public final void space() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        }

        /**
         * Only the prefix is matched, so "truex" passes here, and the leftover "x" is rejected by
         * the caller's next eat or by the end-of-text check.
         */
        public final void literal(String expected) {
            if (!text.startsWith(expected, at)) throw new CatalogException("catalog_json");
            at += expected.length();
        }

        public final String quoted() {
            // The cursor moves past the opening character as part of the test.
            if (at >= text.length() || text.charAt(at++) != '"') throw new CatalogException("catalog_json");
            StringBuilder result = new StringBuilder();
            while (at < text.length()) {
                char character = text.charAt(at++);
                if (character == '"') {
                    validateJsonUtf16(result);
                    return result.toString();
                }
                // Raw control characters below 0x20 must appear escaped.
                if (character < 0x20) throw new CatalogException("catalog_json");
                if (character != '\\') {
                    result.append(character);
                    continue;
                }
                if (at >= text.length()) throw new CatalogException("catalog_json");
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case '"': result.append('"'); break;
                    case '\\': result.append('\\'); break;
                    case '/': result.append('/'); break;
                    case 'b': result.append('\b'); break;
                    case 'f': result.append('\f'); break;
                    case 'n': result.append('\n'); break;
                    case 'r': result.append('\r'); break;
                    case 't': result.append('\t'); break;
                    case 'u':
                        int value = 0;
                        // Exactly four hex digits are read, in either case; for example "00e9"
                        // builds 0, 0, 14, then 14*16+9 = 233.
                        for (int i = 0; i < 4; i++) {
                            if (at >= text.length()) throw new CatalogException("catalog_json");
                            char hex = text.charAt(at++);
                            int digit;
                            if (hex >= '0' && hex <= '9') digit = hex - '0';
                            else if (hex >= 'a' && hex <= 'f') digit = hex - 'a' + 10;
                            else if (hex >= 'A' && hex <= 'F') digit = hex - 'A' + 10;
                            else digit = -1;
                            if (digit < 0) throw new CatalogException("catalog_json");
                            value = value * 16 + digit;
                        }
                        result.append((char) value);
                        break;
                    default: throw new CatalogException("catalog_json");
                }
            }
            // The text ended before a closing quote.
            throw new CatalogException("catalog_json");
        }

        private static void validateJsonUtf16(StringBuilder value) {
            for (int i = 0; i < value.length(); i++) {
                char unit = value.charAt(i);
                if (Character.isHighSurrogate(unit)) {
                    i++;
                    if (i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) {
                        throw new CatalogException("catalog_json");
                    }
                } else if (Character.isLowSurrogate(unit)) {
                    throw new CatalogException("catalog_json");
                }
            }
        }

        private void number() {
            int start = at;
            if (at < text.length() && text.charAt(at) == '-') at++;
            // An optional minus must be followed by a digit, so numbers starting with "+" or "."
            // are rejected.
            if (!digit()) throw new CatalogException("catalog_json");
            // A leading zero ends the integer part, so in "[01]" the "1" is left over and the
            // closing-bracket check fails.
            if (text.charAt(at) == '0') at++;
            else while (digit()) at++;
            if (at < text.length() && text.charAt(at) == '.') {
                at++;
                if (!digit()) throw new CatalogException("catalog_json");
                while (digit()) at++;
            }
            if (at < text.length() && (text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
                at++;
                if (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) at++;
                if (!digit()) throw new CatalogException("catalog_json");
                while (digit()) at++;
            }
            // The limit covers the whole token, including sign, fraction and exponent.
            if (at - start > 40) throw new CatalogException("catalog_json");
        }

        public final boolean digit() { return at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9'; }
    }

    public static Metrics metrics(Object value, long policyGeneratedAt, long verifiedAt,
            long policyExpiresAt) {
        if (!(value instanceof JSONObject)) throw new CatalogException("catalog_metrics");
        JSONObject object = (JSONObject) value;
        // All eight keys must be present, with no extras.
        keys(object, "sampleCount", "successCount", "successRate", "p95LatencyMs",
                "throughputMbps", "throughputMeasured", "firstCheckedAt", "lastCheckedAt");
        // finiteNumber already rejects non-numbers, NaN, infinity and negatives, so the ranges
        // below only need upper bounds and whole-number checks.
        double sampleCount = finiteNumber(object.opt("sampleCount"));
        double successCount = finiteNumber(object.opt("successCount"));
        double successRate = finiteNumber(object.opt("successRate"));
        double p95LatencyMs = finiteNumber(object.opt("p95LatencyMs"));
        // The counts must be whole numbers, with 1 ≤ successCount ≤ sampleCount ≤ 1,000,000, and
        // the rate must equal their ratio within 1e-6. For example, 9 of 10 passes with a rate of
        // 0.9000005 but fails with 0.901.
        if (sampleCount < 1 || sampleCount > 1_000_000 || sampleCount != Math.rint(sampleCount)
                || successCount < 1 || successCount > sampleCount
                || successCount != Math.rint(successCount) || successRate > 1
                || Math.abs(successRate - successCount / sampleCount) > 0.000001
                || p95LatencyMs > 120_000) {
            throw new CatalogException("catalog_metrics");
        }
        Object measured = object.opt("throughputMeasured");
        Object throughput = object.opt("throughputMbps");
        // throughputMeasured must be a real Boolean. When true, throughput must be a finite number
        // from 0 to 1,000,000; when false, it must be JSON null.
        if (!(measured instanceof Boolean)) throw new CatalogException("catalog_metrics");
        if (((Boolean) measured).booleanValue()) {
            if (finiteNumber(throughput) > 1_000_000) {
                throw new CatalogException("catalog_metrics");
            }
        } else if (throughput != JSONObject.NULL) {
            throw new CatalogException("catalog_metrics");
        }
        long firstCheckedAt = timestamp(object.opt("firstCheckedAt"));
        long lastCheckedAt = timestamp(object.opt("lastCheckedAt"));
        // firstCheckedAt must not be after lastCheckedAt. lastCheckedAt may pass the policy
        // generation and expiry times by at most MAX_CLOCK_SKEW_MS. verifiedAt must lie between
        // the two check times, again with only that skew allowed after the last. For example, a
        // last check 200,000 ms after generation passes, but 400,000 ms fails.
        if (firstCheckedAt > lastCheckedAt
                || lastCheckedAt > policyGeneratedAt
                        && lastCheckedAt - policyGeneratedAt > MAX_CLOCK_SKEW_MS
                || lastCheckedAt > policyExpiresAt
                        && lastCheckedAt - policyExpiresAt > MAX_CLOCK_SKEW_MS
                || verifiedAt < firstCheckedAt
                || verifiedAt > lastCheckedAt
                        && verifiedAt - lastCheckedAt > MAX_CLOCK_SKEW_MS) {
            throw new CatalogException("catalog_metrics_time");
        }
        return new Metrics();
    }

    public static String string(Object value) {
        if (!(value instanceof String)) throw new CatalogException("catalog_type");
        return (String) value;
    }

    /**
     * With distinct field names, an equal count plus membership of every key means the object has
     * exactly these keys, none missing and none extra.
     */
    public static void keys(JSONObject object, String... fields) {
        if (object.length() != fields.length) throw new CatalogException("catalog_fields");
        HashSet<String> allowed = new HashSet<>();
        Collections.addAll(allowed, fields);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) {
            throw new CatalogException("catalog_fields");
        }
    }

    public static String token(Object value) {
        String result = string(value);
        // matches tests the whole string, so any character outside the set, or a length of 0 or
        // over 80, fails.
        if (!result.matches("[A-Za-z0-9_-]{1,80}")) throw new CatalogException("catalog_token");
        return result;
    }

    public static long timestamp(Object value) {
        String result = string(value);
        // Whole seconds are required, with an optional 1 to 9 fraction digits and either "Z" or a
        // ±hh:mm offset.
        if (result.length() > 40 || !result.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
                        + "(\\.[0-9]{1,9})?(Z|[+-][0-9]{2}:[0-9]{2})")) {
            throw new CatalogException("catalog_time");
        }
        // Text that fits the pattern but names an impossible time, such as month 13, fails parsing
        // and becomes catalog_time. The negative-time error thrown inside is caught and rethrown
        // with the same code.
        try {
            long milliseconds = Instant.parse(result).toEpochMilli();
            if (milliseconds < 0) throw new CatalogException("catalog_time");
            return milliseconds;
        } catch (Exception rejected) {
            throw new CatalogException("catalog_time");
        }
    }

    public static double finiteNumber(Object value) {
        // Any Number subclass is accepted and compared through doubleValue; a Boolean or String is
        // not a Number and fails.
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
                || ((Number) value).doubleValue() < 0) {
            throw new CatalogException("catalog_metrics");
        }
        return ((Number) value).doubleValue();
    }

    public static String protocol(Object value) {
        String result = string(value);
        // The match is exact and case-sensitive against six names.
        if (!"shadowsocks".equals(result) && !"trojan".equals(result) && !"vmess".equals(result)
                && !"vless".equals(result) && !"wireguard".equals(result) && !"hysteria2".equals(result)) {
            throw new CatalogException("catalog_protocol");
        }
        return result;
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, two per byte; Character.forDigit
     * yields lowercase, so byte 0xAB becomes "ab".
     */
    public static String hash(byte[] value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder result = new StringBuilder(64);
        for (byte item : digest) {
            int unsigned = item & 0xff;
            result.append(Character.forDigit(unsigned >>> 4, 16));
            result.append(Character.forDigit(unsigned & 0x0f, 16));
        }
        return result.toString();
    }
}
