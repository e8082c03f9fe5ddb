/*
 * Loads a short list of recently used route hints from storage and accepts it only if the whole
 * record passes strict validation. The constructor reads the stored text once and hands it to
 * decode; any exception leaves entries empty, so a malformed or oversized record counts as having
 * no hints. decode first runs StrictJson over the entire text to enforce grammar, unique keys and
 * a nesting limit. It then parses the text again with JSONTokener and checks each entry against
 * the allowed id set and fixed ranges.
 */
package com.example.vpnpreview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class RecentRouteHints {
    public interface Storage {
        String read();

        /** Stores the hint text; true once it is saved. Read-only storage saves nothing. */
        default boolean write(String value) {
            return false;
        }
    }

    public static final class Entry {
    }

    /**
     * Keyed by route id in the order the ids appeared; filled only by decode, and cleared when any
     * entry fails, so entries stored before the failing one don't survive.
     */
    public final LinkedHashMap entries = new LinkedHashMap();
    /**
     * Must be assigned before decode runs, because decode checks every id against it; that is why
     * it is set ahead of the try.
     */
    public final HashSet allowed;

    public RecentRouteHints(Storage storage, String[] allowedIds) {
        allowed = new HashSet(Arrays.asList(allowedIds));
        try {
            decode(storage.read());
        } catch (Exception ignored) {
            entries.clear();
        }
    }

    /**
     * Only boxed integer types are accepted, so 1.0 or "1" throw, and that throw rejects the whole
     * record.
     */
    public static long integer(Object value) {
        if (!(value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte)) {
            throw new IllegalArgumentException("integer");
        }
        return ((Number) value).longValue();
    }

    /**
     * Null or empty text leaves entries untouched; text longer than 8192 characters is rejected
     * before any parsing work.
     */
    public final void decode(String text) throws JSONException {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (text.length() > 8192) {
            throw new IllegalArgumentException("size");
        }
        // Strict syntax check first: rejects duplicate keys, deep nesting and trailing data.
        StrictJson json = new StrictJson(text);
        json.ws();
        json.value(0);
        json.ws();
        // After one value and trailing whitespace the cursor must sit at the end of the text;
        // otherwise extra content follows the top-level value.
        if (json.at != text.length()) {
            StrictJson.invalid();
        }
        // The text is parsed a second time to build the objects, now that its syntax is known to
        // be valid.
        JSONTokener tokener = new JSONTokener(text);
        Object parsed = tokener.nextValue();
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new IllegalArgumentException("object");
        }
        JSONObject root = (JSONObject) parsed;
        // The root needs exactly two keys, and get throws when v or entries is missing, so
        // together these checks allow no extra keys; v must be the integer 1.
        if (root.length() != 2 || integer(root.get("v")) != 1) {
            throw new IllegalArgumentException("version");
        }
        Object rawEntries = root.get("entries");
        if (!(rawEntries instanceof JSONArray)) {
            throw new IllegalArgumentException("entries");
        }
        JSONArray array = (JSONArray) rawEntries;
        // At most 10 entries are accepted; a longer list rejects the whole record rather than
        // being truncated.
        if (array.length() > 10) {
            throw new IllegalArgumentException("count");
        }
        for (int index = 0; index < array.length(); index++) {
            Object rawEntry = array.get(index);
            if (!(rawEntry instanceof JSONObject)) {
                throw new IllegalArgumentException("entry");
            }
            JSONObject item = (JSONObject) rawEntry;
            // Exactly six keys are required, and get throws for any of the six read below that is
            // missing, so no other keys can be present.
            if (item.length() != 6) {
                throw new IllegalArgumentException("keys");
            }
            Object rawId = item.get("id");
            if (!(rawId instanceof String)) {
                throw new IllegalArgumentException("string");
            }
            String id = (String) rawId;
            long boot = integer(item.get("boot"));
            Object rawHash = item.get("scopeHash");
            if (!(rawHash instanceof String)) {
                throw new IllegalArgumentException("string");
            }
            String hash = (String) rawHash;
            Object rawMode = item.get("mode");
            if (!(rawMode instanceof String)) {
                throw new IllegalArgumentException("string");
            }
            String mode = (String) rawMode;
            long savedAt = integer(item.get("at"));
            long httpsMs = integer(item.get("httpsMs"));
            // id must be allowed, boot and at non-negative, scopeHash 64 lowercase hex characters,
            // mode fast or global, and httpsMs within 1..12000; e.g. 12000 passes while 0 or 12001
            // fail. A repeated id rejects the whole record instead of being skipped.
            if (!allowed.contains(id)
                    || boot < 0
                    || hash == null
                    || !hash.matches("[a-f0-9]{64}")
                    || !("fast".equals(mode) || "global".equals(mode))
                    || savedAt < 0
                    || httpsMs <= 0
                    || httpsMs > 12000
                    || entries.containsKey(id)) {
                throw new IllegalArgumentException("value");
            }
            Entry entry = new Entry();
            entries.put(id, entry);
        }
    }

    /**
     * Recognises JSON by moving the cursor at through s and throwing IllegalArgumentException at
     * the first violation; it builds no values, and on success at points just past the value read.
     */
    public static final class StrictJson {
        public final String s;
        public int at;

        public StrictJson(String text) {
            s = text;
        }

        public static void invalid() {
            throw new IllegalArgumentException("json");
        }

        /**
         * The top value has depth 0 and each container member adds one, so values at depths 0 to 4
         * pass and a value nested inside five containers is rejected.
         */
        public final void value(int depth) {
            if (depth > 4 || at >= s.length()) {
                invalid();
            }
            char next = s.charAt(at);
            if (next == '{') {
                at++;
                ws();
                HashSet keys = new HashSet();
                if (!take('}')) {
                    do {
                        ws();
                        String key = string();
                        // A fresh key set per object rejects duplicate keys within one object but
                        // allows the same key in different objects; keys are compared after
                        // unescaping, so an escaped spelling of a key counts as the same key.
                        if (!keys.add(key)) {
                            invalid();
                        }
                        ws();
                        if (!take(':')) {
                            invalid();
                        }
                        ws();
                        value(depth + 1);
                        ws();
                        if (take('}')) {
                            break;
                        }
                        if (!take(',')) {
                            invalid();
                        }
                        ws();
                    } while (true);
                }
            } else if (next == '[') {
                at++;
                ws();
                if (!take(']')) {
                    do {
                        value(depth + 1);
                        ws();
                        if (take(']')) {
                            break;
                        }
                        if (!take(',')) {
                            invalid();
                        }
                        ws();
                    } while (true);
                }
            } else if (next == '"') {
                string();
            } else if (next == 't') {
                literal("true");
            } else if (next == 'f') {
                literal("false");
            } else if (next == 'n') {
                literal("null");
            } else {
                // Any other leading character is read as a number: an optional minus, then a
                // single 0 or a run of digits, an optional fraction and an optional exponent. A
                // stray character such as x fails in digits, while "01" stops after the 0 and
                // fails at the caller's next separator or end check.
                take('-');
                if (!take('0')) {
                    digits();
                }
                if (take('.')) {
                    digits();
                }
                if (take('e') || take('E')) {
                    if (!take('+')) {
                        take('-');
                    }
                    digits();
                }
            }
        }

        /**
         * At least one digit is required; digit only peeks, so the loop consumes the first digit
         * as well.
         */
        public final void digits() {
            if (!digit()) {
                invalid();
            }
            while (digit()) {
                at++;
            }
        }

        public final boolean digit() {
            return at < s.length() && s.charAt(at) >= '0' && s.charAt(at) <= '9';
        }

        public final void literal(String expected) {
            if (!s.startsWith(expected, at)) {
                invalid();
            }
            at += expected.length();
        }

        public final String string() {
            if (!take('"')) {
                invalid();
            }
            StringBuilder result = new StringBuilder();
            while (true) {
                if (at >= s.length()) {
                    invalid();
                }
                char value = s.charAt(at++);
                if (value == '"') {
                    return result.toString();
                }
                if (value < 0x20) {
                    invalid();
                }
                if (value != '\\') {
                    result.append(value);
                    continue;
                }
                if (at >= s.length()) {
                    invalid();
                }
                char escape = s.charAt(at++);
                if (escape == '"' || escape == '\\' || escape == '/') {
                    result.append(escape);
                } else if (escape == 'b') {
                    result.append('\b');
                } else if (escape == 'f') {
                    result.append('\f');
                } else if (escape == 'n') {
                    result.append('\n');
                } else if (escape == 'r') {
                    result.append('\r');
                } else if (escape == 't') {
                    result.append('\t');
                } else if (escape == 'u') {
                    int code = 0;
                    for (int index = 0; index < 4; index++) {
                        if (at >= s.length()) {
                            invalid();
                        }
                        char hex = s.charAt(at++);
                        int part = hex >= '0' && hex <= '9'
                                ? hex - '0'
                                : hex >= 'a' && hex <= 'f'
                                ? hex - 'a' + 10
                                : hex >= 'A' && hex <= 'F'
                                ? hex - 'A' + 10 : -1;
                        if (part < 0) {
                            invalid();
                        }
                        code = code * 16 + part;
                    }
                    result.append((char) code);
                } else {
                    invalid();
                }
            }
        }

        /**
         * Skips only the four JSON whitespace characters; other Unicode spaces stop the scan and
         * then fail the grammar.
         */
        public final void ws() {
            while (at < s.length() && " \t\r\n".indexOf(s.charAt(at)) >= 0) {
                at++;
            }
        }

        /**
         * Consumes one character only on a match and leaves at unchanged otherwise, letting
         * callers try alternatives in turn, such as 'e' then 'E'.
         */
        public final boolean take(char value) {
            if (at < s.length() && s.charAt(at) == value) {
                at++;
                return true;
            }
            return false;
        }

    }
}
