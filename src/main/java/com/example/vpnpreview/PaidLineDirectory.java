/*
 * Keeps a process-wide cache of the signed paid line list and derives per-country lines and lease
 * trust entries from it. load runs once, reading up to four 32-byte Base64 keys from a raw
 * resource and restoring the stored envelope; the synchronized entry points call it, directly or
 * through current, before they read state. accept verifies a new envelope with PaidLineList.parse
 * against the stored maxVersion and maxSha, and saves it before it replaces the cache. All state
 * is static and guarded by the class lock, and poolEmpty hides the list until the next accepted
 * envelope.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

abstract class PaidLineDirectory {
    public static boolean loaded;
    public static List<byte[]> keys = Collections.emptyList();
    public static PaidLineList.Parsed cached;
    public static long lastAttempt;
    public static boolean poolEmpty;

    public static synchronized void load(Context context) {
        if (loaded) return;
        // The flag is set before reading, so a failed read is not retried; keys stays empty and
        // every entry point stays inert for the process.
        loaded = true;
        try (InputStream input = context.getResources().openRawResource(R.raw.paid_lines_keys)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024]; int read;
            while ((read = input.read(chunk)) != -1 && output.size() + read <= 4096) output.write(chunk, 0, read);
            keys = parseKeys(new String(output.toByteArray(), StandardCharsets.US_ASCII));
        } catch (Exception rejected) { keys = Collections.emptyList(); }
        if (keys.isEmpty()) return;
        SharedPreferences store = context.getApplicationContext()
                .getSharedPreferences("paid_lines_v1", Context.MODE_PRIVATE);
        String envelope = store.getString("envelope", null);
        // Restoring passes true as the last argument, while accept passes false; a restore failure
        // just leaves no cache.
        if (envelope != null) try {
            cached = PaidLineList.parse(envelope, keys, System.currentTimeMillis(),
                    store.getLong("maxVersion", 0), store.getString("maxSha", null), true);
        } catch (Exception rejected) { cached = null; }
    }
    /**
     * Skips blank lines and lines starting with #, keeps only lines that decode to exactly 32
     * bytes, at most four, and silently drops bad Base64.
     */
    public static ArrayList<byte[]> parseKeys(String text) {
        ArrayList<byte[]> output = new ArrayList<>();
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                byte[] key = Base64.getDecoder().decode(line);
                if (key.length == 32 && output.size() < 4) output.add(key);
            } catch (IllegalArgumentException rejected) {}
        }
        return output;
    }
    public static synchronized boolean accept(Context context, String envelope) {
        load(context); if (keys.isEmpty()) return false;
        SharedPreferences store = context.getApplicationContext()
                .getSharedPreferences("paid_lines_v1", Context.MODE_PRIVATE);
        try {
            PaidLineList.Parsed parsed = PaidLineList.parse(envelope, keys, System.currentTimeMillis(),
                    store.getLong("maxVersion", 0), store.getString("maxSha", null), false);
            // The cache changes only after commit reports the write saved; the new version and sha
            // are what later parse calls receive.
            if (!store.edit().putString("envelope", envelope)
                    .putLong("maxVersion", parsed.version)
                    .putString("maxSha", parsed.sha).commit()) return false;
            cached = parsed; poolEmpty = false; return true;
        } catch (Exception rejected) { return false; }
    }
    public static synchronized PaidLineList.Parsed current(Context context) {
        load(context);
        // A list is served for up to 30 days past its expiry and is then dropped from memory; the
        // stored envelope is not removed.
        if (cached != null && System.currentTimeMillis() > cached.expires + 30L * 24 * 60 * 60 * 1000) cached = null;
        return cached;
    }
    public static synchronized boolean refreshDue(Context context, boolean forced) {
        load(context); if (keys.isEmpty()) return false;
        long now = SystemClock.elapsedRealtime();
        // Minimum gap between attempts: 2 s when forced, 30 s while no country is available,
        // otherwise 15 min. Example: an unforced call 10 s after the last, with countries listed,
        // returns false.
        long minimum = forced ? 2000L : (countryCodes(context).isEmpty() ? 30_000L : 15 * 60_000L);
        // elapsedRealtime keeps the spacing immune to wall-clock changes; lastAttempt 0 means no
        // attempt yet.
        if (lastAttempt != 0 && now - lastAttempt < minimum) return false;
        lastAttempt = now; return true;
    }
    public static synchronized long version(Context context) {
        PaidLineList.Parsed list = current(context); return list == null ? 0 : list.version;
    }
    public static synchronized boolean hasList(Context context) { return !poolEmpty && current(context) != null; }
    public static synchronized boolean isPoolEmpty(Context context) { load(context); return poolEmpty; }
    public static synchronized void clearForNonMember(Context context) {
        // Clears memory and the stored envelope but leaves maxVersion and maxSha in storage.
        load(context); cached = null; poolEmpty = false; lastAttempt = 0;
        try {
            context.getApplicationContext().getSharedPreferences("paid_lines_v1", Context.MODE_PRIVATE)
                    .edit().remove("envelope").commit();
        } catch (RuntimeException storageState) {}
    }
    public static synchronized void markPoolEmpty(Context context) {
        // Unlike clearForNonMember, this sets poolEmpty, so hasList and countryCodes report
        // nothing until accept succeeds; lastAttempt is kept.
        load(context); cached = null; poolEmpty = true;
        try {
            context.getApplicationContext().getSharedPreferences("paid_lines_v1", Context.MODE_PRIVATE)
                    .edit().remove("envelope").commit();
        } catch (RuntimeException storageState) {}
    }
    public static synchronized List<String> countryCodes(Context context) {
        if (poolEmpty) return Collections.emptyList();
        return new ArrayList<>(availableByCountry(current(context)).keySet());
    }
    public static String countryOf(String id) {
        // Takes the first two characters of the id and upper-cases them; "de-01" gives DE, while
        // "9x" gives null.
        if (id.length() < 2) return null;
        String code = id.toLowerCase(Locale.ROOT).substring(0, 2).toUpperCase(Locale.ROOT);
        return code.matches("[A-Z]{2}") ? code : null;
    }
    public static boolean eligible(PaidLineList.Line line, long now) {
        // Lines with directoryExpiry count up to their expiry; the others need more than two
        // minutes left. A weight of zero or below never counts.
        return line.weight > 0 && (line.directoryExpiry ? now <= line.expires : line.expires > now + 120_000);
    }
    public static LinkedHashMap<String, List<PaidLineList.Line>> availableByCountry(PaidLineList.Parsed list) {
        LinkedHashMap<String, List<PaidLineList.Line>> output = new LinkedHashMap<>(); if (list == null) return output;
        long now = System.currentTimeMillis();
        // LinkedHashMap keeps countries in the order they first appear, and each country's lines
        // stay in list order.
        for (PaidLineList.Line line : (List<PaidLineList.Line>) list.lines) {
            if (!eligible(line, now)) continue;
            String country = countryOf(line.id); if (country == null) continue;
            output.computeIfAbsent(country, ignored -> new ArrayList<>()).add(line);
        }
        return output;
    }
    public static ArrayList<PaidLease.Trust> trusts(Context context, PublicKey key) {
        PaidLineList.Parsed list = current(context);
        long now = System.currentTimeMillis();
        ArrayList<PaidLease.Trust> output = new ArrayList<>();
        // Empty when there is no list or key, or when the list is more than 30 days past expiry;
        // each eligible line with a country becomes one Trust with the same key, and a line that
        // fails Trust's checks throws IllegalArgumentException.
        if (list == null || key == null || now > list.expires + 30L * 24 * 60 * 60 * 1000) return output;
        for (PaidLineList.Line line : (List<PaidLineList.Line>) list.lines) if (eligible(line, now) && countryOf(line.id) != null)
            output.add(new PaidLease.Trust(key, line.server, line.port, line.serverName, line.pins));
        return output;
    }
}
