/*
 * Builds the routing setup for a chosen mode. "global" and "game" need no rule files and get empty
 * paths; "fast" copies two bundled rule assets into a cache subdirectory and returns their
 * absolute paths. prepare drives the flow and calls copy once per asset. copy reads the asset,
 * writes it through a temporary file and checks the written file again. verifiedBytes does the
 * exact-length and SHA-256 check for both reads. Any failure during preparation reaches the caller
 * as one IllegalStateException.
 */
package com.example.vpnpreview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class RoutingPolicy {
    public final String mode;
    public final String domainPath;
    public final String ipPath;

    public RoutingPolicy(String selectedMode, String domain, String ip) {
        mode = selectedMode;
        domainPath = domain;
        ipPath = ip;
    }

    public static RoutingPolicy prepare(Context context, String selectedMode) {
        // supported admits only three exact strings, so null or any other mode fails here before
        // any file is touched.
        if (!supported(selectedMode)) throw new IllegalStateException("mode_unsupported");
        if ("global".equals(selectedMode) || "game".equals(selectedMode)) {
            return new RoutingPolicy(selectedMode, "", "");
        }
        try {
            // The same directory is reused across calls. mkdirs runs only when it is absent, and a
            // failed create raises IOException, which the catch below turns into the common error.
            File directory = new File(context.getCacheDir(), "routing-049");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
            String domain = copy(context, directory, "cn-domain.srs",
                    "097d3ce6280f638806b1f626a1da7b194dbeeab5da8cfc5a59bc0cb1fb76a8e8", 56185);
            String ip = copy(context, directory, "cn-ip.json",
                    "07ad246528b18ed62907a57bf6634ec861a5c9d87a8ca0336160da4a11f774d2", 131467);
            return new RoutingPolicy(selectedMode, domain, ip);
        } catch (Exception ignored) {
            throw new IllegalStateException("routing_rules_unavailable");
        }
    }

    public static boolean supported(String selectedMode) {
        return "fast".equals(selectedMode) || "global".equals(selectedMode) || "game".equals(selectedMode);
    }

    // Copies a verified rule asset into the cache directory and verifies the written file again.
    public static String copy(Context context, File directory, String name, String hash, int size)
            throws IOException, NoSuchAlgorithmException {
        byte[] bytes;
        try (InputStream input = context.getAssets().open("routing/" + name)) {
            bytes = verifiedBytes(input, hash, size);
        }
        File output = new File(directory, name);
        // The content goes to a ".tmp" sibling first, so the final name is replaced only after the
        // whole byte array has been written; a file from an earlier run is overwritten.
        File temporary = new File(directory, name + ".tmp");
        Files.write(temporary.toPath(), bytes);
        Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The file is read back from disk, so the returned path points at content that passed the
        // same length and digest check.
        try (InputStream input = new FileInputStream(output)) {
            verifiedBytes(input, hash, size);
        }
        return output.getAbsolutePath();
    }

    // Reads exactly size bytes and checks them against the expected SHA-256 hex digest.
    public static byte[] verifiedBytes(InputStream input, String hash, int size)
            throws IOException, NoSuchAlgorithmException {
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytes;
        // The size check runs inside the loop, so an oversized asset stops being read once it
        // passes size bytes. Memory stays near size plus one 8192-byte buffer.
        while ((bytes = input.read(buffer)) != -1) {
            collected.write(buffer, 0, bytes);
            if (collected.size() > size) throw new IOException("rule_size");
        }
        byte[] content = collected.toByteArray();
        // This catches input that is too short; the loop only catches input that is too long.
        if (content.length != size) throw new IOException("rule_size");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
        StringBuilder actual = new StringBuilder();
        // The digest is formatted as lowercase two-digit hex, so the expected hash must be 64
        // lowercase characters, and an uppercase value never matches.
        for (byte value : digest) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!hash.equals(actual.toString())) throw new IOException("rule_hash");
        return content;
    }
}
