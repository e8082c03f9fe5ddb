/*
 * Decides, for one pending automatic backup, whether to keep waiting, claim exclusive work or give
 * up. The constructor records the identifying values and computes a deadline. Callers then pass
 * Current snapshots: to stopped, which moves the object from STOPPING to WAITING, and repeatedly
 * to evaluate until it returns something other than WAIT. Any snapshot that differs from the
 * recorded values cancels the wait. Every phase read and write is synchronized on the instance.
 */
package com.example.vpnpreview;

import java.util.Objects;

final class PendingAutoBackup {
    static final long WAIT_MS = 1_000;
    enum Phase { STOPPING, WAITING, CLAIMED, TERMINAL }
    enum Decision { WAIT, CLAIM, SCAN_FINISHED, TIMED_OUT, CANCELLED, IGNORE }
    static final class Current {
        final Object operation;
        final long generation;
        final long epoch;
        final long run;
        final String mode;
        final long failedSession;
        final boolean eligible;
        final long now;
        Current(
                Object operation,
                long generation,
                long epoch,
                long run,
                String mode,
                long failedSession,
                boolean eligible,
                long now) {
            this.operation = operation;
            this.generation = generation;
            this.epoch = epoch;
            this.run = run;
            this.mode = mode;
            this.failedSession = failedSession;
            this.eligible = eligible;
            this.now = now;
        }
    }

    final Object operation;
    final long generation;
    final long epoch;
    final long run;
    final String mode;
    final long failedSession;
    final long startedAt;
    final long deadline;
    private Phase phase = Phase.STOPPING;

    PendingAutoBackup(
            Object operation,
            long generation,
            long epoch,
            long run,
            String mode,
            long failedSession,
            long startedAt,
            long globalDeadline) {
        this.operation = operation;
        this.generation = generation;
        this.epoch = epoch;
        this.run = run;
        this.mode = mode;
        this.failedSession = failedSession;
        this.startedAt = startedAt;
        // The deadline is the earlier of startedAt plus WAIT_MS and globalDeadline, capped at
        // Long.MAX_VALUE to avoid overflow; startedAt 5000 with globalDeadline 5400 gives 5400.
        this.deadline = Math.min(
                startedAt > Long.MAX_VALUE - WAIT_MS
                        ? Long.MAX_VALUE : startedAt + WAIT_MS,
                globalDeadline);
        // Invalid input, including a global deadline at or before startedAt, starts the object
        // TERMINAL, so stopped returns false and evaluate returns IGNORE.
        if (operation == null || generation <= 0 || epoch < 0 || run <= 0
                || failedSession <= 0 || startedAt < 0 || deadline <= startedAt
                || (!"fast".equals(mode) && !"global".equals(mode))) {
            phase = Phase.TERMINAL;
        }
    }

    /**
     * The operation is compared by identity and the mode by value; a null or ineligible snapshot
     * never matches.
     */
    private boolean match(Current value) {
        return value != null && value.eligible
                && operation == value.operation
                && generation == value.generation && epoch == value.epoch
                && run == value.run && failedSession == value.failedSession
                && Objects.equals(mode, value.mode);
    }

    /**
     * Only the first matching call made while STOPPING succeeds.
     */
    synchronized boolean stopped(Current value) {
        if (phase != Phase.STOPPING || !match(value)) return false;
        phase = Phase.WAITING;
        return true;
    }

    synchronized Decision evaluate(
            Current value, boolean exclusive, boolean scanning) {
        if (phase == Phase.CLAIMED || phase == Phase.TERMINAL) return Decision.IGNORE;
        // A clock reading earlier than startedAt cancels the wait, just as a mismatch does.
        if (!match(value) || value.now < startedAt) {
            phase = Phase.TERMINAL;
            return Decision.CANCELLED;
        }
        // The deadline is checked before the phase, so a timeout also ends the STOPPING phase.
        if (value.now >= deadline) {
            phase = Phase.TERMINAL;
            return Decision.TIMED_OUT;
        }
        if (phase == Phase.STOPPING) return Decision.WAIT;
        // Once waiting, exclusive access takes priority; with neither exclusive access nor a
        // running scan, the scan counts as finished.
        if (exclusive) {
            phase = Phase.CLAIMED;
            return Decision.CLAIM;
        }
        if (!scanning) {
            phase = Phase.TERMINAL;
            return Decision.SCAN_FINISHED;
        }
        return Decision.WAIT;
    }

    synchronized Phase phase() {
        return phase;
    }

    /**
     * Sets TERMINAL from any phase, including CLAIMED.
     */
    synchronized void cancel() {
        phase = Phase.TERMINAL;
    }
}
