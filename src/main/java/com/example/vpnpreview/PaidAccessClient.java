/*
 * Obtains a paid VPN lease from the enrolled device's management server over a physical, non-VPN
 * network, after first refreshing the signed paid-line directory. acquire and acquireTransport
 * validate the account session under AccountIdentityLock.LOCK, call refreshLines, then POST an
 * authorize request and parse the reply into a PaidLease wrapped in a Grant. The session is
 * re-checked under that same lock before each send and before each side effect, so a session
 * change mid-request ends as "account_session_changed" instead of acting for a stale identity.
 * Server error codes can clear the session, clear paid lines and the country preference, publish a
 * non-member snapshot, or mark the pool empty and schedule a retry. Background work runs on the
 * shared single-thread REFRESH executor through requestRefresh and refreshNow, which drop every
 * failure.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one caller; cancelled is polled by check between steps, and connection
 * holds the open authorize connection until the finally block clears it.
 */
final class PaidAccessClient {
    /**
     * The code string is both the exception message and the code field that callers compare, such
     * as "PAID_CANCELLED" or a parsed server code.
     */
    public static final class Failure extends Exception {
        public final String code;
        public Failure(String code) { super(code); this.code = code; }
    }
    /**
     * Pins a session to the AccountSessionStore revision seen when it was built; for example, with
     * revision 7 captured and REVISION now 8, current() is false even if the session has not
     * expired.
     */
    public static final class Identity {
        public final AccountSessionStore.Session session;
        public final long revision;
        public Identity(AccountSessionStore.Session session, long revision) { this.session = session; this.revision = revision; }
        public final boolean current() { return revision == AccountSessionStore.REVISION.get()
                && session.expiresAtMs > System.currentTimeMillis(); }
    }
    public static final class Grant {
        public final Identity identity; public final PaidLease lease;
        public Grant(Identity identity, PaidLease lease) { this.identity = identity; this.lease = lease; }
        /**
         * Also needs the monotonic clock to be before the lease deadline, so changing the wall
         * clock cannot extend a lease.
         */
        public final boolean current() { return identity.current()
                && SystemClock.elapsedRealtime() < lease.deadline; }
    }
    /**
     * One worker thread, so background refreshes and delayed retries run one at a time in
     * submission order.
     */
    public static final ScheduledExecutorService REFRESH =
            Executors.newSingleThreadScheduledExecutor(Thread::new);
    /**
     * Volatile so readers see the latest listener; every caller copies it to a local before the
     * null check and the run, and drops its exceptions.
     */
    public static volatile Runnable onListChanged;
    /**
     * In this class, retryRevision and directoryRetry are read and written only inside the
     * class-synchronized scheduleDirectoryRetry.
     */
    public static long retryRevision = -1L;
    public static ScheduledFuture directoryRetry;

    public final Context context;
    public final PublicKey trust;
    public volatile boolean cancelled;
    public volatile HttpsURLConnection connection;

    /**
     * Trust is loaded from the context as passed, before it is narrowed; a null key makes acquire
     * fail with PAID_TRUST_UNCONFIGURED and makes refreshNow do nothing.
     */
    public PaidAccessClient(Context appContext) {
        trust = PaidTrust.load(appContext);
        context = appContext.getApplicationContext();
    }

    /**
     * Returns at once; the application context is captured for the task, and any exception or
     * linkage error inside it is discarded.
     */
    public static void requestRefresh(Context appContext, boolean userInitiated) {
        if (appContext == null) return;
        Context c = appContext.getApplicationContext();
        REFRESH.execute(() -> { try { new PaidAccessClient(c).refreshNow(userInitiated); }
            catch (Exception | LinkageError ignored) {} });
    }

    /**
     * Keeps at most one pending retry, which runs a user-initiated refresh 30 seconds later if the
     * identity is still current then.
     */
    public static synchronized void scheduleDirectoryRetry(Context appContext, Identity expected) {
        // Only a membership decision of 2 allows a delayed directory retry
        if (!expected.current()
                || AccountMembershipState.decision(expected.revision, SystemClock.elapsedRealtime())
                != 2) return;
        if (directoryRetry != null && !directoryRetry.isDone()) {
            // A pending retry for the same revision is kept as is; one for an older revision is
            // cancelled without interrupting it and replaced.
            if (retryRevision == expected.revision) return;
            directoryRetry.cancel(false);
        }
        retryRevision = expected.revision;
        directoryRetry = REFRESH.schedule(() -> {
            if (!expected.current()) return;
            try { new PaidAccessClient(appContext).refreshNow(true); }
            catch (Exception | LinkageError ignored) {}
        }, 30, TimeUnit.SECONDS);
    }

    public static String sessionStopReason(String code) {
        return "ACCOUNT_DEVICE_REPLACED".equals(code) ? "account_device_replaced"
                : "ACCOUNT_SESSION_INVALID".equals(code) ? "ACCOUNT_SESSION_INVALID" : "account_session_changed";
    }

    /**
     * SSLException is an IOException, so it is caught first and rethrown unchanged to keep TLS
     * failures apart; strict UTF-8 decoding errors become PAID_AUTH_REJECTED.
     */
    public final Grant acquire(Identity expected)
            throws ManagedNodeSynchronizer.SyncFailure, Failure,
            IOException, URISyntaxException, GeneralSecurityException, JSONException {
        try { return acquireTransport(expected); }
        catch (SSLException caught) { throw caught; }
        catch (CharacterCodingException e) { throw new Failure("PAID_AUTH_REJECTED"); }
        catch (IOException e) { check(); throw new Failure("PAID_NETWORK_UNAVAILABLE"); }
    }

    public final Grant acquireTransport(Identity expected)
            throws ManagedNodeSynchronizer.SyncFailure, Failure,
            IOException, URISyntaxException, GeneralSecurityException, JSONException {
        check();
        if (trust == null) throw new Failure("PAID_TRUST_UNCONFIGURED");
        Identity identity;
        // With a null expected, a fresh identity is built from the store; otherwise the given
        // identity must still be current and match the stored token and account id.
        synchronized (AccountIdentityLock.LOCK) {
            AccountSessionStore.Session s = new AccountSessionStore(context).valid();
            if (s == null) throw new Failure("ACCOUNT_SESSION_INVALID");
            identity = expected != null ? expected : new Identity(s, AccountSessionStore.REVISION.get());
            if (!identity.current() || !s.token.equals(identity.session.token)
                    || !s.accountId.equals(identity.session.accountId)) {
                throw new Failure("account_session_changed");
            }
        }
        // The pairing supplies the base URL, device id, bearer token and TLS context used by both
        // requests.
        ManagedNodeSynchronizer.Pairing pairing = ManagedDeviceEnrollment.ensure(context);
        check();
        // Only the fixed base URL, with or without an explicit port 443, is accepted, and any
        // other pairing is rejected before a request is sent.
        if (!("https://" + BuildConfig.XYG_HK_HOST).equals(pairing.baseUrl)
                && !("https://" + BuildConfig.XYG_HK_HOST + ":443").equals(pairing.baseUrl)) {
            throw new Failure("PAID_AUTH_REJECTED");
        }
        // refreshLines returns the stored directory version after the attempt, so a failed fetch
        // still yields the previous version.
        long version = refreshLines(pairing, identity);
        check();
        // A version of zero or less, or no lines trusted by the key, leaves nothing to authorize
        // against, so a retry is scheduled before failing.
        if (version <= 0 || PaidLineDirectory.trusts(context, trust).isEmpty()) {
            scheduleDirectoryRetry(context, identity);
            throw new Failure("PAID_POOL_EMPTY");
        }
        String deviceId = pairing.deviceId;
        String requestId = UUID.randomUUID().toString();
        String country = PaidCountryPref.country(context);
        // The code must be exactly two uppercase ASCII letters; for example "hk", "" or "USA" are
        // all replaced by "HK".
        if (!country.matches("[A-Z]{2}")) country = "HK";
        byte[] body = new JSONObject()
                .put("deviceId", deviceId)
                .put("requestId", requestId)
                .put("countryCode", country)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        // Opening the connection through this Network binds the socket to it, so the request
        // bypasses any active VPN.
        Network physical = physical();
        URL url = new URL(pairing.baseUrl + "/v1/account/vpn/authorize");
        HttpsURLConnection http = (HttpsURLConnection) physical.openConnection(url);
        // The finally block clears this field only if no other request has replaced it in the
        // meantime.
        connection = http;
        try {
            check();
            // TLS uses the pairing's SSLContext, while hostname checking still uses the platform
            // default verifier.
            http.setSSLSocketFactory(pairing.ssl.getSocketFactory());
            http.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            // With redirects off, a 3xx reply goes down the non-200 path and its body is parsed as
            // an error.
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            // These limits bound the connect and each read wait, not the total request time.
            http.setConnectTimeout(4_000);
            http.setReadTimeout(4_000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setFixedLengthStreamingMode(body.length);
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("Authorization", "Bearer " + pairing.token);
            http.setRequestProperty("X-Account-Session", identity.session.token);
            XygClientHeaders.apply(http);
            // Tells the server which directory version the returned lease will be checked against.
            http.setRequestProperty("X-Xyg-Paid-Lines", Long.toString(version));
            // This is the last session check before any bytes leave the device; later changes are
            // caught by the checks after the response.
            synchronized (AccountIdentityLock.LOCK) {
                check();
                if (!identity.current()) throw new Failure("account_session_changed");
            }
            try (OutputStream out = http.getOutputStream()) { check(); out.write(body); }
            int code = http.getResponseCode();
            check();
            String type = http.getContentType();
            // Lowercasing makes the match case-insensitive: "Application/JSON; charset=utf-8"
            // passes, "application/jsonp" fails.
            if (type == null || !type.toLowerCase(Locale.ROOT)
                    .matches("application/json(?:;.*)?")) throw new Failure("PAID_AUTH_REJECTED");
            // The declared length is -1 when unknown, which passes this check, so the read loop
            // enforces the same limit.
            int maxLength = code == 200 ? 65_536 : 2_048;
            if (http.getContentLengthLong() > maxLength) {
                throw new Failure("PAID_AUTH_REJECTED");
            }
            String text;
            // A non-200 reply is read from the error stream, which can be null.
            try (InputStream stream = code == 200
                    ? http.getInputStream() : http.getErrorStream();
                    ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                if (stream == null) throw new Failure("PAID_AUTH_REJECTED");
                byte[] chunk = new byte[2_048];
                int n;
                while ((n = stream.read(chunk)) != -1) {
                    check();
                    // For example, with the 2,048-byte error limit, 2,000 bytes buffered and 100
                    // more read, 2,100 exceeds the limit and the reply is rejected.
                    if (response.size() + n > maxLength) throw new Failure("PAID_AUTH_REJECTED");
                    response.write(chunk, 0, n);
                }
                // Malformed UTF-8 throws CharacterCodingException, which acquire maps to
                // PAID_AUTH_REJECTED.
                text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(response.toByteArray())).toString();
            }
            if (code != 200) {
                // A malformed error body throws JSONException, which leaves acquire unchanged.
                String error = parseFailure(text);
                // Side effects happen only while the captured session is still current, under the
                // same lock that guards session changes.
                synchronized (AccountIdentityLock.LOCK) {
                    check();
                    if (!identity.current()) throw new Failure("account_session_changed");
                    if ((code == 401 || code == 403)
                            && ("ACCOUNT_SESSION_INVALID".equals(error)
                            || "ACCOUNT_DEVICE_REPLACED".equals(error))) {
                        // clearMatching is given the captured session, so a newer stored session
                        // is left alone.
                        new AccountSessionStore(context)
                                .clearMatching(identity.session, sessionStopReason(error));
                    } else if (code == 403 && ("MEMBERSHIP_REQUIRED".equals(error)
                            || "MEMBERSHIP_EXPIRED".equals(error))) {
                        PaidLineDirectory.clearForNonMember(context);
                        PaidCountryPref.clear(context);
                        long revision = identity.revision;
                        if (revision == AccountSessionStore.REVISION.get()) {
                            AccountMembershipState.value = new AccountMembershipState.Snapshot(revision,
                                    false, 0L, "MEMBERSHIP_EXPIRED".equals(error));
                            AccountMembershipState.notifyListeners();
                        }
                        Runnable listener = onListChanged;
                        if (listener != null) {
                            try { listener.run(); } catch (Exception ignored) {}
                        }
                    } else if (code == 503 && "PAID_POOL_EMPTY".equals(error)) {
                        PaidLineDirectory.markPoolEmpty(context);
                        scheduleDirectoryRetry(context, identity);
                        Runnable listener = onListChanged;
                        if (listener != null) {
                            try { listener.run(); } catch (Exception ignored) {}
                        }
                    }
                }
                // Every non-200 reply ends as a Failure carrying the parsed code, whatever side
                // effects ran.
                throw new Failure(error);
            }
            // The lease is checked against the trusted lines, this device, the account, the
            // session expiry and both clocks.
            PaidLease lease = PaidLease.parse(text, PaidLineDirectory.trusts(context, trust),
                    pairing.deviceId, identity.session.accountId, identity.session.expiresAtMs,
                    System.currentTimeMillis(), SystemClock.elapsedRealtime());
            // A Grant is returned only if the session is still current when the reply is complete.
            synchronized (AccountIdentityLock.LOCK) {
                check();
                if (!identity.current()) throw new Failure("account_session_changed");
                return new Grant(identity, lease);
            }
        } finally {
            http.disconnect();
            if (connection == http) connection = null;
        }
    }

    /**
     * Reading isInterrupted does not clear the thread's interrupt status.
     */
    public final void check() throws Failure {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new Failure("PAID_CANCELLED");
        }
    }

    public final Network physical() throws Failure {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) throw new Failure("PAID_NETWORK_UNAVAILABLE");
        Network[] all = manager.getAllNetworks();
        Network active = manager.getActiveNetwork();
        long[] handles = new long[all.length];
        boolean[] good = new boolean[all.length];
        boolean[] validated = new boolean[all.length];
        int[] rank = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(all[i]);
            handles[i] = all[i].getNetworkHandle();
            // A network qualifies only with capabilities and link properties, no VPN transport,
            // and both NOT_VPN and INTERNET.
            good[i] = capabilities != null && manager.getLinkProperties(all[i]) != null
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            validated[i] = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Wi-Fi networks rank above other transports
            rank[i] = capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1;
        }
        // The active network's handle, or 0 when there is none, is passed with the per-network
        // flags and ranks.
        long selected = ManagedNodeSynchronizer.choosePhysicalHandle(
                active == null ? 0 : active.getNetworkHandle(), handles, good, rank, validated);
        for (int i = 0; i < all.length; i++) {
            // The returned network must also qualify, so a selected handle that is not good leads
            // to PAID_NETWORK_UNAVAILABLE.
            if (handles[i] == selected && good[i]) return all[i];
        }
        throw new Failure("PAID_NETWORK_UNAVAILABLE");
    }

    /**
     * Only Failure escapes: IO, JSON and decoding errors are dropped, and the stored directory
     * version is returned in every non-throwing case.
     */
    public final long refreshLines(ManagedNodeSynchronizer.Pairing pairing, Identity identity)
            throws Failure {
        try {
            byte[] request = new JSONObject()
                    .put("deviceId", pairing.deviceId)
                    .put("requestId", UUID.randomUUID().toString())
                    .put("haveVersion", PaidLineDirectory.version(context))
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            Network physical = physical();
            HttpsURLConnection http = (HttpsURLConnection) physical.openConnection(
                    new URL(pairing.baseUrl + "/v1/account/vpn/paid-lines"));
            try {
                http.setSSLSocketFactory(pairing.ssl.getSocketFactory());
                http.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                http.setInstanceFollowRedirects(false);
                http.setUseCaches(false);
                // The shorter 3-second limits keep the directory fetch from taking much of the
                // authorize budget.
                http.setConnectTimeout(3_000);
                http.setReadTimeout(3_000);
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setFixedLengthStreamingMode(request.length);
                http.setRequestProperty("Content-Type", "application/json");
                http.setRequestProperty("Accept", "application/json");
                http.setRequestProperty("Authorization", "Bearer " + pairing.token);
                http.setRequestProperty("X-Account-Session", identity.session.token);
                XygClientHeaders.apply(http);
                synchronized (AccountIdentityLock.LOCK) {
                    check();
                    if (!identity.current()) throw new Failure("account_session_changed");
                }
                // The one check of cancellation and session happens before the upload; the reply
                // is read without further check calls.
                try (OutputStream out = http.getOutputStream()) { out.write(request); }
                int status = http.getResponseCode();
                String type = http.getContentType();
                boolean json = type != null && type
                        .toLowerCase(Locale.ROOT).matches("application/json(?:;.*)?");
                if (status == 200 && json && http.getContentLengthLong() <= 65_536L) {
                    String text;
                    try (InputStream input = http.getInputStream();
                            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[2_048];
                        int n;
                        while ((n = input.read(chunk)) != -1) {
                            // An oversized body is dropped without being offered to the directory,
                            // and the stored version is returned.
                            if (output.size() + n > 65_536) return PaidLineDirectory.version(context);
                            output.write(chunk, 0, n);
                        }
                        text = StandardCharsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(output.toByteArray())).toString();
                    }
                    synchronized (AccountIdentityLock.LOCK) {
                        // If the session changed during the fetch, the fetched lines are
                        // discarded.
                        if (!identity.current()) return PaidLineDirectory.version(context);
                        // The listener runs only when accept returns true.
                        if (PaidLineDirectory.accept(context, text)) {
                            Runnable listener = onListChanged;
                            if (listener != null) {
                                try { listener.run(); } catch (Exception ignored) {}
                            }
                        }
                    }
                } else if ((status == 401 || status == 403 || status == 503) && json
                        && http.getContentLengthLong() <= 2_048L) {
                    String error;
                    try (InputStream input = http.getErrorStream();
                            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        if (input == null) return PaidLineDirectory.version(context);
                        byte[] chunk = new byte[512];
                        int n;
                        while ((n = input.read(chunk)) != -1) {
                            // An oversized error body is cut off, not rejected
                            if (output.size() + n > 2_048)
                                    break;
                            output.write(chunk, 0, n);
                        }
                        error = parseFailure(StandardCharsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(output.toByteArray())).toString());
                    }
                    synchronized (AccountIdentityLock.LOCK) {
                        if (!identity.current()) return PaidLineDirectory.version(context);
                        // Pool-empty is recorded but not thrown; acquireTransport then decides
                        // from the returned version and the trusted lines.
                        if ("PAID_POOL_EMPTY".equals(error)) {
                            PaidLineDirectory.markPoolEmpty(context);
                            Runnable listener = onListChanged;
                            if (listener != null) {
                                try { listener.run(); } catch (Exception ignored) {}
                            }
                        } else if ("MEMBERSHIP_REQUIRED".equals(error)
                                || "MEMBERSHIP_EXPIRED".equals(error)) {
                            PaidLineDirectory.clearForNonMember(context);
                            PaidCountryPref.clear(context);
                            long revision = identity.revision;
                            if (revision == AccountSessionStore.REVISION.get()) {
                                AccountMembershipState.value = new AccountMembershipState.Snapshot(revision,
                                        false, 0L, "MEMBERSHIP_EXPIRED".equals(error));
                                AccountMembershipState.notifyListeners();
                            }
                            Runnable listener = onListChanged;
                            if (listener != null) {
                                try { listener.run(); } catch (Exception ignored) {}
                            }
                            // Membership failures are thrown after local cleanup, which stops
                            // acquireTransport before it authorizes.
                            throw new Failure(error);
                        } else if ((status == 401 || status == 403)
                                && ("ACCOUNT_SESSION_INVALID".equals(error)
                                || "ACCOUNT_DEVICE_REPLACED".equals(error))) {
                            new AccountSessionStore(context)
                                    .clearMatching(identity.session, sessionStopReason(error));
                            throw new Failure(error);
                        }
                    }
                }
            } finally { http.disconnect(); }
        } catch (Failure e) { throw e;
        } catch (Exception | LinkageError ignored) {}
        return PaidLineDirectory.version(context);
    }

    /**
     * The text passes the strict JSON check first, and PaidLease.keys is applied to the root and
     * to the error object before the code is read. Known codes are returned unchanged; any other,
     * such as "INTERNAL", becomes PAID_AUTH_REJECTED.
     */
    public static String parseFailure(String text) throws JSONException {
        new ManagedNodeRepository.StrictJson(text).check();
        JSONObject root = new JSONObject(text);
        PaidLease.keys(root, "error");
        JSONObject error = root.getJSONObject("error");
        PaidLease.keys(error, "code");
        String code = PaidLease.text("code", error);
        switch (code) {
            case "ACCOUNT_SESSION_INVALID",
                 "ACCOUNT_DEVICE_REPLACED",
                 "MEMBERSHIP_REQUIRED",
                 "MEMBERSHIP_EXPIRED",
                 "RATE_LIMITED",
                 "PAID_POOL_EMPTY",
                 "PAID_NODE_UNAVAILABLE" -> {
            }
            default -> code = "PAID_AUTH_REJECTED";
        }
        return code;
    }

    /**
     * Refreshes the directory only when the account is not marked non-member, the pairing uses the
     * fixed base URL, and PaidLineDirectory.refreshDue agrees. Every error is dropped.
     */
    public final void refreshNow(boolean userInitiated) {
        Identity retryGate = null;
        try {
            if (trust == null) return;
            Identity identity;
            synchronized (AccountIdentityLock.LOCK) {
                AccountSessionStore.Session current = new AccountSessionStore(context).valid();
                if (current == null) return;
                // retryGate is set as soon as an identity exists, so the finally block can still
                // schedule a retry if a later step throws or returns.
                retryGate = identity = new Identity(current, AccountSessionStore.REVISION.get());
            }
            // This is a separate lock section, so a session change since the identity was built is
            // caught by current().
            synchronized (AccountIdentityLock.LOCK) {
                if (!identity.current()) return;
                // A membership decision of 1 means the account is not a member
                if (AccountMembershipState.decision(identity.revision, SystemClock.elapsedRealtime())
                        == 1) {
                    PaidLineDirectory.clearForNonMember(context);
                    return;
                }
            }
            ManagedNodeSynchronizer.Pairing pairing = ManagedDeviceEnrollment.ensure(context);
            if (("https://" + BuildConfig.XYG_HK_HOST).equals(pairing.baseUrl)
                    || ("https://" + BuildConfig.XYG_HK_HOST + ":443").equals(pairing.baseUrl)) {
                if (PaidLineDirectory.refreshDue(context, userInitiated)) {
                    refreshLines(pairing, identity);
                }
            }
        } catch (Exception | LinkageError ignored) {
        } finally {
            // Runs on every exit, including the early returns; scheduleDirectoryRetry itself
            // refuses unless the identity is current and the membership decision allows it.
            if (retryGate != null && PaidLineDirectory.countryCodes(context).isEmpty()) {
                scheduleDirectoryRetry(context, retryGate);
            }
        }
    }
}
