/*
 * Runs timed selection rounds over measured public nodes and picks the successful measurement with
 * the lowest elapsed time. begin starts a round and returns its sequence number, and add and
 * finish act only while that number is current, state is "testing" and the 120-second deadline has
 * not passed. begin, resetIdle and cancel all bump the sequence, so calls holding an older number
 * are ignored. State moves from "testing" to "selected", "failed" or "cancelled", with error
 * holding the failure reason.
 */
package com.example.vpnpreview;

import java.util.ArrayList;
import java.util.List;

final class AutoNodeSelection {
    static final long TOTAL_MILLIS = 120_000L;

    static final class Measurement {
        final String id;
        final String state;
        /**
         * Null for every non-success measurement, as add enforces.
         */
        final Long elapsedMs;
        final String observedAt;

        Measurement(String id, String state, Long elapsedMs,
                String observedAt) {
            this.id = id;
            this.state = state;
            this.elapsedMs = elapsedMs;
            this.observedAt = observedAt;
        }
    }

    private long sequence;
    private long deadline;
    private String state = "idle";
    private String error = "";
    private String selected = "";
    private final List<Measurement> measurements = new ArrayList<>();

    synchronized long begin(long nowMs) {
        sequence += 1L;
        deadline = nowMs + TOTAL_MILLIS;
        state = "testing";
        error = "";
        selected = "";
        measurements.clear();
        return sequence;
    }

    synchronized boolean valid(long expectedSequence, long nowMs) {
        if (expectedSequence != sequence || !"testing".equals(state))
            return false;
        // Checking validity has a side effect: the first call at or past the deadline marks the
        // round failed with total_timeout. For example, begin at 0 gives deadline 120000, so a
        // call at 120000 fails the round.
        if (nowMs >= deadline) {
            state = "failed";
            error = "total_timeout";
            selected = "";
            return false;
        }
        return true;
    }

    synchronized boolean add(long expectedSequence, long nowMs,
            String id, String measurementState, Long elapsedMs,
            String observedAt) {
        // A stale or expired round returns false, while bad input for a live round throws.
        if (!valid(expectedSequence, nowMs)) return false;
        if (!PublicTestNodes.allowed(id))
            throw new IllegalArgumentException("public_node_id_invalid");
        // Each id may be measured once per round.
        for (Measurement current : measurements) {
            if (current.id.equals(id))
                throw new IllegalArgumentException("duplicate_measurement");
        }
        boolean success = "success".equals(measurementState);
        // && binds tighter than ||: a success needs a non-null, non-negative time and any other
        // state needs null, so "success" with -1 throws, as does another state with 30.
        if (success && (elapsedMs == null || elapsedMs < 0L)
                || !success && elapsedMs != null)
            throw new IllegalArgumentException("invalid_measurement");
        measurements.add(new Measurement(
                id, measurementState, elapsedMs, observedAt));
        return true;
    }

    synchronized String finish(long expectedSequence, long nowMs) {
        if (!valid(expectedSequence, nowMs)) return "";
        Measurement best = null;
        for (Measurement current : measurements) {
            if (current.elapsedMs == null) continue;
            // Strict < keeps the earliest added on ties: times 40, 25, 25 select the second entry.
            if (best == null || current.elapsedMs < best.elapsedMs)
                best = current;
        }
        if (best == null) {
            state = "failed";
            error = "no_usable_node";
            return "";
        }
        selected = best.id;
        state = "selected";
        return selected;
    }

    synchronized void resetIdle() {
        sequence += 1L;
        deadline = 0L;
        state = "idle";
        error = "";
        selected = "";
        measurements.clear();
    }

    /**
     * Deadline and measurements are kept; only the bumped sequence stops later add and finish
     * calls.
     */
    synchronized void cancel() {
        sequence += 1L;
        state = "cancelled";
        error = "";
        selected = "";
    }

    /**
     * Applies to the current round whatever its state, including one already selected.
     */
    synchronized void fail(long expectedSequence, String issue) {
        if (expectedSequence != sequence) return;
        state = "failed";
        error = issue;
        selected = "";
    }

    synchronized String state() {
        return state;
    }

    synchronized String error() {
        return error;
    }

    synchronized String selected() {
        return selected;
    }

    synchronized List<Measurement> measurements() {
        // Returns a copy of the list, so callers cannot change the stored one.
        return new ArrayList<>(measurements);
    }
}
