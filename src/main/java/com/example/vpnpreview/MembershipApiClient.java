/*
 * Runs membership operations (catalog, refresh, create_order, order_status, skin_set) against a
 * paired server over HTTPS bound to a non-VPN network, and keeps a local order outbox in step with
 * the server's answers. perform takes the shared account identity lock and checks the account
 * revision. performLocked then loads the pairing, reads the outbox, picks the account token and
 * calls fetch. fetch sends the request, maps HTTP failures to Failure codes and passes the body to
 * project, which validates it strictly and rebuilds it. create_order and order_status results go
 * through reconcile, and refresh results also update the shared membership snapshot and
 * paid-access state. Every stage calls current(), so setting cancelled or interrupting the thread
 * aborts with membership_cancelled.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance state is the cancellation flag, the connection in flight and the account token for
 * the next fetch. performLocked reassigns requestAccountToken around nested fetch calls, so two
 * operations running at once on one instance would share that field.
 */
final class MembershipApiClient {
    /**
     * Carries a short error code as both the exception message and the code field. It also
     * captures the account revision current at the moment the failure is created.
     */
    public static final class Failure extends Exception {
        public final String code;
        public final long accountRevision = AccountSessionStore.REVISION.get();

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    public final Context context;
    public final ManagedNodeRepository repository;
    /**
     * Once set, every later current() check throws membership_cancelled; nothing in this class
     * resets it.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * fetch sets this to the connection in flight. Its finally block clears it only if it still
     * refers to that same connection. It is volatile so a write on one thread is visible to reads
     * on another.
     */
    public volatile HttpsURLConnection connection;
    /**
     * The account session token that fetch sends as the account header; null means no account
     * header is sent.
     */
    public String requestAccountToken;

    public MembershipApiClient(MainActivity activity) {
        context = activity.getApplicationContext();
        repository = new ManagedNodeRepository(context);
    }

    /**
     * Throws membership_account_changed when the revision the caller captured no longer matches
     * the store. AccountIdentityLock.LOCK is held for the whole operation, including network time,
     * so other code synchronizing on that lock cannot change the account mid-request.
     */
    public final JSONObject perform(long revision, String requestId, String operation, JSONObject body)
        throws Failure, IOException, JSONException {
        synchronized (AccountIdentityLock.LOCK) {
            if (revision != AccountSessionStore.REVISION.get()) throw new Failure("membership_account_changed");
            return performLocked(requestId, operation, body);
        }
    }

    /**
     * Expects the caller to already hold AccountIdentityLock.LOCK, as perform does. The order of
     * steps matters: pairing first, then outbox and session, then the network calls, then outbox
     * reconciliation and state publication.
     */
    public final JSONObject performLocked(String requestId, String operation, JSONObject body)
        throws Failure, IOException, JSONException {
        current();
        File pairingFile = new File(context.getNoBackupFilesDir(), "managed-public-pairing.bin");
        // Without the stored pairing file there is no base URL, TLS context or bearer token, so
        // the operation stops before any network use.
        if (!pairingFile.isFile()) throw new Failure("membership_pairing_required");
        ManagedNodeSynchronizer.Pairing pairing;
        try {
            pairing = ManagedPublicBootstrap.parse(context, repository.readSecret(pairingFile), false);
        } catch (Exception e) {
            throw new Failure("membership_pairing_rejected");
        }
        current();
        // Captured before any network round trip. The refresh branch publishes a new membership
        // snapshot only if the store revision still equals this value afterwards.
        long openPairingRevision = AccountSessionStore.REVISION.get();
        JSONObject outbox = readOutbox(pairing.deviceId);
        // Null when there is no valid session. Both the open token and the later expiry clamp come
        // from this one read.
        AccountSessionStore.Session openSession = new AccountSessionStore(context).valid();
        String openAccountToken = openSession == null ? null : openSession.token;
        // For create_order and order_status with an outbox present, the token bound in the outbox
        // is used instead of the open session token.
        requestAccountToken = accountTokenFor(operation, openAccountToken, outbox);
        // Creating an order needs some account binding: either an outbox to continue, or an open
        // session.
        if ("create_order".equals(operation) && outbox == null && openAccountToken == null) {
            throw new Failure("membership_account_session_invalid");
        }
        if ("skin_set".equals(operation) && openAccountToken == null) {
            throw new Failure("membership_account_session_invalid");
        }
        if ("create_order".equals(operation)) {
            // The pre-check refresh must run under the live session token, not the outbox-bound
            // one. The field is swapped and then restored in finally, even when fetch throws.
            String restoreTokenBinding = requestAccountToken;
            requestAccountToken = openAccountToken;
            JSONObject live;
            try {
                live = fetch(pairing, requestId, "refresh", new JSONObject());
            } finally {
                requestAccountToken = restoreTokenBinding;
            }
            JSONObject liveMembership = live.getJSONObject("membership");
            // Buying is refused when the live membership is already active and lifetime.
            if (bool("active", liveMembership) && bool("lifetime", liveMembership)) {
                throw new Failure("membership_already_lifetime");
            }
            // An existing outbox means an order was started earlier. The new request must match
            // its planId and channel, and the caller's idempotencyKey is replaced with the stored
            // one, so a retry always sends the same key.
            if (outbox != null) {
                if (!string("planId", outbox).equals(string("planId", body))
                    || !string("channel", outbox).equals(string("channel", body))) {
                    throw new Failure("pending_order_exists");
                }
                body.put("idempotencyKey", string("idempotencyKey", outbox));
            } else {
                // First attempt: the outbox is written with orderId null before the network call.
                // If the call never completes, a later refresh finds the null orderId and
                // resubmits the order.
                outbox = new JSONObject()
                    .put("deviceId", pairing.deviceId)
                    .put("planId", body.get("planId"))
                    .put("channel", body.get("channel"))
                    .put("idempotencyKey", body.get("idempotencyKey"))
                    .put("orderId", JSONObject.NULL)
                    .put("createdAtMs", System.currentTimeMillis())
                    .put("accountSessionToken", requestAccountToken != null ? requestAccountToken : JSONObject.NULL);
                // Checked again so a cancelled operation never writes a new outbox.
                current();
                try {
                    repository.writeSecret("membership-order-outbox.bin", outbox.toString());
                } catch (Exception e) {
                    throw new Failure("membership_outbox_unavailable");
                }
            }
        }
        JSONObject response = fetch(pairing, requestId, operation, body);
        // reconcile stores the server's orderId or deletes the outbox once the order reaches a
        // final status.
        if ("create_order".equals(operation) || "order_status".equals(operation)) {
            reconcile(response, outbox, pairing.deviceId);
        }
        if ("refresh".equals(operation)) {
            // An outbox whose orderId is still null means create_order was never confirmed.
            // Refresh resends it with the stored planId, channel and idempotencyKey under the
            // token bound in the outbox, then restores the open session token.
            if (outbox != null && outbox.isNull("orderId")) {
                JSONObject recovery = new JSONObject()
                    .put("planId", outbox.get("planId"))
                    .put("channel", outbox.get("channel"))
                    .put("idempotencyKey", outbox.get("idempotencyKey"));
                requestAccountToken = accountTokenFor("create_order", openAccountToken, outbox);
                JSONObject created;
                try {
                    created = fetch(pairing, requestId, "create_order", recovery);
                } finally {
                    requestAccountToken = openAccountToken;
                }
                reconcile(created, outbox, pairing.deviceId);
            }
            // Read again because reconcile may have just updated or deleted the file.
            // pendingOrderId is null both when no outbox exists and when its orderId is still
            // unknown.
            JSONObject pending = readOutbox(pairing.deviceId);
            response.put("pendingOrderId", pending == null || pending.isNull("orderId")
                ? JSONObject.NULL : pending.get("orderId"));
        }
        if ("refresh".equals(operation)) {
            // Elapsed-realtime clock reading, not wall-clock time, so the stored deadline is
            // unaffected by changes to the device clock.
            long openedMonotonicMs = SystemClock.elapsedRealtime();
            AccountMembershipState.Snapshot before = AccountMembershipState.value;
            // The snapshot is published only when the account did not change during the round trip
            // and the response is bound to an account.
            if (openPairingRevision == AccountSessionStore.REVISION.get()
                && "account".equals(response.getString("accountBinding"))) {
                JSONObject membership = response.getJSONObject("membership");
                // Access requires both an open session and an active membership. expired is
                // reported only when a session exists, access is denied and the server flagged
                // expiry.
                boolean openAllowed = openSession != null && membership.getBoolean("active");
                boolean openExpired = !openAllowed && openSession != null && membership.optBoolean("expired", false);
                long paidDeadline = 0L;
                if (openAllowed) {
                    // Example: expiresAtMs 1000000 with serverTimeMs 400000 leaves 600000 ms. A
                    // session ending 300000 ms from now lowers that to 300000, and with
                    // elapsedRealtime 50000 the stored deadline is 350000. A lifetime membership
                    // starts from Long.MAX_VALUE, so the session expiry usually decides.
                    long serverRemaining = membership.getBoolean("lifetime") ? Long.MAX_VALUE
                        : Math.max(0L, membership.getLong("expiresAtMs") - response.getLong("serverTimeMs"));
                    long sessionRemaining = Math.max(0L, openSession.expiresAtMs - System.currentTimeMillis());
                    // Clamp so the monotonic deadline cannot overflow.
                    paidDeadline = Math.min(Math.min(serverRemaining, sessionRemaining),
                        Long.MAX_VALUE - openedMonotonicMs) + openedMonotonicMs;
                }
                // The snapshot is replaced as a whole, then listeners are notified.
                AccountMembershipState.value = new AccountMembershipState.Snapshot(
                    openPairingRevision, openAllowed, paidDeadline, openExpired);
                AccountMembershipState.notifyListeners();
            }
            // Runs whether or not a snapshot was published; false marks this as a refresh rather
            // than a skin change.
            response.put("skinRemainingMs", MembershipSkinCache.record(context, openSession, response, false));
            // Only the decision result 2 requests a paid-access refresh. Any other result clears
            // the paid line directory and the country preference.
            if (AccountMembershipState.decision(openPairingRevision, SystemClock.elapsedRealtime()) == 2) {
                PaidAccessClient.requestRefresh(context, true);
            } else {
                PaidLineDirectory.clearForNonMember(context);
                PaidCountryPref.clear(context);
            }
        }
        if ("skin_set".equals(operation)) {
            // Same cache update as refresh, with true marking a skin change.
            response.put("skinRemainingMs", MembershipSkinCache.record(context, openSession, response, true));
        }
        return response;
    }

    /**
     * For create_order and order_status with an outbox present, the outbox's bound token wins over
     * the current session, and a missing or null bound token yields null, so no account header is
     * sent. Every other case returns current unchanged.
     */
    public static String accountTokenFor(String operation, String current, JSONObject outbox)
        throws Failure, JSONException {
        if (!("create_order".equals(operation) || "order_status".equals(operation)) || outbox == null) return current;
        return outbox.has("accountSessionToken") && !outbox.isNull("accountSessionToken")
            ? string("accountSessionToken", outbox) : null;
    }

    public final JSONObject fetch(ManagedNodeSynchronizer.Pairing pairing, String requestId, String operation, JSONObject body)
        throws Failure, IOException, JSONException {
        HttpsURLConnection opened = null;
        try {
            current();
            // The body is copied by reparsing, so adding deviceId and requestId never changes the
            // caller's object. Those two keys overwrite any same-named keys in body.
            byte[] raw = new JSONObject(body.toString())
                .put("deviceId", pairing.deviceId)
                .put("requestId", requestId)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            // Request bodies over 4096 bytes fail as membership_response_rejected before any
            // network work.
            require(raw.length <= 4096);
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) throw new Failure("membership_network_unavailable");
            // Per-network facts are collected into parallel arrays indexed like all, for
            // choosePhysicalHandle.
            Network[] all = connectivity.getAllNetworks();
            Network active = connectivity.getActiveNetwork();
            long[] handles = new long[all.length];
            boolean[] eligible = new boolean[all.length];
            boolean[] validated = new boolean[all.length];
            int[] transport = new int[all.length];
            for (int i = 0; i < all.length; ++i) {
                NetworkCapabilities cap = connectivity.getNetworkCapabilities(all[i]);
                handles[i] = all[i].getNetworkHandle();
                // Eligible means capabilities and link properties are present, there is no VPN
                // transport, and the network carries both NOT_VPN and INTERNET.
                eligible[i] = cap != null
                    && connectivity.getLinkProperties(all[i]) != null
                    && !cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                validated[i] = cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                // Wi-Fi networks are coded as 2 and every other transport as 1.
                transport[i] = cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1;
            }
            // The request is bound to a physical (non-VPN) network.
            long selected = ManagedNodeSynchronizer.choosePhysicalHandle(
                active == null ? 0L : active.getNetworkHandle(), handles, eligible, transport, validated);
            Network network = null;
            // If the chosen handle matches no eligible network, the request fails instead of
            // opening a connection that is not bound to a network.
            for (int i = 0; i < all.length; ++i) if (handles[i] == selected && eligible[i]) {
                network = all[i];
                break;
            }
            if (network == null) throw new Failure("membership_network_unavailable");
            opened = (HttpsURLConnection) network.openConnection(new URL(pairing.baseUrl + MembershipPolicy.path(operation)));
            // Published before configuration, so another thread reading connection can reach it
            // while the request is in progress.
            connection = opened;
            current();
            opened.setSSLSocketFactory(pairing.ssl.getSocketFactory());
            opened.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            // Redirects are not followed, so a 3xx response ends in the non-200 branch as
            // membership_http_rejected.
            opened.setInstanceFollowRedirects(false);
            opened.setUseCaches(false);
            opened.setConnectTimeout(6000);
            opened.setReadTimeout(6000);
            opened.setRequestMethod("POST");
            opened.setDoOutput(true);
            opened.setRequestProperty("Authorization", "Bearer " + pairing.token);
            // The account header is sent only when the pairing base URL is exactly one fixed
            // origin, with or without an explicit port 443. Any other origin fails as
            // membership_response_rejected before anything is written.
            if (requestAccountToken != null) {
                require(("https://" + BuildConfig.XYG_HK_HOST).equals(pairing.baseUrl)
                    || ("https://" + BuildConfig.XYG_HK_HOST + ":443").equals(pairing.baseUrl));
                opened.setRequestProperty("X-Account-Session", requestAccountToken);
            }
            opened.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            opened.setRequestProperty("Accept", "application/json");
            XygClientHeaders.apply(opened);
            // Fixed-length streaming sends exactly raw.length bytes with no chunking.
            opened.setFixedLengthStreamingMode(raw.length);
            try (OutputStream out = opened.getOutputStream()) {
                current();
                out.write(raw);
            }
            // Every non-200 status becomes a Failure, so only a 200 body is ever parsed.
            int code = opened.getResponseCode();
            current();
            if (code != HttpsURLConnection.HTTP_OK) {
                // A 401 on a request that carried an account token has its JSON error code read,
                // so that only session-specific rejections clear local state.
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED && requestAccountToken != null) {
                    String errorCode = accountRejectionCode(opened);
                    if ("ACCOUNT_SESSION_INVALID".equals(errorCode)
                        || "ACCOUNT_SESSION_EXPIRED".equals(errorCode)
                        || "ACCOUNT_SESSION_REVOKED".equals(errorCode)) {
                        AccountSessionStore store = new AccountSessionStore(context);
                        AccountSessionStore.Session session = store.read();
                        // An unconfirmed order bound to the rejected token is dropped, so refresh
                        // does not keep resubmitting it.
                        if ("create_order".equals(operation)) {
                            clearRejectedUncreatedOrder(pairing.deviceId, requestAccountToken, errorCode);
                        }
                        // If the stored session now holds a different token, the rejection
                        // concerns an earlier account. The current session is kept and the caller
                        // sees membership_account_changed.
                        if (session != null && !requestAccountToken.equals(session.token)) {
                            throw new Failure("membership_account_changed");
                        }
                        // Only the session that was actually rejected is cleared, matched by the
                        // Session read just above.
                        if (session != null) store.clearMatching(session, "account_session_changed");
                        throw new Failure("membership_account_session_invalid");
                    }
                }
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED && "create_order".equals(operation)
                    && clearRejectedUncreatedOrder(pairing.deviceId, requestAccountToken, accountRejectionCode(opened))) {
                    throw new Failure("membership_account_session_invalid");
                }
                // For skin_set, only a 403 has its body read. A membership or skin-switch
                // rejection also clears the skin cache, and a 404 means the server offers no skin
                // endpoint.
                if ("skin_set".equals(operation)) {
                    String skinError = code == HttpsURLConnection.HTTP_FORBIDDEN ? accountRejectionCode(opened) : "";
                    if ("MEMBERSHIP_REQUIRED".equals(skinError) || "MEMBERSHIP_EXPIRED".equals(skinError)) {
                        MembershipSkinCache.clear(context);
                        throw new Failure("membership_skin_rejected");
                    }
                    if ("SKIN_SWITCH_DISABLED".equals(skinError)) {
                        MembershipSkinCache.clear(context);
                        throw new Failure("membership_skin_disabled");
                    }
                    if (code == HttpsURLConnection.HTTP_NOT_FOUND) throw new Failure("membership_skin_unsupported");
                }
                // Remaining statuses map to fixed codes: 401 or 403 to auth_rejected, 409 to
                // order_conflict, 429 to rate_limited, 503 to payment_unavailable, and anything
                // else to http_rejected.
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED || code == HttpsURLConnection.HTTP_FORBIDDEN)
                    throw new Failure("membership_auth_rejected");
                if (code == HttpsURLConnection.HTTP_CONFLICT) throw new Failure("membership_order_conflict");
                if (code == 429) throw new Failure("membership_rate_limited");
                if (code == 503) throw new Failure("membership_payment_unavailable");
                throw new Failure("membership_http_rejected");
            }
            String type = opened.getContentType();
            require(type != null && type.toLowerCase(Locale.ROOT).matches("application/json(?:;.*)?"));
            // An unknown length is reported as -1 and passes here; the read loop below enforces
            // the same 65536-byte cap.
            require(opened.getContentLengthLong() <= 65536);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = opened.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    current();
                    // Checked before each write, so the buffer never grows past 65536 bytes even
                    // when the declared length was missing or wrong.
                    if (response.size() + n > 65536) throw new Failure("membership_response_rejected");
                    response.write(buffer, 0, n);
                }
            }
            // REPORT makes malformed or unmappable UTF-8 throw a CharacterCodingException, an
            // IOException, instead of silently substituting characters.
            String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(response.toByteArray()))
                .toString();
            // The text is handed to JSONObject only after ManagedNodeRepository.StrictJson has
            // accepted it.
            new ManagedNodeRepository.StrictJson(text).check();
            // The local wall-clock time is passed so project can reject server timestamps that are
            // too far from it.
            JSONObject projected = project(
                System.currentTimeMillis(),
                operation,
                pairing.baseUrl,
                new JSONObject(text));
            // The projected result must echo the request: the same plan and channel for
            // create_order, the same orderId for order_status, and the requested skin as pref for
            // skin_set.
            if ("create_order".equals(operation)) {
                JSONObject order = projected.getJSONObject("order");
                require(string("planId", body).equals(string("planId", order))
                    && string("channel", body).equals(string("channel", order)));
            } else if ("order_status".equals(operation)) {
                require(string("orderId", body).equals(string("orderId", projected.getJSONObject("order"))));
            } else if ("skin_set".equals(operation)) {
                require(string("skin", body).equals(string("pref", projected.getJSONObject("skin"))));
            }
            return projected;
        } finally {
            // Always disconnects, even after a Failure. connection is cleared only if no newer
            // request has replaced it.
            if (opened != null) {
                opened.disconnect();
                if (connection == opened) connection = null;
            }
        }
    }

    /**
     * Returns error.code from a small JSON error body. A non-JSON type, a declared length over
     * 2048, a body that grows past 2048 bytes, bad UTF-8, a parse failure or a non-string code all
     * yield the empty string, so callers can compare against fixed codes without catching
     * anything.
     */
    public static String accountRejectionCode(HttpsURLConnection opened) {
        try {
            String type = opened.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).matches("application/json(?:;.*)?")
                || opened.getContentLengthLong() > 2048) return "";
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = opened.getErrorStream()) {
                if (input == null) return "";
                byte[] buffer = new byte[256];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    if (response.size() + n > 2048) return "";
                    response.write(buffer, 0, n);
                }
            }
            String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(response.toByteArray()))
                .toString();
            new ManagedNodeRepository.StrictJson(text).check();
            Object error = new JSONObject(text).opt("error");
            Object code = error instanceof JSONObject ? ((JSONObject) error).opt("code") : null;
            return code instanceof String ? (String) code : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns true only for an outbox with a null orderId that is bound to exactly the rejected
     * token. The session is then cleared if it still holds that token, and the outbox file is
     * deleted. An order the server already confirmed, or one bound to another token, is kept and
     * false is returned.
     */
    public final boolean clearRejectedUncreatedOrder(String deviceId, String accountToken, String rejection)
        throws Failure, JSONException {
        if (accountToken == null || !("ACCOUNT_SESSION_INVALID".equals(rejection)
            || "ACCOUNT_SESSION_EXPIRED".equals(rejection)
            || "ACCOUNT_SESSION_REVOKED".equals(rejection))) return false;
        // Java monitors are reentrant, so this also works when reached from fetch while perform
        // already holds the lock.
        synchronized (AccountIdentityLock.LOCK) {
            JSONObject outbox = readOutbox(deviceId);
            if (outbox == null || !outbox.isNull("orderId") || !outbox.has("accountSessionToken")
                || outbox.isNull("accountSessionToken")
                || !accountToken.equals(string("accountSessionToken", outbox))) return false;
            AccountSessionStore store = new AccountSessionStore(context);
            AccountSessionStore.Session current = store.read();
            if (current != null && accountToken.equals(current.token)) {
                store.clearMatching(current, "account_session_changed");
            }
            File file = new File(context.getNoBackupFilesDir(), "membership-order-outbox.bin");
            if (file.exists() && !file.delete()) throw new Failure("membership_outbox_unavailable");
            return true;
        }
    }

    /**
     * Rebuilds the response from checked fields only, so any extra server fields are dropped.
     * Every broken rule throws membership_response_rejected through require.
     */
    public static JSONObject project(long nowMs, String operation, String issuerOrigin, JSONObject source)
        throws Failure, JSONException {
        require(integer("schemaVersion", source) == 1);
        if ("catalog".equals(operation)) {
            require("account".equals(string("accountBinding", source)));
            require("CNY".equals(string("currency", source)));
            // issuerOrigin is optional in the catalog, but when present it must equal the
            // pairing's base URL.
            if (source.has("issuerOrigin")) require(issuerOrigin.equals(string("issuerOrigin", source)));
            JSONArray array = source.getJSONArray("plans");
            JSONArray plans = new JSONArray();
            // Exactly five plans with distinct ids are required.
            require(array.length() == 5);
            HashSet<String> ids = new HashSet<>();
            long[] prices = new long[5];
            for (int i = 0; i < array.length(); ++i) {
                JSONObject plan = array.getJSONObject(i);
                String id = string("id", plan);
                // The plan index selects the expected label and months. Index 4 must be the
                // lifetime plan with months null and tier supreme, and indexes 0 to 3 must be
                // non-lifetime diamond plans.
                int planIndex = MembershipPolicy.plan(id);
                long price = integer("amountMinor", plan);
                boolean ok = ids.add(id) && price >= 1 && price <= 9999999
                    && MembershipPolicy.LABELS[planIndex].equals(string("label", plan))
                    && (planIndex == 4 ? (plan.has("months") && plan.isNull("months"))
                    : integer("months", plan) == MembershipPolicy.MONTHS[planIndex])
                    && bool("lifetime", plan) == (planIndex == 4)
                    && ((planIndex == 4 ? "supreme" : "diamond").equals(string("tier", plan)));
                require(ok);
                prices[planIndex] = price;
            }
            // Output plans follow index order, whatever order the server sent them in, and use
            // labels and months from MembershipPolicy.
            for (int i = 0; i < 5; ++i) {
                plans.put(new JSONObject()
                    .put("id", MembershipPolicy.PLAN_IDS[i])
                    .put("label", MembershipPolicy.LABELS[i])
                    .put("amountMinor", prices[i])
                    .put("months", i == 4 ? JSONObject.NULL : MembershipPolicy.MONTHS[i])
                    .put("tier", i == 4 ? "supreme" : "diamond")
                    .put("lifetime", i == 4));
            }
            JSONArray channels = source.getJSONArray("channels");
            require(channels.length() >= 0 && channels.length() <= 2);
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < channels.length(); ++i) {
                Object raw = channels.get(i);
                require(raw instanceof String && MembershipPolicy.channel((String) raw) && seen.add((String) raw));
            }
            // Published channels follow a fixed order, alipay then wxpay, whatever order the
            // server used.
            JSONArray publicChannels = new JSONArray();
            if (seen.contains("alipay")) publicChannels.put("alipay");
            if (seen.contains("wxpay")) publicChannels.put("wxpay");
            return new JSONObject()
                .put("schemaVersion", 1)
                .put("currency", "CNY")
                .put("plans", plans)
                .put("channels", publicChannels)
                .put("paymentReady", bool("paymentReady", source))
                .put("issuerOrigin", issuerOrigin)
                .put("accountBinding", "account");
        }
        // Example: with nowMs 1000000, server time is accepted from 700000 through 1300000, within
        // five minutes of the local clock in either direction.
        long server = integer("serverTimeMs", source);
        require(server > 0 && Math.abs(server - nowMs) <= 300000L
            && "account".equals(string("accountBinding", source)));
        JSONObject member = source.getJSONObject("membership");
        boolean active = bool("active", member);
        boolean lifetime = bool("lifetime", member);
        String tier = string("tier", member);
        Object expires;
        // Three accepted shapes: inactive means free tier, not lifetime, expiresAtMs null;
        // lifetime means supreme tier, expiresAtMs null; otherwise diamond tier with an expiry
        // after server time.
        if (!active) {
            require("free".equals(tier) && !lifetime && member.has("expiresAtMs") && member.isNull("expiresAtMs"));
            expires = JSONObject.NULL;
        } else if (lifetime) {
            require("supreme".equals(tier) && member.has("expiresAtMs") && member.isNull("expiresAtMs"));
            expires = JSONObject.NULL;
        } else {
            require("diamond".equals(tier));
            long orderExpiresAt = integer("expiresAtMs", member);
            require(orderExpiresAt > server);
            expires = orderExpiresAt;
        }
        JSONObject membership = new JSONObject().put("active", active).put("tier", tier)
            .put("lifetime", lifetime).put("expiresAtMs", expires);
        // expired is carried over only for inactive memberships and only when it is the literal
        // boolean true.
        if (!active && member.has("expired") && member.get("expired") instanceof Boolean && (Boolean) member.get("expired")) {
            membership.put("expired", true);
        }
        JSONObject out = new JSONObject().put("schemaVersion", 1).put("serverTimeMs", server)
            .put("accountBinding", "account")
            .put("membership", membership);
        boolean skinOperation = "skin_set".equals(operation);
        if ("refresh".equals(operation) || skinOperation) {
            // skin_set responses must include a skin object; for refresh it is optional.
            require(!skinOperation || source.has("skin"));
            if (source.has("skin")) {
                JSONObject skin = source.getJSONObject("skin");
                Object pref = skin.get("pref");
                // effective must be paid exactly when the membership is active and pref is not
                // free. For example, active with pref null gives paid, and inactive with pref paid
                // gives free.
                require((pref == JSONObject.NULL || pref instanceof String && ("paid".equals(pref) || "free".equals(pref)))
                    && (active && !"free".equals(pref) ? "paid" : "free").equals(string("effective", skin)));
                out.put("skin", new JSONObject().put("pref", pref).put("effective", string("effective", skin)));
            }
            return out;
        }
        require("create_order".equals(operation) || "order_status".equals(operation));
        JSONObject order = source.getJSONObject("order");
        String planId = string("planId", order);
        String status = string("status", order);
        int plan = MembershipPolicy.plan(planId);
        String orderId = string("orderId", order);
        String channel = string("channel", order);
        long expiryMs = integer("expiresAtMs", order);
        long amount = integer("amountMinor", order);
        // Order expiry may be at most seven days (604800000 ms) after server time. The amount
        // range and CNY currency match the catalog rules.
        require(orderId != null && orderId.matches("XYG170_[A-Za-z0-9_-]{8,96}")
            && MembershipPolicy.orderStatus(status)
            && MembershipPolicy.channel(channel) && plan >= 0 && plan < 5
            && amount >= 1 && amount <= 9999999
            && "CNY".equals(string("currency", order)) && expiryMs > 0 && expiryMs <= server + 7L * 24L * 60L * 60L * 1000L);
        Object checkoutUrl = JSONObject.NULL;
        // The checkoutUrl key must be present, though its value may be null.
        require(source.has("checkoutUrl"));
        if (!source.isNull("checkoutUrl")) {
            String checkout = string("checkoutUrl", source);
            boolean checkoutOk = false;
            // A checkout link is accepted only for a pending, unexpired order. It must be HTTPS on
            // the same authority as a bare HTTPS issuerOrigin, use path /v1/payment/checkout, and
            // have a query that is only token= plus 24 to 256 URL-safe characters. The text must
            // equal origin + path + query exactly, so no alternative spelling of the same URL
            // passes.
            if ("pending".equals(status) && expiryMs > server && issuerOrigin != null && checkout != null && checkout.length() <= 1024) {
                try {
                    URI origin = new URI(issuerOrigin);
                    URI link = new URI(checkout);
                    checkoutOk = "https".equals(origin.getScheme()) && origin.getHost() != null && origin.getUserInfo() == null
                        && origin.getRawQuery() == null && origin.getFragment() == null
                        && (origin.getRawPath() == null || origin.getRawPath().isEmpty())
                        && (origin.getPort() == -1 || origin.getPort() == 443)
                        && "https".equals(link.getScheme()) && link.getRawUserInfo() == null && link.getRawFragment() == null
                        && origin.getRawAuthority().equals(link.getRawAuthority()) && "/v1/payment/checkout".equals(link.getRawPath())
                        && link.getRawQuery() != null && link.getRawQuery().matches("token=[A-Za-z0-9_-]{24,256}")
                        && checkout.equals(issuerOrigin + "/v1/payment/checkout?" + link.getRawQuery());
                } catch (Exception ignored) {
                }
            }
            require(checkoutOk);
            checkoutUrl = checkout;
        }
        // A pending order must carry a future expiry and a checkout link; other statuses may have
        // checkoutUrl null.
        require(!"pending".equals(status) || (expiryMs > server && checkoutUrl != JSONObject.NULL));
        out.put("order", new JSONObject().put("orderId", orderId)
            .put("planId", planId).put("channel", channel).put("amountMinor", amount)
            .put("currency", "CNY").put("status", status)
            .put("expiresAtMs", expiryMs));
        out.put("checkoutUrl", checkoutUrl);
        return out;
    }

    /**
     * Validates a caller-supplied payload for one operation: create_order, order_status and
     * skin_set each need an exact key set, and every other operation needs an empty object.
     */
    public static JSONObject input(String operation, String payload) throws Failure {
        MembershipPolicy.path(operation);
        // Payloads over 2048 UTF-8 bytes are refused before any parsing.
        if (payload.getBytes(StandardCharsets.UTF_8).length > 2048) throw new Failure("membership_invalid_payload");
        try {
            new ManagedNodeRepository.StrictJson(payload).check();
            JSONObject value = new JSONObject(payload);
            if ("create_order".equals(operation)) {
                keys(value, "planId", "channel", "idempotencyKey");
                require(value.length() == 3);
                // The result is not used; the call is made only for its own checks on planId.
                MembershipPolicy.plan(string("planId", value));
                require(MembershipPolicy.channel(string("channel", value)) && MembershipPolicy.uuid(string("idempotencyKey", value)));
            } else if ("order_status".equals(operation)) {
                keys(value, "orderId");
                require(value.length() == 1 && string("orderId", value).matches("XYG170_[A-Za-z0-9_-]{8,96}"));
            } else if ("skin_set".equals(operation)) {
                keys(value, "skin");
                String preference = string("skin", value);
                require(value.length() == 1 && ("paid".equals(preference) || "free".equals(preference)));
            } else {
                require(value.length() == 0);
            }
            return value;
        } catch (Exception e) {
            throw new Failure("membership_invalid_payload");
        }
    }

    /**
     * Returns null when no outbox file exists. A valid outbox belonging to another device throws
     * membership_pending_other_device, which is rethrown unchanged; any other problem becomes
     * membership_outbox_rejected.
     */
    public final JSONObject readOutbox(String deviceId) throws Failure {
        File file = new File(context.getNoBackupFilesDir(), "membership-order-outbox.bin");
        if (!file.isFile()) return null;
        try {
            String raw = repository.readSecret(file);
            require(raw.getBytes(StandardCharsets.UTF_8).length <= 2048);
            new ManagedNodeRepository.StrictJson(raw).check();
            JSONObject value = new JSONObject(raw);
            keys(value, "deviceId", "planId", "channel", "idempotencyKey", "orderId", "createdAtMs", "accountSessionToken");
            // Because only the listed keys are allowed and every other key is read below, only
            // accountSessionToken may be absent, which gives 6 keys instead of 7.
            require((value.length() == 6 || value.length() == 7) && MembershipPolicy.uuid(string("deviceId", value)));
            if (!deviceId.equals(string("deviceId", value))) throw new Failure("membership_pending_other_device");
            MembershipPolicy.plan(string("planId", value));
            require(MembershipPolicy.channel(string("channel", value)) && MembershipPolicy.uuid(string("idempotencyKey", value))
                && value.has("orderId") && (value.isNull("orderId") || string("orderId", value).matches("XYG170_[A-Za-z0-9_-]{8,96}"))
                && integer("createdAtMs", value) > 0);
            if (value.has("accountSessionToken") && !value.isNull("accountSessionToken")) {
                // A bound token must be exactly 43 characters from A-Z, a-z, 0-9, underscore and
                // hyphen.
                require(string("accountSessionToken", value).matches("[A-Za-z0-9_-]{43}"));
            }
            return value;
        } catch (Exception e) {
            if (e instanceof Failure && "membership_pending_other_device".equals(((Failure) e).code)) throw (Failure) e;
            throw new Failure("membership_outbox_rejected");
        }
    }

    /**
     * Ignores responses that do not match the outbox's device, plan, channel or, once known,
     * orderId. A recognised status other than pending deletes the outbox. Otherwise the server's
     * orderId is stored, so order_status calls and refresh recovery treat the order as created.
     */
    public final void reconcile(JSONObject projected, JSONObject pending, String deviceId) throws Failure, JSONException {
        current();
        if (pending == null || !deviceId.equals(string("deviceId", pending))) return;
        JSONObject order = projected.getJSONObject("order");
        if (!string("planId", pending).equals(string("planId", order))
            || !string("channel", pending).equals(string("channel", order))
            || !pending.isNull("orderId") && !string("orderId", pending).equals(string("orderId", order))) return;
        String status = string("status", order);
        if (MembershipPolicy.orderStatus(status) && !"pending".equals(status)) {
            File file = new File(context.getNoBackupFilesDir(), "membership-order-outbox.bin");
            if (file.exists() && !file.delete()) throw new Failure("membership_outbox_unavailable");
            return;
        }
        // This mutates the caller's outbox object, so later reads of the same object in
        // performLocked see the stored orderId.
        pending.put("orderId", order.get("orderId"));
        current();
        try {
            repository.writeSecret("membership-order-outbox.bin", pending.toString());
        } catch (Exception e) {
            throw new Failure("membership_outbox_unavailable");
        }
    }

    /**
     * Called between steps so cancellation or interruption takes effect at the next check, not
     * partway through a write.
     */
    public final void current() throws Failure {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new Failure("membership_cancelled");
    }

    public static void require(boolean value) throws Failure {
        if (!value) throw new Failure("membership_response_rejected");
    }

    /**
     * Only rejects names outside the expected set. Presence is enforced separately, because
     * string, integer and bool throw JSONException for a missing key.
     */
    public static void keys(JSONObject value, String... expected) throws Failure {
        HashSet<String> set = new HashSet<>();
        Collections.addAll(set, expected);
        Iterator<String> names = value.keys();
        while (names.hasNext()) require(set.contains(names.next()));
    }

    /**
     * A missing key throws JSONException from get; a present value that is not a String fails
     * require.
     */
    public static String string(String name, JSONObject value) throws Failure, JSONException {
        Object raw = value.get(name);
        require(raw instanceof String);
        return (String) raw;
    }

    /**
     * Only Integer or Long values are accepted, so 1.0 or "1" is rejected even though JSONObject
     * could coerce them.
     */
    public static long integer(String name, JSONObject value) throws Failure, JSONException {
        Object raw = value.get(name);
        require(raw instanceof Integer || raw instanceof Long);
        return ((Number) raw).longValue();
    }

    /**
     * Only a real Boolean is accepted; the string "true" is rejected.
     */
    public static boolean bool(String name, JSONObject value) throws Failure, JSONException {
        Object raw = value.get(name);
        require(raw instanceof Boolean);
        return (Boolean) raw;
    }
}
