/*
 * Sends account operations to one paired HTTPS endpoint and checks each reply field by field
 * before handing JSON back to the caller. perform holds AccountIdentityLock.LOCK for the whole
 * request. It answers local recovery operations from PendingRecoveryStore, blocks identity changes
 * while a payment may be pending, and ensures device enrollment. It then calls fetch and projects
 * the reply through projectState, projectRedeem or projectCommissions before updating
 * AccountSessionStore. fetch picks a physical non-VPN network, posts the body over the pairing's
 * TLS context and maps non-200 replies to Failure codes. The shared cancelled flag and connection
 * field let another thread stop a request, and current is called between steps to raise
 * ACCOUNT_CANCELLED.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its own cancellation flag and connection slot, so cancelling one client does
 * not affect requests running on another.
 */
final class AccountApiClient {
    /**
     * Server codes that fetch passes through unchanged for redeem; a code is only ever seen here
     * if readAccountError also lists it, because unlisted codes are reduced to an empty string
     * first.
     */
    public static final HashSet<String> REDEEM_ERRORS = new HashSet<>(Arrays.asList(
            "INVALID_CODE", "CODE_USED", "CODE_EXPIRED", "CODE_REVOKED",
            "CODE_NOT_ELIGIBLE", "REDEEM_DISABLED", "REDEEM_LOCKED"));

    /**
     * Every error leaving this class is a Failure whose code doubles as the exception message, so
     * callers branch on the code string.
     */
    public static final class Failure extends Exception {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    public final Context context;
    public final ManagedNodeRepository repository;
    /**
     * Read by current; nothing in this class sets it back to false, so once it is true every later
     * step on this instance fails with ACCOUNT_CANCELLED.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Holds the connection fetch is using, so another thread can see it; volatile makes the write
     * in fetch visible without a lock.
     */
    public volatile HttpsURLConnection connection;

    /**
     * Keeps the application context rather than the activity, so the client does not hold the
     * activity after it is destroyed.
     */
    public AccountApiClient(MainActivity activity) {
        context = activity.getApplicationContext();
        repository = new ManagedNodeRepository(context);
    }

    /**
     * SneakyThrows lets checked exceptions such as JSONException, IOException and
     * NoSuchAlgorithmException leave perform undeclared, so callers can get those as well as
     * Failure.
     */
    @SneakyThrows
    public final JSONObject perform(String requestId, String operation, JSONObject payload) {
        // The lock is a static field, so all account operations from all instances run one at a
        // time, including the network round trip.
        synchronized (AccountIdentityLock.LOCK) {
            // Checks for cancellation before any store is created, so a request cancelled while
            // waiting for the lock does no work.
            current();
            PendingRecoveryStore recoveryStore = new PendingRecoveryStore(context, repository);
            AccountSessionStore sessionStore = new AccountSessionStore(context);
            // Local recovery operations never reach enrollment or the network; the stored session
            // is only checked for validity and passed along.
            if (localRecovery(operation)) {
                return recoveryStore.access(sessionStore.valid(), operation, payload);
            }
            // Register and login replace the session, so their request is sent without the current
            // session header.
            boolean identityMutation = "register".equals(operation) || "login".equals(operation);
            // Identity mutation remains blocked whenever any invoice may be unresolved.
            if (identityMutation || "logout".equals(operation)
                    || "change_password".equals(operation)
                    || "recovery_generate".equals(operation)
                    || "password_reset".equals(operation)) {
                // A positive counter blocks these operations while a payment request is still
                // running.
                if (AccountIdentityLock.PAYMENT_REQUESTS.get() > 0) {
                    throw new Failure("ACCOUNT_PAYMENT_PENDING");
                }
                // The outbox file blocks the same operations when an order is recorded on disk,
                // even with the counter at zero.
                File paymentFile = new File(context.getNoBackupFilesDir(), "membership-order-outbox.bin");
                if (paymentFile.exists()) {
                    throw new Failure("ACCOUNT_PAYMENT_PENDING");
                }
            }
            // Paid state is cleared before the request is sent, so it stays cleared even if the
            // logout call later fails.
            if ("logout".equals(operation)) {
                // Clear paid state before the session itself is removed.
                MembershipSkinCache.clear(context);
                SsVpnService.invalidatePaidRevision("account_signed_out", AccountSessionStore.REVISION.get());
            }
            ManagedNodeSynchronizer.Pairing pairing;
            // Failure passes through unchanged, so ACCOUNT_CANCELLED keeps its code; any other
            // enrollment exception becomes ACCOUNT_ENROLLMENT_RETRY.
            try {
                pairing = ManagedDeviceEnrollment.ensure(context);
                current();
            } catch (Failure failure) {
                throw failure;
            } catch (Exception enrollmentFailure) {
                throw new Failure("ACCOUNT_ENROLLMENT_RETRY");
            }
            // Only the pinned account endpoint is accepted.
            require(("https://" + BuildConfig.XYG_HK_HOST).equals(pairing.baseUrl)
                    || ("https://" + BuildConfig.XYG_HK_HOST + ":443").equals(pairing.baseUrl));
            AccountSessionStore.Session session = sessionStore.read();
            // An expiry equal to the current time already counts as expired, and the expired
            // session is dropped before any request uses it.
            if (session != null && session.expiresAtMs <= System.currentTimeMillis()) {
                sessionStore.clearMatching(session, "account_session_changed");
                session = null;
            }
            // These operations need a session; status, logout and the referral operations may
            // continue without one and are then sent with no session header.
            if (("change_password".equals(operation)
                    || "recovery_generate".equals(operation)
                    || "redeem".equals(operation)
                    || "set_avatar".equals(operation)) && session == null) {
                throw new Failure("ACCOUNT_SESSION_INVALID");
            }
            // Register, login and password_reset always go out without a session header, even when
            // a valid one is stored.
            JSONObject response = fetch(pairing, requestId, operation, payload, identityMutation || "password_reset".equals(operation) ? null : session);
            // Checked again after the network call, so a request cancelled in flight never writes
            // the session or recovery stores.
            current();
            // The reply is fully checked before sessionStore.save, so a malformed or already
            // expired session leaves the old session in place.
            if (identityMutation || "change_password".equals(operation)) {
                require(number(response, "schemaVersion", 1, 1) == 1);
                AccountSessionStore.Session nextSession = AccountSessionStore.parse(response.getJSONObject("session"));
                require(nextSession.expiresAtMs > System.currentTimeMillis());
                JSONObject state = projectState(response.getJSONObject("state"));
                require(!state.isNull("account"));
                // For register the returned value becomes a wrapper holding state and an optional
                // recoveryCode; login and change_password return the bare projected state.
                if ("register".equals(operation)) {
                    state = recoveryResult(response, state, false);
                }
                // Last cancellation point before the new session is written.
                current();
                sessionStore.save(nextSession);
                if ("register".equals(operation)) {
                    // The recovery code is stored under the newly saved session, not the one read
                    // earlier.
                    retainRecovery(recoveryStore, nextSession, state);
                }
                return state;
            }
            // Here the recovery code is required, and it is kept under the existing session
            // because this operation does not rotate it.
            if ("recovery_generate".equals(operation)) {
                require(number(response, "schemaVersion", 1, 1) == 1);
                JSONObject state = projectState(response.getJSONObject("state"));
                require(!state.isNull("account"));
                JSONObject result = recoveryResult(response, state, true);
                retainRecovery(recoveryStore, session, result);
                return result;
            }
            if ("referral_commissions".equals(operation)) {
                return projectCommissions(response);
            }
            if ("redeem".equals(operation)) {
                return projectRedeem(response);
            }
            // For every other operation the whole reply is the account state.
            JSONObject state = projectState(response);
            // Logout and password_reset must report a signed-out state; a reply that still has an
            // account is rejected.
            if ("logout".equals(operation) || "password_reset".equals(operation)) {
                require(state.isNull("account"));
            }
            // Any reply without an account drops the stored session read earlier.
            if (state.isNull("account")) {
                sessionStore.clearMatching(session, "account_session_changed");
            }
            // After a successful reset the locally kept recovery file for that username is
            // deleted; if the file still exists afterwards, the call fails with
            // ACCOUNT_STORAGE_UNAVAILABLE.
            if ("password_reset".equals(operation)) {
                File recoveryFile = recoveryStore.file(payload.getString("username"));
                new AtomicFile(recoveryFile).delete();
                if (recoveryFile.exists()) {
                    throw new Failure("ACCOUNT_STORAGE_UNAVAILABLE");
                }
            }
            return state;
        }
    }

    /**
     * Sends one POST on the chosen physical network and returns the parsed reply only for status
     * 200; every other outcome is a Failure or an I/O exception.
     */
    public final JSONObject fetch(ManagedNodeSynchronizer.Pairing pairing, String requestId,
            String operation, JSONObject payload, AccountSessionStore.Session session)
            throws Failure, IOException, JSONException {
        current();
        // Copies the payload through its string form so the caller's object is not changed;
        // deviceId and requestId overwrite any keys with the same names.
        byte[] body = new JSONObject(payload.toString())
                .put("deviceId", pairing.deviceId)
                .put("requestId", requestId)
                .toString().getBytes(StandardCharsets.UTF_8);
        // The body is capped at 12 KiB, which leaves room for the two added fields on top of the 8
        // KiB payload limit in input.
        require(body.length <= 12 * 1024);
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            throw new Failure("ACCOUNT_NETWORK_UNAVAILABLE");
        }
        // The arrays below run parallel to networks, so the same index refers to the same network
        // everywhere.
        Network[] networks = connectivity.getAllNetworks();
        Network activeNetwork = connectivity.getActiveNetwork();
        long[] handles = new long[networks.length];
        boolean[] eligible = new boolean[networks.length];
        boolean[] validated = new boolean[networks.length];
        int[] priorities = new int[networks.length];
        // Only physical, non-VPN networks may carry account requests.
        for (int index = 0; index < networks.length; index++) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(networks[index]);
            handles[index] = networks[index].getNetworkHandle();
            // A network qualifies only if it has capabilities and link properties, is not a VPN
            // transport, carries NOT_VPN and offers internet access.
            eligible[index] = capabilities != null
                    && connectivity.getLinkProperties(networks[index]) != null
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            validated[index] = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Wi-Fi gets priority 2 and every other transport gets 1; for example, a cellular
            // network scores 1.
            priorities[index] = capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 2 : 1;
        }
        // Passes 0 when there is no active network; the chosen handle is matched back to a network
        // below.
        long target = ManagedNodeSynchronizer.choosePhysicalHandle(
                activeNetwork == null ? 0L : activeNetwork.getNetworkHandle(), handles, eligible,
                priorities, validated);
        for (int index = 0; index < networks.length; index++) {
            // The chosen handle must also belong to an eligible network; if none matches, the loop
            // ends at ACCOUNT_NETWORK_UNAVAILABLE.
            if (handles[index] == target && eligible[index]) {
                // Opening through Network binds the connection to that network instead of the
                // default route.
                HttpsURLConnection active = (HttpsURLConnection) networks[index].openConnection(
                        new URL(pairing.baseUrl + path(operation)));
                // Published so another thread can find the in-flight connection; it is cleared in
                // the finally block.
                connection = active;
                try {
                    current();
                    // TLS uses the pairing's context, and hostname checking is set explicitly to
                    // the platform default verifier.
                    active.setSSLSocketFactory(pairing.ssl.getSocketFactory());
                    active.setHostnameVerifier(
                            HttpsURLConnection.getDefaultHostnameVerifier());
                    // With redirects off, a 3xx reply goes to the error mapping below and usually
                    // ends as ACCOUNT_HTTP_REJECTED.
                    active.setInstanceFollowRedirects(false);
                    active.setUseCaches(false);
                    // Connect and read each time out after 6 seconds, which raises an IOException
                    // rather than a Failure.
                    active.setConnectTimeout(6_000);
                    active.setReadTimeout(6_000);
                    active.setRequestMethod("POST");
                    active.setDoOutput(true);
                    active.setRequestProperty(
                            "Authorization", "Bearer " + pairing.token);
                    if (session != null) {
                        active.setRequestProperty("X-Account-Session", session.token);
                    }
                    active.setRequestProperty("Content-Type",
                            "application/json; charset=utf-8");
                    active.setRequestProperty("Accept", "application/json");
                    XygClientHeaders.apply(active);
                    // Fixed-length mode must match body.length exactly; the write below sends the
                    // whole array.
                    active.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = active.getOutputStream()) {
                        current();
                        output.write(body);
                    }
                    int status = active.getResponseCode();
                    current();
                    // Specific codes are checked before generic status fallbacks; for example, a
                    // 401 with INVALID_CREDENTIALS is passed through for login but becomes
                    // ACCOUNT_AUTH_REJECTED for set_avatar.
                    if (status != 200) {
                        String failureCode = readAccountError(active);
                        // The server code counts only with status 429; a 429 without it falls
                        // through to ACCOUNT_RATE_LIMITED.
                        if ("RATE_LIMITED".equals(failureCode) && status == 429) {
                            throw new Failure("RATE_LIMITED");
                        }
                        if (("login".equals(operation) || "register".equals(operation))
                                && "INVALID_CREDENTIALS".equals(failureCode)
                                && (status == 400 || status == 401)) {
                            throw new Failure("INVALID_CREDENTIALS");
                        }
                        if ("register".equals(operation)
                                && "USERNAME_UNAVAILABLE".equals(failureCode)
                                && status == 409) {
                            throw new Failure("USERNAME_UNAVAILABLE");
                        }
                        if ("register".equals(operation)
                                && "INVALID_INVITE_CODE".equals(failureCode)
                                && (status == 400 || status == 422)) {
                            throw new Failure("INVALID_INVITE_CODE");
                        }
                        // Password and recovery errors pass through only for these operations and
                        // only with status 400, 401, 409 or 422.
                        if (("change_password".equals(operation)
                                || "recovery_generate".equals(operation)
                                || "password_reset".equals(operation))
                                && (status == 400 || status == 401
                                || status == 409 || status == 422)
                                && ("INVALID_CREDENTIALS".equals(failureCode)
                                || "INVALID_PASSWORD".equals(failureCode)
                                || "INVALID_RECOVERY".equals(failureCode)
                                || "RECOVERY_ALREADY_ISSUED".equals(failureCode))) {
                            throw new Failure(failureCode);
                        }
                        if (status == 409 && "ACCOUNT_PAYMENT_PENDING".equals(failureCode)) {
                            throw new Failure(failureCode);
                        }
                        if ("redeem".equals(operation)
                                && REDEEM_ERRORS.contains(failureCode)) {
                            throw new Failure(failureCode);
                        }
                        // Session-ending codes clear the stored session only when one was sent;
                        // revoked and device-replaced map to a distinct reason from expired or
                        // invalid.
                        if (status == 401 && session != null
                                && ("ACCOUNT_SESSION_EXPIRED".equals(failureCode)
                                || "ACCOUNT_SESSION_REVOKED".equals(failureCode)
                                || "ACCOUNT_SESSION_INVALID".equals(failureCode)
                                || "ACCOUNT_DEVICE_REPLACED".equals(failureCode))) {
                            String reason = "ACCOUNT_SESSION_REVOKED".equals(failureCode)
                                    || "ACCOUNT_DEVICE_REPLACED".equals(failureCode)
                                    ? "account_device_replaced"
                                    : "account_session_changed";
                            new AccountSessionStore(context).clearMatching(session, reason);
                            throw new Failure(failureCode);
                        }
                        // Any remaining 401 or 403, including one that carries a session code but
                        // was sent without a session, becomes ACCOUNT_AUTH_REJECTED.
                        if (status == 401 || status == 403) {
                            throw new Failure("ACCOUNT_AUTH_REJECTED");
                        }
                        if (status == 409) {
                            throw new Failure("ACCOUNT_CONFLICT");
                        }
                        if (status == 429) {
                            throw new Failure("ACCOUNT_RATE_LIMITED");
                        }
                        throw new Failure("ACCOUNT_HTTP_REJECTED");
                    }
                    // The content type must be JSON, with or without parameters such as charset.
                    String contentType = active.getContentType();
                    require(contentType != null && contentType.toLowerCase(Locale.ROOT)
                            .matches("application/json(?:;.*)?"));
                    // An unknown length is -1 and passes this check, so the read loop below
                    // enforces the 64 KiB cap.
                    require(active.getContentLengthLong() <= 64 * 1024);
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    try (InputStream input = active.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            current();
                            // The cap is checked before appending; for example, 63,000 bytes
                            // already buffered plus a 4,096-byte read is rejected.
                            if (response.size() + read > 64 * 1024) {
                                throw new Failure("ACCOUNT_RESPONSE_REJECTED");
                            }
                            response.write(buffer, 0, read);
                        }
                    }
                    // A strict decoder makes malformed UTF-8 throw a CharacterCodingException, an
                    // IOException, instead of silently replacing bytes.
                    String text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(response.toByteArray())).toString();
                    // Runs the repository's StrictJson check on the text before org.json parses
                    // it.
                    new ManagedNodeRepository.StrictJson(text).check();
                    return new JSONObject(text);
                } finally {
                    // Disconnects on every exit path; the field is cleared only if no later
                    // request has replaced it in the meantime.
                    active.disconnect();
                    if (connection == active) {
                        connection = null;
                    }
                }
            }
        }
        // Reached when no network is eligible or when getAllNetworks returns an empty array.
        throw new Failure("ACCOUNT_NETWORK_UNAVAILABLE");
    }

    /**
     * Also acts as the list of allowed remote operations; the local recovery operations are absent
     * and would fail here.
     */
    public static String path(String operation) throws Failure {
        switch (operation) {
            case "status": return "/v1/account/status";
            case "register": return "/v1/account/register";
            case "login": return "/v1/account/login";
            case "logout": return "/v1/account/logout";
            case "change_password": return "/v1/account/password/change";
            case "recovery_generate": return "/v1/account/recovery/generate";
            case "password_reset": return "/v1/account/password/reset";
            case "redeem": return "/v1/account/redeem";
            case "set_avatar": return "/v1/account/avatar";
            case "referral_status": return "/v1/referral/status";
            case "referral_commissions": return "/v1/referral/commissions";
            default: throw new Failure("ACCOUNT_INVALID_OPERATION");
        }
    }

    /**
     * Rejects any key not named; it does not require the named keys to be present, so missing keys
     * are caught later when get throws.
     */
    public static void keys(JSONObject value, String... required) throws Failure {
        HashSet<String> allowed = new HashSet<>();
        Collections.addAll(allowed, required);
        Iterator<String> iterator = value.keys();
        while (iterator.hasNext()) {
            require(allowed.contains(iterator.next()));
        }
    }

    /**
     * Length is counted in UTF-16 units; a missing key throws JSONException, a non-string such as
     * 123 is rejected, and so are C0 control characters and DEL.
     */
    public static String text(JSONObject value, String key, int min, int max)
            throws Failure, JSONException {
        Object raw = value.get(key);
        require(raw instanceof String);
        String text = (String) raw;
        require(text.length() >= min && text.length() <= max
                && !text.matches("(?s).*[\\x00-\\x1f\\x7f].*"));
        return text;
    }

    /**
     * Only Integer or Long values are accepted, so a value org.json parses as a Double, such as
     * 1.5, is rejected even when it is in range.
     */
    public static long number(JSONObject value, String key, long min, long max)
            throws Failure, JSONException {
        Object raw = value.get(key);
        require(raw instanceof Integer || raw instanceof Long);
        long result = ((Number) raw).longValue();
        require(result >= min && result <= max);
        return result;
    }

    /**
     * These operations are served from PendingRecoveryStore without a network request.
     */
    public static boolean localRecovery(String operation) {
        return "recovery_status".equals(operation)
                || "recovery_view".equals(operation)
                || "recovery_saved".equals(operation);
    }

    /**
     * The operation check sits outside the try so it keeps ACCOUNT_INVALID_OPERATION; any failure
     * inside, including require, becomes ACCOUNT_INVALID_PAYLOAD.
     */
    public static JSONObject input(String operation, String payload) throws Failure {
        if (!localRecovery(operation)) {
            path(operation);
        }
        try {
            // The payload is limited to 8 KiB measured in UTF-8 bytes, not characters.
            require(payload.getBytes(StandardCharsets.UTF_8).length <= 8 * 1024);
            new ManagedNodeRepository.StrictJson(payload).check();
            JSONObject value = new JSONObject(payload);
            if (localRecovery(operation)) {
                if ("recovery_saved".equals(operation)) {
                    // The version must be 36 characters long and accepted by
                    // MembershipPolicy.uuid.
                    keys(value, "username", "publicUid", "version");
                    require(MembershipPolicy.uuid(text(value, "version", 36, 36)));
                } else {
                    keys(value, "username", "publicUid");
                }
                require(text(value, "username", 6, 20).matches("[A-Za-z0-9]{6,20}"));
                text(value, "publicUid", 1, 64);
                return value;
            }
            if ("register".equals(operation) || "login".equals(operation)) {
                // Login lists username twice, so inviteCode is rejected for login; register allows
                // inviteCode but does not require it.
                keys(value, "username", "password",
                        "register".equals(operation) ? "inviteCode" : "username");
                require(text(value, "username", 6, 20)
                        .matches("[A-Za-z0-9]{6,20}"));
                Object rawPassword = value.get("password");
                require(rawPassword instanceof String);
                String password = (String) rawPassword;
                // Counts code points, so a surrogate pair counts as one character; 128 four-byte
                // characters make exactly 512 bytes and still pass.
                int passwordCharacters = password.codePointCount(0, password.length());
                require(passwordCharacters >= 8 && passwordCharacters <= 128
                        && password.getBytes(StandardCharsets.UTF_8).length <= 512);
                if (value.has("inviteCode")) {
                    require(text(value, "inviteCode", 12, 12).matches("[A-Z2-7]{12}"));
                }
            } else if ("change_password".equals(operation)) {
                keys(value, "oldPassword", "newPassword");
                password("oldPassword", value);
                password("newPassword", value);
            } else if ("recovery_generate".equals(operation)) {
                keys(value, "password");
                password("password", value);
            } else if ("password_reset".equals(operation)) {
                keys(value, "username", "recoveryCode", "newPassword");
                require(text(value, "username", 6, 20)
                        .matches("[A-Za-z0-9]{6,20}"));
                password("newPassword", value);
                // Spaces and hyphens are stripped and letters uppercased after the raw length
                // check; eight groups of four joined by hyphens are 39 characters, which fits 32
                // to 128 and leaves 32.
                String code = text(value, "recoveryCode", 32, 128)
                        .replace(" ", "").replace("-", "")
                        .toUpperCase(Locale.ROOT);
                require(code.matches("[A-Z2-7]{32}"));
                value.put("recoveryCode", code);
            } else if ("redeem".equals(operation)) {
                keys(value, "code");
                // Four groups of four with hyphens are 19 characters raw and 16 after stripping;
                // the normalized code replaces the caller's value.
                String code = text(value, "code", 16, 40)
                        .replace(" ", "").replace("-", "")
                        .toUpperCase(Locale.ROOT);
                require(code.matches("[A-Z2-7]{16}"));
                value.put("code", code);
            } else if ("referral_commissions".equals(operation)) {
                keys(value, "cursor");
                // An absent or null cursor is allowed, and a present one must use only letters,
                // digits and the characters _ . ~ -.
                if (value.has("cursor") && !value.isNull("cursor")) {
                    require(text(value, "cursor", 1, 256)
                            .matches("[A-Za-z0-9_.~-]{1,256}"));
                }
            } else if ("set_avatar".equals(operation)) {
                keys(value, "avatarId");
                require(text(value, "avatarId", 1, 32)
                        .matches("[a-z][a-z0-9-]{0,31}"));
            } else {
                // Status, logout and referral_status must send an empty object.
                require(value.length() == 0);
            }
            return value;
        } catch (Exception malformed) {
            throw new Failure("ACCOUNT_INVALID_PAYLOAD");
        }
    }

    /**
     * Applies the same code-point and byte limits as the inline check for login and register.
     */
    public static void password(String key, JSONObject value) throws Failure, JSONException {
        Object raw = value.get(key);
        require(raw instanceof String);
        String password = (String) raw;
        int characters = password.codePointCount(0, password.length());
        require(characters >= 8 && characters <= 128
                && password.getBytes(StandardCharsets.UTF_8).length <= 512);
    }

    /**
     * Expects the wrapper built by recoveryResult; with no recoveryCode it returns and leaves the
     * result unchanged.
     */
    public static void retainRecovery(PendingRecoveryStore store,
            AccountSessionStore.Session session, JSONObject result) throws Failure,
            NoSuchAlgorithmException, JSONException {
        if (!result.has("recoveryCode")) {
            return;
        }
        JSONObject account = result.getJSONObject("state").getJSONObject("account");
        // On success the plain code is removed from the result and replaced by recoveryStored
        // true.
        try {
            store.issue(session, result.getString("recoveryCode"), account);
        } catch (Exception storageFailure) {
            // On a storage failure the partial file is removed and the code
            // stays in the result instead of being marked as stored.
            File partial = store.file(account.getString("username"));
            new AtomicFile(partial).delete();
            if (!partial.exists()) {
                return;
            }
            // The request fails only when the partial file cannot be removed.
            throw new Failure("ACCOUNT_STORAGE_UNAVAILABLE");
        }
        result.remove("recoveryCode");
        result.put("recoveryStored", true);
    }

    /**
     * The code must be exactly 32 characters from A-Z and 2-7; when required is true, a reply
     * without a code is rejected.
     */
    public static JSONObject recoveryResult(JSONObject response, JSONObject state,
            boolean required) throws Failure, JSONException {
        JSONObject result = new JSONObject().put("state", state);
        if (response.has("recoveryCode")) {
            String code = text(response, "recoveryCode", 32, 32);
            require(code.matches("[A-Z2-7]{32}"));
            result.put("recoveryCode", code);
        } else {
            require(!required);
        }
        return result;
    }

    /**
     * Rebuilds each record from known fields only, so unexpected fields in the reply never reach
     * the caller.
     */
    public static JSONObject projectCommissions(JSONObject response)
            throws Failure, JSONException {
        number(response, "schemaVersion", 1, 1);
        JSONArray source = response.getJSONArray("records");
        JSONArray rows = new JSONArray();
        // At most 100 records are accepted per page.
        require(source.length() <= 100);
        HashSet<String> identifiers = new HashSet<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            String id = text(item, "id", 1, 128);
            String status = text(item, "status", 1, 24);
            // add returns false for a repeated id, so duplicate records reject the whole reply.
            require(identifiers.add(id) && ("pending".equals(status)
                    || "available".equals(status) || "withdrawn".equals(status)
                    || "reversed".equals(status)));
            require("CNY".equals(text(item, "currency", 3, 3)));
            rows.put(new JSONObject()
                    .put("id", id)
                    .put("createdAtMs", number(item, "createdAtMs", 1,
                            9007199254740991L))
                    .put("amountMinor", number(item, "amountMinor", 0,
                            9007199254740991L))
                    .put("currency", "CNY").put("status", status));
        }
        // has is also true for an explicit null, so the key must be present while its value may be
        // null for the last page.
        require(response.has("nextCursor"));
        Object next = JSONObject.NULL;
        if (!response.isNull("nextCursor")) {
            String cursor = text(response, "nextCursor", 1, 256);
            next = cursor;
            require(cursor.matches("[A-Za-z0-9_.~-]{1,256}"));
        }
        return new JSONObject()
                .put("schemaVersion", 1).put("records", rows).put("nextCursor", next);
    }

    /**
     * redeemedDays must be between 1 and 3,660, and expiresAtMs may be null; otherwise it must be
     * a positive integer.
     */
    public static JSONObject projectRedeem(JSONObject response)
            throws Failure, JSONException {
        number(response, "schemaVersion", 1, 1);
        long grantedDays = number(response, "redeemedDays", 1, 3_660);
        JSONObject membership = response.getJSONObject("membership");
        Object active = membership.get("active");
        Object lifetime = membership.get("lifetime");
        require(active instanceof Boolean && lifetime instanceof Boolean);
        String tier = text(membership, "tier", 1, 16);
        require("free".equals(tier) || "diamond".equals(tier)
                || "supreme".equals(tier));
        Object expiresAt = JSONObject.NULL;
        if (!membership.isNull("expiresAtMs")) {
            expiresAt = number(membership, "expiresAtMs", 1,
                    9007199254740991L);
        }
        return new JSONObject()
                .put("schemaVersion", 1)
                .put("redeemedDays", grantedDays)
                .put("membership", new JSONObject()
                        .put("active", active)
                        .put("tier", tier)
                        .put("lifetime", lifetime)
                        .put("expiresAtMs", expiresAt));
    }

    /**
     * All four top-level keys must be present; a null account requires the other three to be null
     * as well.
     */
    public static JSONObject projectState(JSONObject response)
            throws Failure, JSONException {
        number(response, "schemaVersion", 1, 1);
        require(response.has("account") && response.has("agent")
                && response.has("wallet") && response.has("inviteUrl"));
        if (response.isNull("account")) {
            require(response.isNull("agent") && response.isNull("wallet")
                    && response.isNull("inviteUrl"));
            return new JSONObject()
                    .put("schemaVersion", 1)
                    .put("account", JSONObject.NULL)
                    .put("agent", JSONObject.NULL)
                    .put("wallet", JSONObject.NULL)
                    .put("inviteUrl", JSONObject.NULL);
        }
        JSONObject account = response.getJSONObject("account");
        JSONObject agent = response.getJSONObject("agent");
        // A missing avatarId becomes an empty string; a present one must be empty or start with a
        // lowercase letter.
        String avatar = account.has("avatarId")
                ? text(account, "avatarId", 0, 32) : "";
        require(avatar.isEmpty()
                || avatar.matches("[a-z][a-z0-9-]{0,31}"));
        JSONObject projectedAccount = new JSONObject()
                .put("publicUid", text(account, "publicUid", 1, 64))
                .put("username", text(account, "username", 6, 20))
                .put("inviteCode", text(account, "inviteCode", 12, 12))
                .put("avatarId", avatar);
        require(projectedAccount.getString("username")
                .matches("[A-Za-z0-9]{6,20}"));
        require(projectedAccount.getString("inviteCode")
                .matches("[A-Z2-7]{12}"));
        // The order of tiers matters, because the next tier is tiers[index + 1] and the same index
        // selects the rate and threshold.
        String tier = text(agent, "tier", 1, 16);
        String[] tiers = {"bronze", "platinum", "gold", "supreme"};
        int[] rates = {1_500, 3_000, 4_000, 5_500};
        int tierIndex = -1;
        for (int index = 0; index < tiers.length; index++) {
            if (tiers[index].equals(tier)) {
                tierIndex = index;
            }
        }
        require(tierIndex >= 0);
        // Only the single legacy rate is accepted; it must match the tier.
        require(!agent.has("ratesBps")
                && number(agent, "rateBps", 0, 10_000) == rates[tierIndex]);
        Object nextTier = JSONObject.NULL;
        Object nextThreshold = JSONObject.NULL;
        // Bronze must point to platinum with a threshold of 10, platinum to gold with 100, and
        // gold to supreme with 1000; supreme must have both fields null.
        if (!agent.isNull("nextTier")) {
            nextTier = text(agent, "nextTier", 1, 16);
            require(tierIndex < 3 && tiers[tierIndex + 1].equals(nextTier));
            nextThreshold = number(agent, "nextThreshold", 1, 1_000_000_000);
            long[] thresholds = {10, 100, 1_000};
            // The cast works because number returns a long that is boxed as Long when stored in an
            // Object.
            require(((Long) nextThreshold).longValue() == thresholds[tierIndex]);
        } else {
            require(tierIndex == 3 && agent.isNull("nextThreshold"));
        }
        JSONObject projectedAgent = new JSONObject()
                .put("tier", tier)
                .put("rateBps", rates[tierIndex])
                .put("qualifiedCount",
                        number(agent, "qualifiedCount", 0, 1_000_000_000))
                .put("registeredInvites", number(agent, "registeredInvites", 0,
                        1_000_000_000)).put("nextTier", nextTier)
                .put("nextThreshold", nextThreshold);
        // lifetimeQualified must be a JSON boolean; a string such as "true" is rejected.
        Object root = agent.get("lifetimeQualified");
        require(root instanceof Boolean);
        projectedAgent.put("lifetimeQualified", root);
        Object wallet = JSONObject.NULL;
        // A null wallet stays null; otherwise all three amounts must be non-negative integers in
        // CNY.
        if (!response.isNull("wallet")) {
            JSONObject source = response.getJSONObject("wallet");
            require("CNY".equals(text(source, "currency", 3, 3)));
            wallet = new JSONObject()
                    .put("pendingMinor", number(source, "pendingMinor", 0,
                            9007199254740991L))
                    .put("availableMinor", number(source, "availableMinor", 0,
                            9007199254740991L))
                    .put("withdrawnMinor", number(source, "withdrawnMinor", 0,
                            9007199254740991L))
                    .put("currency", "CNY");
        }
        // inviteUrl must be null even for a signed-in account, and the projected state always
        // reports it as null.
        require(response.isNull("inviteUrl"));
        return new JSONObject()
                .put("schemaVersion", 1).put("account", projectedAccount)
                .put("agent", projectedAgent).put("wallet", wallet)
                .put("inviteUrl", JSONObject.NULL);
    }

    /**
     * Every shape check in this class reports the same ACCOUNT_RESPONSE_REJECTED code, whatever
     * field failed.
     */
    public static void require(boolean value) throws Failure {
        if (!value) {
            throw new Failure("ACCOUNT_RESPONSE_REJECTED");
        }
    }

    /**
     * Returns an empty string for anything it cannot read or does not recognize, so fetch falls
     * back to status-based codes.
     */
    public static String readAccountError(HttpsURLConnection active) {
        String contentType = active.getContentType();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
                .matches("application/json(?:;.*)?")
                || active.getContentLengthLong() > 2_048) {
            return "";
        }
        try (InputStream input = active.getErrorStream()) {
            if (input == null) {
                return "";
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (response.size() + read > 2_048) {
                    return "";
                }
                response.write(buffer, 0, read);
            }
            String text = response.toString("UTF-8");
            new ManagedNodeRepository.StrictJson(text).check();
            JSONObject value = new JSONObject(text);
            // Reads error.code, then a string error, then a top-level code; for example,
            // {"error":{"code":"CODE_USED"}} gives CODE_USED.
            Object error = value.opt("error");
            if (error instanceof JSONObject) {
                error = ((JSONObject) error).opt("code");
            } else if (!(error instanceof String)) {
                error = value.opt("code");
            }
            if (!(error instanceof String)) {
                return "";
            }
            // Only listed codes are returned; an unlisted code such as a new server error becomes
            // an empty string.
            switch ((String) error) {
                case "INVALID_CREDENTIALS":
                case "USERNAME_UNAVAILABLE":
                case "INVALID_INVITE_CODE":
                case "INVALID_PASSWORD":
                case "INVALID_RECOVERY":
                case "RECOVERY_ALREADY_ISSUED":
                case "ACCOUNT_PAYMENT_PENDING":
                case "ACCOUNT_SESSION_EXPIRED":
                case "ACCOUNT_SESSION_REVOKED":
                case "ACCOUNT_SESSION_INVALID":
                case "ACCOUNT_DEVICE_REPLACED":
                case "RATE_LIMITED":
                case "INVALID_CODE":
                case "CODE_USED":
                case "CODE_EXPIRED":
                case "CODE_REVOKED":
                case "CODE_NOT_ELIGIBLE":
                case "REDEEM_DISABLED":
                case "REDEEM_LOCKED":
                    return (String) error;
                default:
                    return "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Also fails when the thread is interrupted, so an interrupted worker stops at the next check
     * without needing the flag.
     */
    public final void current() throws Failure {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new Failure("ACCOUNT_CANCELLED");
        }
    }
}
