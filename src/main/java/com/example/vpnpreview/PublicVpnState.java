/*
 * Builds a reduced copy of a VPN status JSON object in which every field has a fixed shape.
 * Strings must match a known list or become "unknown", counters must be non-negative boxed
 * integers or become JSON null, and flags must be real booleans. project walks the status from the
 * top down and reads nested sections through object, so a missing section becomes an empty object
 * instead of an error. Per-attempt verification data goes through attemptProjection. The
 * whitelists are static and read-only, and no state is kept between calls.
 */
package com.example.vpnpreview;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PublicVpnState {
    /**
     * Ordered startup phase names, used both as the allowed values for startupDiagnostic.phase and
     * as the key list copied from phaseElapsedMs, so adding a name here changes both outputs.
     */
    public static final String[] STARTUP_PHASES = new String[]{
            "session_created", "service_dispatch", "service_received", "foreground_ready",
            "permission_check", "command_server_created", "core_start_return", "core_started",
            "open_tun_enter", "tun_establish_enter", "tun_establish_return", "https_verifying",
            "https_network_found", "https_verified", "https_failed"
    };
    /**
     * Error codes are compared case-sensitively, so the lower-case and upper-case spellings are
     * separate entries; any code not listed becomes "unknown" through error.
     */
    public static final HashSet ERRORS = new HashSet(Arrays.asList(new String[]{
            "https_verification_failed", "https_verification_timeout",
            "node_dns_timeout", "node_dns_no_address", "node_dns_failed",
            "managed_lease_expired", "managed_pairing_required", "",
            "auto_backup_cancelled", "auto_backup_scan_finished", "auto_backup_session_changed",
            "auto_backup_wait_timeout",
            "auto_connect_cancelled", "auto_connect_exhausted", "auto_connect_expired",
            "auto_connect_timeout",
            "auto_preselection_expired", "bridge_closed", "connection_failed", "core_missing",
            "core_not_running", "core_start_failed", "dns_failed", "foreground_unavailable",
            "https_failed", "invalid_profile", "managed_country_unsupported",
            "managed_import_unsupported", "mode_persistence_failed", "mode_unsupported",
            "network_changed", "network_unavailable", "permission_denied", "permission_required",
            "permission_unavailable", "public_node_id_invalid",
            "public_test_node_unavailable", "routing_rules_unavailable", "session_missing",
            "start_cancelled", "startup_timeout", "stop_failed", "tls_failed",
            "unsupported_protocol", "verification_capacity", "verification_timeout",
            "vpn_session_stopped",
            "paid_authorization_expired", "paid_authorization_changed",
            "paid_authorization_revoked", "account_device_replaced",
            "account_session_changed", "account_signed_out",
            "ACCOUNT_SESSION_INVALID", "ACCOUNT_DEVICE_REPLACED", "MEMBERSHIP_EXPIRED",
            "MEMBERSHIP_REQUIRED", "PAID_AUTH_REJECTED", "PAID_NODE_UNAVAILABLE",
            "PAID_TRUST_UNCONFIGURED", "PAID_NETWORK_UNAVAILABLE", "RATE_LIMITED"
    }));

    /**
     * Only a String present in ERRORS passes through unchanged; numbers, null, JSONObject.NULL and
     * unlisted strings all map to "unknown".
     */
    public static String error(Object value) { return value instanceof String && ERRORS.contains(value) ? (String) value : "unknown"; }
    /**
     * Returns the matching element of allowed rather than value itself; a non-string or unlisted
     * value yields "unknown", and with no allowed values every input yields "unknown".
     */
    public static String choice(Object value, String... allowed) {
        if (value instanceof String) for (String item : allowed) if (item.equals(value)) return item;
        return "unknown";
    }
    /**
     * Shared by the transport and per-attempt projections so both report exceptions from the same
     * closed vocabulary.
     */
    public static String exception(Object value) {
        return choice(value, "none", "socket_timeout", "tls_handshake", "tls_peer_unverified", "tls_io", "dns_unknown_host", "tcp_connect", "socket_io", "eof", "io", "other");
    }
    public static String errno(Object value) {
        return choice(value, "none", "ECONNRESET", "ECONNABORTED", "EBADF", "EPIPE", "ENETUNREACH", "ETIMEDOUT", "other");
    }

    /**
     * Accepts any Number whose double value is whole and within minimum..2, returning it as a
     * long; e.g. 2.0 gives 2L, while 1.5 or 3 give JSONObject.NULL, and with minimum 1 a value of
     * 0 is also rejected. The upper bound matches the two attempt slots read by attemptProjection.
     */
    public static Object ordinal(Object value, int minimum) {
        if (!(value instanceof Number)) return JSONObject.NULL;
        long number = ((Number) value).longValue();
        return ((Number) value).doubleValue() == number && number >= minimum && number <= 2 ? number : JSONObject.NULL;
    }

    /**
     * Top-level keys are written in a fixed order inside one try, so a JSONException part-way
     * through leaves the later keys absent rather than null.
     */
    public static JSONObject project(JSONObject status) {
        JSONObject result = new JSONObject();
        try {
            result.put("schemaVersion", 1);
            // Only a real Boolean true yields true; a string "true", a number or a missing key all
            // yield false.
            result.put("paidAccess", Boolean.TRUE.equals(status.opt("paidAccess")));
            result.put("paidRemainingMs", number(status.opt("paidRemainingMs")));
            result.put("state", choice(status.opt("state"), "idle", "disconnected", "connecting", "requesting_permission", "tunnel_up", "error", "not_configured", "disconnecting", "connected"));
            result.put("error", error(status.opt("error"))).put("verificationError", error(status.opt("verificationError")));
            result.put("verificationState", choice(status.opt("verificationState"), "not_started", "verifying", "verified", "failed"));
            // Flags are copied only when they are Boolean instances; other types become JSON null
            // instead of being coerced.
            for (String flag : new String[]{"connected", "internetVerified", "tunnelUp", "permissionInFlight"}) result.put(flag, status.opt(flag) instanceof Boolean ? status.opt(flag) : JSONObject.NULL);
            for (String mode : new String[]{"requestedMode", "appliedMode"}) result.put(mode, choice(status.opt(mode), "fast", "global", "game", "none"));
            numbers(result, status, "currentSessionId");
            Object node = status.opt("activePublicNodeId");
            // The node id is exposed only while the status reports tunnelUp and the id is exactly
            // 12 lowercase hex characters; otherwise it is null, so no id is shown when the tunnel
            // is down.
            result.put("activePublicNodeId", status.optBoolean("tunnelUp", false) && node instanceof String && ((String) node).matches("[a-f0-9]{12}") ? node : JSONObject.NULL);
            JSONObject sync = new JSONObject();
            // A missing managedSync section still yields an object with all five counters set to
            // null, which keeps the output shape constant.
            numbers(sync, object("managedSync", status), "successCount", "failureCount", "lastSuccess", "nextDue", "expiry");
            result.put("managedSync", sync);
            JSONObject startup = object("startupDiagnostic", status);
            JSONObject safeStartup = new JSONObject();
            numbers(safeStartup, startup, "sessionId", "elapsedMs");
            safeStartup.put("phase", choice(startup.opt("phase"), STARTUP_PHASES));
            safeStartup.put("firstFailureCode", error(startup.opt("firstFailureCode")));
            safeStartup.put("stopReason", choice(startup.opt("stopReason"), "", "bridge_close", "candidate_https_failed", "auto_connect_end", "mode_switch", "mode_switch_cancel", "user_cancel"));
            JSONObject safePhases = new JSONObject();
            // STARTUP_PHASES supplies the keys, so phases missing from the source appear as null
            // and unlisted phase keys are dropped.
            numbers(safePhases, object("phaseElapsedMs", startup), STARTUP_PHASES);
            safeStartup.put("phaseElapsedMs", safePhases);
            JSONObject timings = object("verificationProbeTimings", startup);
            JSONObject safeTimings = new JSONObject();
            for (String target : new String[]{"ipify", "google204"}) {
                JSONObject safeTarget = new JSONObject();
                JSONObject phases = object(target, timings);
                // Every constant of VerificationTimings.Phase is written for each probe target,
                // with the enum name as both source and output key.
                for (VerificationTimings.Phase phase : VerificationTimings.Phase.values()) {
                    safeTarget.put(phase.name(), number(phases.opt(phase.name())));
                }
                safeTimings.put(target, safeTarget);
            }
            JSONObject safeDns = new JSONObject();
            JSONObject allDns = object("dnsOutcomes", timings);
            for (String target : new String[]{"ipify", "google204"}) {
                JSONObject item = object(target, allDns);
                JSONObject safeItem = new JSONObject();
                numbers(
                        safeItem,
                        item,
                        "modernRcode",
                        "modernIpv4Count",
                        "udpSentCount",
                        "udpNegativeCount",
                        "udpLastNegativeRcode",
                        "udpRetryAttempts",
                        "udpRetrySuccesses",
                        "udpRetryAtMs",
                        "udpRejectCount"
                );
                safeItem.put(
                        "modernOutcome",
                        choice(item.opt("modernOutcome"), "accepted", "rcode", "no_ipv4", "capacity", "late_or_done", "error")
                );
                safeItem.put("modernAccepted",
                        item.opt("modernAccepted") instanceof Boolean
                                ? item.opt("modernAccepted")
                                : JSONObject.NULL);
                safeItem.put(
                        "udpRejectClass",
                        choice(
                                item.opt("udpRejectClass"),
                                "oversize",
                                "wrong_port",
                                "unsent_source",
                                "duplicate_negative",
                                "packet",
                                "question",
                                "name",
                                "address",
                                "cname",
                                "completed_source",
                                "unrelated_answer"
                        )
                );
                // A missing or explicit null stage stays null, while any other value is narrowed
                // by choice, so an unrecognised stage reads "unknown" and stays distinguishable
                // from having no failure.
                safeItem.put(
                        "udpFailureStage",
                        item.opt("udpFailureStage") == null
                                || item.opt("udpFailureStage") == JSONObject.NULL
                                ? JSONObject.NULL
                                : choice(item.opt("udpFailureStage"), "create", "bind", "send", "receive")
                );
                // isNull is true for both an absent key and JSONObject.NULL, giving the same
                // null-versus-unknown split as the stage above.
                safeItem.put(
                        "udpFailureException",
                        item.isNull("udpFailureException")
                                ? JSONObject.NULL
                                : exception(item.opt("udpFailureException"))
                );
                safeItem.put(
                        "udpFailureErrno",
                        item.isNull("udpFailureErrno")
                                ? JSONObject.NULL
                                : errno(item.opt("udpFailureErrno"))
                );
                safeDns.put(target, safeItem);
            }
            safeTimings.put("dnsOutcomes", safeDns);
            safeTimings.put(
                    "networkGeneration",
                    number(timings.opt("networkGeneration"))
            );
            // Each target's attempts are projected separately; a missing section gives an object
            // whose attempt slots are null.
            JSONObject attempts = object("attempts", timings);
            JSONObject safeAttempts = new JSONObject()
                    .put("ipify", attemptProjection(object("ipify", attempts)))
                    .put("google204", attemptProjection(object("google204", attempts)));
            safeTimings.put("attempts", safeAttempts);
            safeStartup.put("verificationProbeTimings", safeTimings);
            result.put("startupDiagnostic", safeStartup);
            JSONObject diagnostic = new JSONObject();
            JSONObject transport = object("transportDiagnostic", status);
            numbers(diagnostic, transport, "sessionId");
            // Transport keys are built by prefixing, e.g. "ipify" gives "ipifyTargetAttemptCount";
            // this loop uses "google", while the timing sections use "google204".
            for (String target : new String[]{"ipify", "google"}) {
                numbers(diagnostic, transport,
                        target + "TargetAttemptCount");
                // The retry cause has its own list mixing errno names with socket_reset, so an
                // errno such as ETIMEDOUT, which errno accepts, becomes "unknown" here.
                diagnostic.put(target + "TargetLastRetryCause", choice(transport.opt(target + "TargetLastRetryCause"), "none", "ECONNRESET", "EPIPE", "ECONNABORTED", "ENETUNREACH", "socket_reset"));
                diagnostic.put(target + "TargetOutcome", choice(transport.opt(target + "TargetOutcome"), "pending", "success", "cancelled_after_winner", "cancelled", "failure"));
                diagnostic.put(target + "TargetException", exception(transport.opt(target + "TargetException")));
                diagnostic.put(target + "TargetOperation", choice(transport.opt(target + "TargetOperation"), "none", "tls_wrap", "tls_config", "tls_handshake"));
                diagnostic.put(target + "TargetErrno", errno(transport.opt(target + "TargetErrno")));
                diagnostic.put(target + "TargetSocketReason", choice(transport.opt(target + "TargetSocketReason"), "none", "socket_closed", "reset", "aborted", "broken_pipe", "connection_closed", "other"));
            }
            result.put("transportDiagnostic", diagnostic);
        } catch (JSONException ignored) {
            // Keep whatever was projected before the failure.
        }
        return result;
    }
    /**
     * Labels its millisecond fields with a fixed clock name and reads only the slots attempt1 and
     * attempt2; a slot that is missing or not an object becomes null. Otherwise the slot's fields
     * are narrowed like the top-level ones. JSONException propagates to the caller, which project
     * catches in its single handler.
     */
    public static JSONObject attemptProjection(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("clock", "device_session_elapsed_ms");
        result.put("attemptCount", ordinal(source.opt("attemptCount"), 0));
        // Both counts accept 0..2, so zero attempts or no winner is representable alongside the
        // two slot numbers.
        result.put("winnerAttempt", ordinal(source.opt("winnerAttempt"), 0));
        numbers(result, source, "winnerAtMs", "cancellationAtMs");
        result.put("cancellationCause", choice(source.opt("cancellationCause"), "none", "winner", "cancelled"));
        for (int index = 1; index <= 2; index++) {
            String name = "attempt" + index;
            JSONObject attempt = source.optJSONObject(name);
            if (attempt == null) {
                result.put(name, JSONObject.NULL);
                continue;
            }
            JSONObject phases = new JSONObject();
            numbers(phases, object("phaseElapsedMs", attempt), VerificationAttemptTimings.PHASES);
            // An attempt's own ordinal uses minimum 1, so only 1 or 2 survive, unlike the counts
            // above, which also accept 0.
            result.put(name, new JSONObject()
                    .put("ordinal", ordinal(attempt.opt("ordinal"), 1))
                    .put("outcome", choice(attempt.opt("outcome"), "pending", "returned", "failure", "cancelled", "cancelled_after_winner"))
                    .put("failureStage", attempt.opt("failureStage") == null || attempt.opt("failureStage") == JSONObject.NULL
                            ? JSONObject.NULL
                            : choice(attempt.opt("failureStage"), VerificationAttemptTimings.STAGES))
                    .put("failureException", exception(attempt.opt("failureException")))
                    .put("failureErrno", errno(attempt.opt("failureErrno")))
                    .put("failureCancellation", choice(attempt.opt("failureCancellation"), "none", "winner", "cancelled"))
                    .put("phaseElapsedMs", phases));
        }
        return result;
    }

    /**
     * Only boxed integer types pass, and only when non-negative; Double and Float are rejected
     * even when whole, e.g. 5 stays 5, while -1 and 5.0 become null.
     */
    public static Object number(Object value) {
        return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long ? ((Number) value).longValue() >= 0 ? value : JSONObject.NULL : JSONObject.NULL;
    }
    /**
     * Writes every named key, so target always gets the full key set, with null for any key absent
     * from source.
     */
    public static void numbers(JSONObject target, JSONObject source, String... names) throws JSONException { for (String name : names) target.put(name, number(source.opt(name))); }
    /**
     * Returns an empty object for a missing or non-object member so lookups can be chained without
     * null checks; when present, the source's own nested instance is returned.
     */
    public static JSONObject object(String name, JSONObject source) { JSONObject value = source.optJSONObject(name); return value == null ? new JSONObject() : value; }
}
