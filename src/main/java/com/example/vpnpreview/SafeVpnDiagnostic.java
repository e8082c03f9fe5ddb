/*
 * Turns VPN startup errors into fixed diagnostic codes and keyword hints, gates a verification
 * probe against a deadline, and records one startup session's phases, first failure, stop reason
 * and timing sub-records. A Startup is built per session id; mark, fail and stop change its state
 * under its lock, certificate captures are kept only for the matching session id, and DNS timings
 * attach only before a stop. snapshot gives the full JSON record, while publicSnapshot keeps to a
 * fixed phase list and probe timings.
 */
package com.example.vpnpreview;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

final class SafeVpnDiagnostic {
    /**
     * Five listed messages pass through unchanged, the two cancel messages both become
     * start_cancelled, and anything else becomes connection_failed, including a null error or a
     * null message, since the literal-first equals calls never match null.
     */
    static String startupError(Throwable error) {
        String message = error == null ? "" : error.getMessage();
        if ("routing_rules_unavailable".equals(message) || "mode_unsupported".equals(message)) return message;
        if ("permission_required".equals(message)) return "permission_required";
        if ("startup_timeout".equals(message)) return "startup_timeout";
        if ("start_cancelled".equals(message) || "session_cancelled".equals(message)) return "start_cancelled";
        if ("session_missing".equals(message)) return "session_missing";
        return "connection_failed";
    }

    // Reports each matched keyword as "h<index>", comma-separated.
    static String hints(Throwable error) {
        String message = error.getMessage();
        if (message == null) return "unclassified";
        // Lowercasing with the root locale makes matching case-insensitive regardless of device
        // language; every key below is lowercase.
        message = message.toLowerCase(Locale.ROOT);
        // This message gets its own code and skips the keyword scan entirely.
        if (message.contains("detour to an empty direct outbound makes no sense")) {
            return "dns_empty_direct_detour";
        }
        // A key's array index is its reported hint, so reordering or inserting keys changes the
        // meaning of existing hints. Short keys also match inside longer ones: "Start router:
        // invalid MTU" lowercases and yields h18,h21,h23,h25 (start router, invalid, route inside
        // router, mtu).
        String[] keys = {
            "configure tun interface", "starting tun stack", "starting tun interface", "query tun name",
            "dup tun file descriptor", "permission_revoked", "tun_establish_failed", "invalid argument",
            "permission denied", "operation not permitted", "unsupported_feature", "protect_failed",
            "nullpointerexception", "interface not found", "unknown dns mode",
            "start inbound", "initialize inbound", "initialize router", "start router",
            "no such device", "network is unreachable", "invalid", "dns", "route", "interface", "mtu"
        };
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < keys.length; index++) {
            if (message.contains(keys[index])) {
                if (out.length() > 0) out.append(',');
                out.append('h').append(index);
            }
        }
        return out.length() == 0 ? "unclassified" : out.toString();
    }

    /**
     * Lets exactly one outcome win: complete only before the deadline, timeout only at or after
     * it, and either only while no outcome or cancel has happened.
     */
    static final class VerificationGate {
        private final long deadlineNs;
        private boolean terminal;

        VerificationGate(long startedNs, long timeoutMs) {
            // Converts the millisecond timeout to nanoseconds; starting at 0 with 500 ms gives a
            // deadline of 500_000_000.
            deadlineNs = startedNs + timeoutMs * 1_000_000L;
        }

        synchronized boolean complete(long nowNs) {
            // With that deadline, complete(499_999_999) returns true and marks the gate terminal,
            // so a later timeout(500_000_000) returns false.
            if (terminal || nowNs >= deadlineNs) return false;
            terminal = true;
            return true;
        }

        synchronized boolean timeout(long nowNs) {
            if (terminal || nowNs < deadlineNs) return false;
            terminal = true;
            return true;
        }

        synchronized void cancel() {
            terminal = true;
        }

        synchronized boolean valid(long nowNs) {
            return !terminal && nowNs < deadlineNs;
        }
    }

    static final class Startup {
        final long sessionId;
        /**
         * Captured once at construction; every elapsed value and the certificate offsets are
         * measured from here.
         */
        final long startedNs = System.nanoTime();
        String phase = "session_created";
        String stopReason = "";
        /**
         * Volatile so failure() can read it without taking the lock that fail() writes under.
         */
        volatile String failureCode = "";
        private boolean coreStarted;
        long serviceId;
        long networkGeneration;
        /**
         * Insertion order records the order phases were first reached; snapshot emits them in that
         * order.
         */
        final LinkedHashMap<String, Long> phases = new LinkedHashMap<>();
        final GoStartupTimings goTimings;
        final GoDnsTimings dnsTimings;
        VerificationTimings verificationTimings;
        PlatformCallbackTimings platformTimings;
        CertificateWarmupController.Snapshot certificateBefore;
        long certificateBeforeNs;
        private CertificateWarmupController.Snapshot certificateAfter;
        private long certificateAfterNs;

        Startup(long sessionId) {
            this.sessionId = sessionId;
            this.goTimings = new GoStartupTimings(sessionId);
            this.dnsTimings = new GoDnsTimings(sessionId);
            // Records session_created at roughly 0 ms so every session has a first phase.
            mark("session_created");
        }

        // Only the first capture for this session is kept.
        synchronized void captureCertificateBefore(long session, CertificateWarmupController.Snapshot snapshot,
                long capturedNs) {
            if (session == sessionId && certificateBefore == null) {
                certificateBefore = snapshot;
                certificateBeforeNs = capturedNs;
            }
        }

        synchronized void captureCertificateAfter(long session, CertificateWarmupController.Snapshot snapshot,
                long capturedNs) {
            if (session == sessionId && certificateAfter == null) {
                certificateAfter = snapshot;
                certificateAfterNs = capturedNs;
            }
        }

        JSONObject certificateSnapshot() throws JSONException {
            JSONObject output = new JSONObject().put("sessionId", sessionId)
                    .put("captureClock", "device_nano_time").put("warmClock", "device_nano_time_ms");
            // The snapshot JSON strings are re-parsed into nested objects; a missing capture
            // appears as JSON null.
            output.put("before", certificateBefore == null ? JSONObject.NULL : new JSONObject(certificateBefore.json()));
            output.put("after", certificateAfter == null ? JSONObject.NULL : new JSONObject(certificateAfter.json()));
            // Integer division truncates, so a capture 2_500_000 ns after start reports 2, and a
            // capture timestamped before start clamps to 0.
            output.put("beforeSessionElapsedMs", certificateBefore == null ? JSONObject.NULL
                    : Long.valueOf(Math.max(0L, (certificateBeforeNs - startedNs) / 1_000_000L)));
            output.put("afterSessionElapsedMs", certificateAfter == null ? JSONObject.NULL
                    : Long.valueOf(Math.max(0L, (certificateAfterNs - startedNs) / 1_000_000L)));
            return output;
        }

        long sessionId() { return sessionId; }

        void captureGoTimings(String payload) { goTimings.capture(payload); }

        synchronized boolean attachDnsTimings(long revision, Supplier<String> snapshot) {
            // The short-circuit means bind is not called at all once a stop reason exists.
            return stopReason.isEmpty() && dnsTimings.bind(revision, snapshot);
        }

        void requestDnsTimings() { dnsTimings.request(); }

        void finishDnsTimings() { dnsTimings.close(); }

        synchronized VerificationTimings verificationTimings(long timeoutMs) {
            // Each call replaces the previous timings, so snapshots report only the latest probe
            // window.
            verificationTimings = new VerificationTimings(startedNs, timeoutMs);
            return verificationTimings;
        }

        synchronized PlatformCallbackTimings platformTimings(java.util.function.BooleanSupplier view) {
            // Created lazily once; if the session already stopped, it is closed at once so a late
            // creation matches the stop state.
            if (platformTimings == null) {
                platformTimings = new PlatformCallbackTimings(sessionId, startedNs, System::nanoTime, view);
                if (!stopReason.isEmpty()) platformTimings.close();
            }
            return platformTimings;
        }

        // After a stop, only "https_failed" is still recorded.
        synchronized void mark(String value) {
            if (!stopReason.isEmpty() && !"https_failed".equals(value)) return;
            phase = value;
            // coreStarted only turns on here and is what lets fail() ignore a later
            // start_cancelled.
            if ("core_started".equals(value)) coreStarted = true;
            // phase always moves to the newest mark, but a repeated phase keeps its first elapsed
            // time.
            phases.putIfAbsent(value, elapsed());
        }

        /**
         * Converts nanoseconds to whole milliseconds, clamped so the result is never negative.
         */
        long elapsed() { return Math.max(0, (System.nanoTime() - startedNs) / 1_000_000L); }

        /**
         * Overwritten on each call; only the latest service and network values appear in snapshot.
         */
        synchronized void identity(long service, long network) {
            serviceId = service;
            networkGeneration = network;
        }

        synchronized void stop(String reason, String code) {
            // The first stop reason wins; later calls still notify DNS timings, close platform
            // timings and offer their code to fail().
            if (stopReason.isEmpty()) stopReason = reason;
            dnsTimings.stopRequested();
            if (platformTimings != null) platformTimings.close();
            fail(code);
        }

        // Keeps the first failure; a cancel after the core started is not a failure.
        synchronized void fail(String code) {
            // An empty code is ignored, so stop("x", "") records a reason without a failure.
            if (!failureCode.isEmpty() || code.isEmpty()) return;
            if (coreStarted && "start_cancelled".equals(code)) return;
            failureCode = code;
        }

        String failure() { return failureCode; }

        synchronized org.json.JSONObject publicSnapshot() {
            org.json.JSONObject output = new org.json.JSONObject();
            org.json.JSONObject marks = new org.json.JSONObject();
            try {
                output.put("sessionId", sessionId).put("phase", phase)
                        .put("stopReason", stopReason).put("firstFailureCode", failureCode)
                        .put("elapsedMs", elapsed());
                // Emits every listed phase in list order, with JSON null for phases not reached,
                // so consumers see a fixed set of keys.
                for (String name : PublicVpnState.STARTUP_PHASES) {
                    Long value = phases.get(name);
                    marks.put(name, value == null ? org.json.JSONObject.NULL : value);
                }
                output.put("phaseElapsedMs", marks);
                output.put("verificationProbeTimings",
                        verificationTimings == null ? new org.json.JSONObject() : verificationTimings.snapshot());
            } catch (org.json.JSONException ignored) {
            }
            return output;
        }

        synchronized org.json.JSONObject snapshot() {
            org.json.JSONObject output = new org.json.JSONObject();
            org.json.JSONObject marks = new org.json.JSONObject();
            try {
                // sessionStartedMonotonicMs comes from nanoTime, so it only compares with other
                // values from the same clock on the same device.
                output.put("sessionId", sessionId).put("serviceId", serviceId)
                        .put("sessionStartedMonotonicMs", startedNs / 1_000_000L)
                        .put("verificationProbeTimings",
                                verificationTimings == null ? new org.json.JSONObject() : verificationTimings.snapshot())
                        .put("platformCallbackTimings",
                                platformTimings == null ? new org.json.JSONObject() : platformTimings.snapshot())
                        .put("goStartupTimings", goTimings.snapshot())
                        .put("certificateWarmup", certificateSnapshot())
                        .put("goDnsTimings", dnsTimings.snapshot())
                        .put("networkGeneration", networkGeneration).put("phase", phase)
                        .put("elapsedMs", elapsed())
                        .put("stopReason", stopReason).put("firstFailureCode", failureCode);
                // Unlike publicSnapshot, this copies every recorded phase, including ones not in
                // the public list, and omits phases never reached.
                for (java.util.Map.Entry<String, Long> entry : phases.entrySet()) {
                    marks.put(entry.getKey(), entry.getValue());
                }
                output.put("phaseElapsedMs", marks);
            } catch (org.json.JSONException ignored) {
            }
            return output;
        }
    }
}
