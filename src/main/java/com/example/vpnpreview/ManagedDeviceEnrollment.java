/*
 * Obtains the managed-service pairing for the device: it returns the pairing already kept in
 * no-backup storage, or it enrolls once over a physical network and stores the reply. ensure first
 * runs the pairing migration. It then either parses the stored pairing, or builds a request from
 * the device id and a persisted random secret, sends it through request, and writes the response
 * only after ManagedPublicBootstrap.parse accepts it. Everything runs under LOCK, which
 * ManagedPairingMigration also takes, so enrollment and migration never interleave. Any enrollment
 * failure surfaces as the same retry failure and blocks new attempts for two seconds.
 */
package com.example.vpnpreview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

abstract class ManagedDeviceEnrollment {
    /**
     * Monitor shared with ManagedPairingMigration.run. Java monitors are reentrant, so ensure can
     * hold it while calling run.
     */
    public static final Object LOCK = new Object();
    /**
     * Elapsed-realtime millisecond before which ensure refuses to enroll; 0 means no back-off.
     * ensure reads and writes it only inside LOCK.
     */
    public static long retryAfter;
    /**
     * Returns the pairing and enrolls only when no pairing file exists. Every error on the
     * enrollment path, checked or not, is rethrown as failed(). Errors from the migration, or from
     * reading and parsing an existing pairing, propagate unchanged.
     */
    public static ManagedNodeSynchronizer.Pairing ensure(Context context) throws ManagedNodeSynchronizer.SyncFailure, IOException, java.net.URISyntaxException, java.security.GeneralSecurityException, org.json.JSONException {
        synchronized (LOCK) {
            Context appContext = context.getApplicationContext();
            ManagedNodeRepository repository = new ManagedNodeRepository(appContext);
            File pairing = new File(appContext.getNoBackupFilesDir(), "managed-public-pairing.bin");
            // Migration runs before the file check because it may delete the pairing file and the
            // enrollment secret; checking first could return a pairing that is about to be
            // removed.
            ManagedPairingMigration.run(appContext, repository);
            if (pairing.isFile()) return ManagedPublicBootstrap.parse(appContext, repository.readSecret(pairing), false);
            // These two checks sit outside the try, so an interrupted thread or a call inside the
            // back-off window fails without touching the network and without extending retryAfter.
            if (Thread.currentThread().isInterrupted()) throw failed();
            if (android.os.SystemClock.elapsedRealtime() < retryAfter) throw failed();
            try {
                String id = ManagedPublicBootstrap.pairingRequestId(appContext);
                // Accepts the id only in canonical lowercase UUID form: fromString must parse it
                // and toString must give back the same text. Unparseable input throws inside the
                // try and becomes failed().
                if (!java.util.UUID.fromString(id).toString().equals(id)) throw failed();
                File secretFile = new File(appContext.getNoBackupFilesDir(), "managed-enrollment-secret.bin");
                String secret;
                // The secret is reused across attempts, so every retry sends the same secret; a
                // new one is made only when no file exists.
                if (secretFile.isFile()) secret = repository.readSecret(secretFile);
                else {
                    // 32 random bytes give 64 characters at two hex digits per byte, the length
                    // the check below requires.
                    byte[] raw = new byte[32];
                    new java.security.SecureRandom().nextBytes(raw);
                    secret = ManagedNodeRepository.hex(raw);
                    repository.writeSecret("managed-enrollment-secret.bin", secret);
                }
                // Rejects a stored or new secret unless it is exactly 64 lowercase hex digits; a
                // rejected file is left in place.
                if (!secret.matches("[a-f0-9]{64}")) throw failed();
                // requestId is a fresh random UUID on every attempt, while deviceId and
                // enrollSecret stay the same between retries.
                JSONObject body = new JSONObject().put("schemaVersion", 1).put("deviceId", id).put("enrollSecret", secret).put("requestId", java.util.UUID.randomUUID().toString());
                String response = request(appContext, body.toString());
                // The reply is validated before anything is stored, so a rejected reply leaves no
                // pairing file and the next call enrolls again.
                ManagedNodeSynchronizer.Pairing parsed = ManagedPublicBootstrap.parse(appContext, response, true);
                // An interrupt that arrives during the request discards a valid response instead
                // of persisting it.
                if (Thread.currentThread().isInterrupted()) throw failed();
                repository.writeSecret("managed-public-pairing.bin", response);
                retryAfter = 0;
                return parsed;
            } catch (Exception e) {
                // Two-second back-off: a failure at elapsed 50 000 ms sets retryAfter to 52 000,
                // so calls before then fail at the check above.
                retryAfter = android.os.SystemClock.elapsedRealtime() + 2_000L;
                throw failed();
            }
        }
    }
    public static ManagedNodeSynchronizer.SyncFailure failed() {
        return new ManagedNodeSynchronizer.SyncFailure("managed_enrollment_retry");
    }
    /**
     * Posts json over the selected physical network and returns the body decoded as strict UTF-8.
     * A missing usable network, a non-200 status, a wrong content type, or an oversized or late
     * body all throw failed().
     */
    public static String request(Context context, String json) throws ManagedNodeSynchronizer.SyncFailure, IOException {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) throw failed();
        android.net.Network[] all = manager.getAllNetworks();
        android.net.Network activeNetwork = manager.getActiveNetwork();
        // 0 is passed as the active handle when there is no active network.
        long activeHandle = activeNetwork == null ? 0L : activeNetwork.getNetworkHandle();
        // Parallel arrays indexed like all, handed together to choosePhysicalHandle.
        long[] handles = new long[all.length];
        boolean[] usablePhysical = new boolean[all.length];
        boolean[] validated = new boolean[all.length];
        int[] tier = new int[all.length];
        // Describe every network so a non-VPN physical one can be chosen for the enrollment request.
        for (int i = 0; i < all.length; i++) {
            android.net.NetworkCapabilities c = manager.getNetworkCapabilities(all[i]);
            handles[i] = all[i].getNetworkHandle();
            // A network whose capabilities or link properties cannot be read counts as unusable.
            usablePhysical[i] = c != null && manager.getLinkProperties(all[i]) != null && !c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            validated[i] = c != null && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Wi-Fi gets tier 2; every other transport gets tier 1, including networks with no
            // readable capabilities.
            tier[i] = c != null && c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1;
        }
        long selected = ManagedNodeSynchronizer.choosePhysicalHandle(activeHandle, handles, usablePhysical, tier, validated);
        // The selected handle must also belong to a usable network, so a handle matching only a
        // VPN or an unknown network falls through to failed().
        for (int i = 0; i < all.length; i++) if (handles[i] == selected && usablePhysical[i]) {
            // Opening through the Network object binds the connection to that network instead of
            // the default route, which may be the VPN.
            javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection) all[i].openConnection(new java.net.URL("https://" + BuildConfig.XYG_HK_HOST + "/v1/device/enroll"));
            java.util.concurrent.ScheduledExecutorService timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
            // Hard cap on the whole exchange: the connection is torn down after 10 seconds.
            java.util.concurrent.Future<?> cleanup = timer.schedule(connection::disconnect, 10, java.util.concurrent.TimeUnit.SECONDS);
            // Separate 10-second deadline checked while reading, alongside the 5-second connect
            // and read timeouts.
            long deadline = android.os.SystemClock.elapsedRealtime() + 10_000;
            try {
                connection.setHostnameVerifier(javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier());
                // Redirects are not followed, so a 3xx reply fails the status check instead of
                // resending the body elsewhere.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                // Headers must be set before getOutputStream, which starts the request.
                XygClientHeaders.apply(connection);
                byte[] body = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // Fixed-length mode streams the body without buffering and declares its UTF-8 byte
                // count as the length.
                connection.setFixedLengthStreamingMode(body.length);
                try (java.io.OutputStream out = connection.getOutputStream()) { out.write(body); }
                if (connection.getResponseCode() != 200) throw failed();
                String contentType = connection.getContentType();
                // The media-type match ignores case and allows parameters: "application/json;
                // charset=utf-8" passes, "application/json-seq" fails. A declared length above 16
                // 384 fails at once, while an unknown length (-1) is left to the counting loop.
                if (contentType == null || !contentType.toLowerCase(java.util.Locale.ROOT).matches("application/json(?:;.*)?") || connection.getContentLengthLong() > 16_384) throw failed();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (java.io.InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[2048]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The size is checked before each write: with 16 000 bytes held, a further
                        // 2 048-byte read makes 18 048 and fails.
                        if (Thread.currentThread().isInterrupted() || android.os.SystemClock.elapsedRealtime() >= deadline || out.size() + read > 16_384) throw failed();
                        out.write(buffer, 0, read);
                    }
                }
                // A body that finished at or after the deadline is still rejected.
                if (android.os.SystemClock.elapsedRealtime() >= deadline) throw failed();
                // REPORT makes invalid UTF-8 throw CharacterCodingException, an IOException,
                // instead of being silently replaced.
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(out.toByteArray())).toString();
            } finally { cleanup.cancel(false); connection.disconnect(); timer.shutdownNow(); }
        }
        // Reached when no network is both selected and usable.
        throw failed();
    }
}
