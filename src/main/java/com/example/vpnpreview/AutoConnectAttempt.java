/*
 * Tracks one bounded auto-connect run: at most two distinct candidate ids, a 45-second window from
 * construction, and the generation and epoch the caller was on when it started. Callers check
 * valid before acting, call begin for each candidate, record that candidate's session with
 * session, and may consume one HTTPS verification failure per candidate. Every method locks the
 * instance, and after end, begin and consumeHttpsFailure return false and session no longer
 * changes.
 */
package com.example.vpnpreview;

import java.util.LinkedHashSet;
import java.util.Set;

final class AutoConnectAttempt {
    static final int MAX_CANDIDATES = 2;
    static final long TOTAL_MS = 45_000L;

    final long generation;
    final long epoch;
    final long deadline;
    private final Set<String> tried = new LinkedHashSet<>();
    private boolean terminal;
    private int attempts;
    private String candidateId = "";
    private long sessionId;
    private boolean failureConsumed;

    AutoConnectAttempt(long generation, long epoch, long nowMs) {
        this.generation = generation;
        this.epoch = epoch;
        // For example, nowMs 1000 gives a deadline of 46000, and valid turns false at exactly
        // 46000.
        deadline = nowMs + TOTAL_MS;
    }

    synchronized boolean valid(long expectedGeneration, long expectedEpoch,
            long nowMs) {
        return !terminal && generation == expectedGeneration
                && epoch == expectedEpoch && nowMs < deadline;
    }

    synchronized boolean begin(String id, long nowMs) {
        // tried.add runs last, so an id is recorded only after every other check passes, and a
        // repeated id is refused.
        if (terminal || nowMs >= deadline || attempts >= MAX_CANDIDATES
                || !PublicTestNodes.allowed(id) || !tried.add(id)) return false;
        attempts++;
        candidateId = id;
        // Clearing the session and the failure flag means a failure reported for the previous
        // candidate's session cannot be consumed for this one.
        sessionId = 0L;
        failureConsumed = false;
        return true;
    }

    synchronized void session(long activeSessionId) {
        if (!terminal) sessionId = activeSessionId;
    }

    synchronized boolean consumeHttpsFailure(long activeSessionId,
            String reason, long nowMs) {
        // A zero sessionId means no session has been recorded for this candidate yet; at most one
        // failure per candidate is consumed.
        if (terminal || nowMs >= deadline || failureConsumed || sessionId == 0L
                || sessionId != activeSessionId) return false;
        // Other reasons return false and leave the flag unset.
        if (!"https_verification_failed".equals(reason)
                && !"https_verification_timeout".equals(reason)) return false;
        failureConsumed = true;
        return true;
    }

    synchronized boolean tried(String id) {
        return tried.contains(id);
    }

    synchronized int count() {
        return attempts;
    }

    synchronized String candidate() {
        return candidateId;
    }

    synchronized long session() {
        return sessionId;
    }

    synchronized void end() {
        terminal = true;
    }
}
