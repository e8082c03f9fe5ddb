/*
 * Renders a connectivity snapshot as a fixed-shape JSON string in which state and error pass
 * through allow-lists, so only known tokens are concatenated into the output. format narrows each
 * snapshot field through safeState, safeError and safeTime, and derives passed from the state
 * alone.
 */
package com.example.vpnpreview;

import java.time.Instant;
import java.time.format.DateTimeParseException;

final class ConnectivityDiagnostic {
    private ConnectivityDiagnostic() {}

    /**
     * A null snapshot yields state idle, requestId "0" and an empty error; requestId is emitted as
     * a quoted string and negatives clamp to zero, e.g. -5 becomes "0".
     */
    static String format(ConnectivityQueryState.Snapshot s) {
        String state = s == null ? "idle" : safeState(s.state);
        String error = s == null ? "" : safeError(s.error);
        String observedAt = "succeeded".equals(state) ? safeTime(s.observedAt) : null;
        // Elapsed time appears only for succeeded with a non-negative value, so -1 or any other
        // state emits null.
        Long elapsed = "succeeded".equals(state) && s.elapsedMs != null && s.elapsedMs >= 0L
                ? s.elapsedMs : null;
        String passed = "succeeded".equals(state) ? "true"
                : "failed".equals(state) ? "false" : "null";
        long requestId = s == null ? 0L : Math.max(0L, s.requestId);
        return "{\"schemaVersion\":1,\"requestId\":\"" + requestId
                + "\",\"state\":\"" + state
                + "\",\"trafficScope\":\"device_vpn\",\"networkScope\":\"vpn\""
                + ",\"measurement\":\"https_request\",\"passed\":" + passed
                + ",\"observedAt\":" + (observedAt == null ? "null" : "\"" + observedAt + "\"")
                + ",\"elapsedMs\":" + (elapsed == null ? "null" : elapsed)
                + ",\"error\":\"" + error + "\"}";
    }

    private static String safeState(String state) {
        return "idle".equals(state) || "querying".equals(state)
                || "succeeded".equals(state) || "failed".equals(state)
                || "cancelled".equals(state) || "unavailable".equals(state)
                ? state : "unavailable";
    }

    /**
     * Any non-empty code outside the list collapses to query_failed, e.g. "dns" becomes
     * "query_failed".
     */
    static String safeError(String value) {
        if (value == null || value.isEmpty()) return "";
        switch (value) {
            case "query_failed":
            case "http_failed":
            case "timeout":
            case "vpn_unavailable":
            case "invalid_ipv4":
            case "response_size":
                return value;
            default:
                return "query_failed";
        }
    }

    /**
     * Values longer than 40 characters or not parseable as an Instant become null; otherwise the
     * value is re-emitted through Instant.toString in canonical form.
     */
    private static String safeTime(String value) {
        if (value == null || value.length() > 40) return null;
        try { return Instant.parse(value).toString(); }
        catch (DateTimeParseException ignored) { return null; }
    }
}
