/*
 * Fetches one public IPv4 address over HTTPS for the current IpQueryState request. read opens the
 * connection through the caller's Opener and registers its disconnect in the state, so
 * IpQueryState.cancel can break a blocked read. It checks the active supplier and the request's
 * pending status before setup and before every buffer read. The body is limited to 128 bytes and
 * 15 seconds, read as US-ASCII, trimmed, and accepted only as a public dotted quad. Every failure
 * becomes a Failure code, and finally always disconnects.
 */
package com.example.vpnpreview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

abstract class IpQueryHttp {
    public interface Opener {
        HttpsURLConnection open() throws Failure, IOException;
    }

    public static final class Failure extends Exception {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    public static String read(Opener opener, BooleanSupplier active, IpQueryState state,
                       long requestId) throws Failure, IOException {
        if (!active.getAsBoolean() || !state.pending(requestId)) {
            throw new Failure("cancelled");
        }
        HttpsURLConnection connection = opener.open();
        Runnable disconnect = connection::disconnect;
        boolean pending;
        // Registration happens under the same lock as IpQueryState.cancel. If the request stopped
        // being pending while the connection was opening, it is disconnected at once and the next
        // check throws cancelled.
        synchronized (state) {
            pending = state.pending(requestId);
            if (pending) state.disconnect = disconnect;
        }
        if (!pending) disconnect.run();
        try {
            if (!active.getAsBoolean() || !state.pending(requestId)) {
                throw new Failure("cancelled");
            }
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(7_000);
            // Redirects are not followed, so any 3xx status fails as http_failed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Failure("http_failed");
            }
            // An unknown length is reported as -1, so this rejects only a declared length over
            // 128. The read loop enforces the limit for the rest.
            if (connection.getContentLengthLong() > 128L) {
                throw new Failure("response_size");
            }
            // This deadline covers the whole read loop and is separate from the 7-second per-read
            // timeout. It is checked only between reads.
            long deadline = System.nanoTime() + 15_000_000_000L;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[64];
                while (true) {
                    if (!active.getAsBoolean() || !state.pending(requestId)) {
                        throw new Failure("cancelled");
                    }
                    if (System.nanoTime() > deadline) throw new Failure("timeout");
                    int count = input.read(buffer);
                    if (count == -1) break;
                    // Example: 120 bytes already buffered plus a 64-byte read makes 184, which
                    // fails before writing.
                    if (output.size() + count > 128) throw new Failure("response_size");
                    output.write(buffer, 0, count);
                }
                String value = new String(output.toByteArray(), StandardCharsets.US_ASCII).trim();
                if (!validIpv4(value)) throw new Failure("invalid_ipv4");
                return value;
            }
        } finally {
            synchronized (state) {
                // The hook is cleared only while the state is still on this request, so a newer
                // request's hook stays in place.
                if (requestId == state.requestId) state.disconnect = null;
            }
            connection.disconnect();
        }
    }

    // Accepts a canonical dotted quad outside private, loopback, reserved and documentation ranges.
    private static boolean validIpv4(String value) {
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) {
            return false;
        }
        String[] parts = value.split("\\.");
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) return false;
        }
        int first = octets[0];
        int second = octets[1];
        int third = octets[2];
        return first != 0 && first != 10 && first != 127 && first < 224
                && (first != 100 || second < 64 || second > 127)
                && (first != 169 || second != 254)
                && (first != 172 || second < 16 || second > 31)
                && (first != 192 || second != 168 && (second != 0 || third != 0 && third != 2)
                        && (second != 88 || third != 99))
                && (first != 198 || second != 18 && second != 19 && (second != 51 || third != 100))
                && (first != 203 || second != 0 || third != 113);
    }
}
