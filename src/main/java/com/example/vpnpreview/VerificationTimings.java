/*
 * Collects timing and outcome diagnostics for two verification probes and turns them into one JSON
 * report. Each Probe keeps the first time each phase was seen, in nanoseconds after a shared
 * origin, and forwards every phase to its VerificationAttemptTimings, which keeps per-attempt
 * rows. It also keeps bounded DNS counters. Attempt state is guarded by the attempts object's
 * monitor and probe fields by the Probe's own monitor. Input from callers is checked against a
 * whitelist or a range before it is stored, so bad values are dropped silently rather than thrown.
 */
package com.example.vpnpreview;

import org.json.JSONException;
import org.json.JSONObject;

final class VerificationTimings {
    /** A monotonic clock in nanoseconds. */
    @FunctionalInterface
    interface Clock {
        long nowNs();
    }

    /**
     * Ordinals index the ns and seen arrays, so reordering or inserting constants moves phases to
     * other slots; each name becomes a JSON key in snapshot.
     */
    public enum Phase {
        queued,
        run,
        submit_rejected,
        dns_begin,
        dns_return,
        dns_modern_selected,
        dns_udp_selected,
        dns_query_begin,
        dns_query_return,
        dns_callback_answer,
        dns_callback_error,
        dns_wait_begin,
        dns_wait_exit,
        dns_resolver_exit,
        bind_begin,
        bind_return,
        connect_begin,
        connect_return,
        tls_begin,
        tls_return,
        request_write_begin,
        request_write_return,
        header_begin,
        header_return,
        body_begin,
        body_return,
        eof_begin,
        eof_return,
        cleanup_begin,
        cleanup_return,
        worker_exit
    }

    public static final class Probe {
        public final long originNs;
        public final NanoClock clock;
        public final VerificationAttemptTimings attempts;
        /**
         * One slot per Phase ordinal; seen tells a recorded zero apart from a slot that was never
         * recorded.
         */
        public final long[] ns = new long[Phase.values().length];
        public final boolean[] seen = new boolean[Phase.values().length];
        /**
         * These nullable fields stay null until the matching dns* method accepts a value, and the
         * snapshot then omits the group or writes JSON null.
         */
        public Integer modernRcode;
        public Integer modernIpv4Count;
        public String modernOutcome = "";
        public String udpFailureStage;
        public String udpFailureException;
        public String udpFailureErrno;
        public Integer udpSent;
        public Integer udpNegative;
        public Integer udpNegativeRcode;
        public Integer udpRetryAttempts;
        public Integer udpRetrySuccesses;
        public Long udpRetryAtMs;
        public int udpRejectCount;
        public String udpRejectClass = "";

        public Probe(long originNs, NanoClock clock) {
            this.originNs = originNs;
            this.clock = clock;
            attempts = new VerificationAttemptTimings(originNs, clock);
        }

        /**
         * Returns the matching element of allowed, or "unknown" when nothing matches; a null value
         * also yields "unknown" because equals is called on the candidate.
         */
        public static String fixed(String value, String... allowed) {
            for (String candidate : allowed) if (candidate.equals(value)) return candidate;
            return "unknown";
        }

        /**
         * Every phase goes to the attempt timings first. Lock order is this Probe, then briefly
         * the attempts object. The elapsed time is clamped at zero, so a clock reading earlier
         * than originNs stores 0.
         */
        public final synchronized void mark(Phase phase) {
            attempts.mark(phase);
            int count;
            synchronized (attempts) {
                count = attempts.count;
            }
            // After a retry only the worker lifecycle phases are kept at probe level.
            if (count > 1 && phase != Phase.queued && phase != Phase.run
                    && phase != Phase.worker_exit && phase != Phase.submit_rejected) return;
            // Only the first mark of a phase is stored; for example, a second "run" keeps the time
            // of the first.
            if (seen[phase.ordinal()]) return;
            seen[phase.ordinal()] = true;
            ns[phase.ordinal()] = Math.max(0, clock.nowNs() - originNs);
        }

        /**
         * Acts on the latest row only and does nothing before any attempt has begun. A row that
         * already has a failure stage keeps its failure outcome, but the attempt_return marker is
         * still added.
         */
        public final void attemptReturned() {
            synchronized (attempts) {
                if (attempts.count == 0) return;
                VerificationAttemptTimings.Row row = attempts.rows[attempts.count - 1];
                if (row.failureStage.isEmpty()) row.outcome = "returned";
                attempts.markName("attempt_return");
            }
        }

        /**
         * The first failure of a row wins: once failureStage is set, later calls leave the row
         * alone. Each string goes through a whitelist, so unlisted values become "unknown". The
         * cancellation value sets the outcome: "winner" gives cancelled_after_winner, "cancelled"
         * gives cancelled, and anything else, including "unknown", gives failure.
         */
        public final void attemptFailure(String stage, String exception, String errno,
                            String cancellation) {
            synchronized (attempts) {
                if (attempts.count == 0) return;
                VerificationAttemptTimings.Row row = attempts.rows[attempts.count - 1];
                if (!row.failureStage.isEmpty()) return;
                row.failureStage = VerificationAttemptTimings.fixed(stage, VerificationAttemptTimings.STAGES);
                row.exception = VerificationAttemptTimings.fixed(exception, VerificationAttemptTimings.EXCEPTIONS);
                row.errno = VerificationAttemptTimings.fixed(errno, VerificationAttemptTimings.ERRNOS);
                row.failureCancellation = VerificationAttemptTimings.fixed(cancellation,
                        new String[]{"none", "winner", "cancelled"});
                if ("winner".equals(row.failureCancellation)) {
                    row.outcome = "cancelled_after_winner";
                } else if ("cancelled".equals(row.failureCancellation)) {
                    row.outcome = "cancelled";
                } else {
                    row.outcome = "failure";
                }
            }
        }

        /**
         * Stores a cause once per probe and only while no winner is set; causes other than
         * "winner" and "cancelled" are ignored.
         */
        public final void attemptCancellation(String cause) {
            synchronized (attempts) {
                if (attempts.winner > 0 || !attempts.cancellation.equals("none")) return;
                if (cause.equals("winner") || cause.equals("cancelled")) {
                    attempts.cancellation = cause;
                    attempts.cancellationAt = attempts.now();
                }
            }
        }

        /**
         * A winner is accepted only for the latest attempt, only when that row's outcome is
         * "returned", and only if no winner exists yet. For example, with count 2,
         * attemptWinner(1) is ignored.
         */
        public final void attemptWinner(int attempt) {
            synchronized (attempts) {
                if (attempts.winner == 0 && attempt == attempts.count && attempt > 0
                        && "returned".equals(attempts.rows[attempt - 1].outcome)) {
                    attempts.winner = attempt;
                    attempts.winnerAt = attempts.now();
                }
            }
        }

        /**
         * Always emits attempt1 and attempt2, writing null for a slot with no row. Phases the row
         * never saw become null. A JSONException stops the build silently, and the partly filled
         * object is returned.
         */
        public final JSONObject attemptSnapshot() {
            JSONObject object;
            synchronized (attempts) {
                object = new JSONObject();
                try {
                    object.put("clock", "device_session_elapsed_ms")
                            .put("attemptCount", attempts.count)
                            .put("winnerAttempt", attempts.winner)
                            .put("winnerAtMs", attempts.winnerAt == null
                                    ? JSONObject.NULL : attempts.winnerAt)
                            .put("cancellationCause", attempts.cancellation)
                            .put("cancellationAtMs", attempts.cancellationAt == null
                                    ? JSONObject.NULL : attempts.cancellationAt);
                    for (int index = 0; index < 2; index++) {
                        VerificationAttemptTimings.Row row = attempts.rows[index];
                        int ordinal = index + 1;
                        if (row == null) {
                            object.put("attempt" + ordinal, JSONObject.NULL);
                            continue;
                        }
                        JSONObject phases = new JSONObject();
                        for (int phase = 0; phase < VerificationAttemptTimings.PHASES.length; phase++) {
                            phases.put(VerificationAttemptTimings.PHASES[phase],
                                    row.seen[phase] ? Long.valueOf(row.times[phase]) : JSONObject.NULL);
                        }
                        object.put("attempt" + ordinal, new JSONObject()
                                .put("ordinal", ordinal)
                                .put("outcome", row.outcome)
                                .put("failureStage", row.failureStage.isEmpty()
                                        ? JSONObject.NULL : row.failureStage)
                                .put("failureException", row.exception)
                                .put("failureErrno", row.errno)
                                .put("failureCancellation", row.failureCancellation)
                                .put("phaseElapsedMs", phases));
                    }
                } catch (JSONException ignored) {
                }
            }
            return object;
        }

        /**
         * Only the first call with a whitelisted outcome is kept. A call with an unlisted outcome
         * changes nothing and does not block a later valid call. An rcode outside 0..0xFFF or an
         * IPv4 count outside 0..32 is stored as null, but the outcome is still recorded.
         */
        public final synchronized void dnsModern(Integer rcode, Integer ipv4Count, String outcome) {
            if (!modernOutcome.isEmpty() || !("accepted".equals(outcome)
                    || "rcode".equals(outcome) || "no_ipv4".equals(outcome)
                    || "capacity".equals(outcome) || "late_or_done".equals(outcome)
                    || "error".equals(outcome))) return;
            modernRcode = rcode == null || rcode < 0 || rcode > 0xFFF
                    ? null : rcode;
            modernIpv4Count = ipv4Count == null || ipv4Count < 0 || ipv4Count > 32
                    ? null : ipv4Count;
            modernOutcome = outcome;
        }

        /**
         * The whole call is ignored unless 0 ≤ sent ≤ 2 and 0 ≤ negatives ≤ sent. Unlike
         * dnsModern, later calls overwrite earlier counts. The last negative rcode is replaced
         * only by values 0..15 and otherwise keeps its previous value. For example, (2,1,3) stores
         * all three values and (1,2,null) is ignored.
         */
        public final synchronized void dnsUdpCounts(int sent, int negatives, Integer lastNegative) {
            if (sent < 0 || sent > 2 || negatives < 0 || negatives > sent) return;
            udpSent = sent;
            udpNegative = negatives;
            if (lastNegative != null && lastNegative >= 0 && lastNegative <= 0xF) {
                udpNegativeRcode = lastNegative;
            }
        }

        /**
         * Recorded once, with the same bounds as dnsUdpCounts. The time is truncated to whole
         * milliseconds after the origin, e.g. 2_500_000 ns becomes 2.
         */
        public final synchronized void dnsUdpRetry(int attempts, int successes) {
            if (udpRetryAttempts != null || attempts < 0 || attempts > 2
                    || successes < 0 || successes > attempts) return;
            udpRetryAttempts = attempts;
            udpRetrySuccesses = successes;
            udpRetryAtMs = Math.max(0, clock.nowNs() - originNs) / 1_000_000L;
        }

        /**
         * Unlisted categories are dropped. The class field keeps the latest accepted category, and
         * the count stops at 64.
         */
        public final synchronized void dnsUdpReject(String category) {
            if (!"oversize".equals(category) && !"wrong_port".equals(category)
                    && !"unsent_source".equals(category)
                    && !"duplicate_negative".equals(category)
                    && !"packet".equals(category)
                    && !"question".equals(category) && !"name".equals(category)
                    && !"address".equals(category) && !"cname".equals(category)
                    && !"completed_source".equals(category)
                    && !"unrelated_answer".equals(category)) return;
            udpRejectClass = category;
            udpRejectCount = Math.min(64, udpRejectCount + 1);
        }

        /**
         * Each group is written only when its source was set, so an empty object means no DNS
         * detail was recorded. The udpFailure* fields have no setter in this class, and their
         * group depends on udpFailureStage alone.
         */
        public final synchronized JSONObject dnsOutcomeSnapshot() {
            JSONObject object = new JSONObject();
            try {
                if (udpFailureStage != null) {
                    object.put("udpFailureStage", udpFailureStage)
                            .put("udpFailureException", udpFailureException)
                            .put("udpFailureErrno", udpFailureErrno);
                }
                if (!modernOutcome.isEmpty()) {
                    object.put("modernRcode", modernRcode == null ? JSONObject.NULL : modernRcode)
                            .put("modernIpv4Count", modernIpv4Count == null
                                    ? JSONObject.NULL : modernIpv4Count)
                            .put("modernOutcome", modernOutcome)
                            .put("modernAccepted", "accepted".equals(modernOutcome));
                }
                if (udpSent != null) {
                    object.put("udpSentCount", udpSent)
                            .put("udpNegativeCount", udpNegative)
                            .put("udpLastNegativeRcode", udpNegativeRcode == null
                                    ? JSONObject.NULL : udpNegativeRcode);
                }
                if (udpRetryAttempts != null) {
                    object.put("udpRetryAttempts", udpRetryAttempts)
                            .put("udpRetrySuccesses", udpRetrySuccesses)
                            .put("udpRetryAtMs", udpRetryAtMs);
                }
                if (udpRejectCount > 0) {
                    object.put("udpRejectClass", udpRejectClass)
                            .put("udpRejectCount", udpRejectCount);
                }
            } catch (JSONException ignored) {
            }
            return object;
        }

        /**
         * Writes only phases that were seen, truncating nanoseconds to whole milliseconds, e.g.
         * 1_999_999 ns becomes 1.
         */
        public final synchronized JSONObject snapshot() {
            JSONObject object = new JSONObject();
            try {
                for (Phase phase : Phase.values()) {
                    if (!seen[phase.ordinal()]) continue;
                    object.put(phase.name(), ns[phase.ordinal()] / 1_000_000L);
                }
            } catch (JSONException ignored) {
            }
            return object;
        }
    }

    public final long generation;
    /**
     * Index 0 is reported under "ipify" and index 1 under "google204".
     */
    public final Probe[] probes;

    /**
     * Both probes share one NanoClock and the same origin, so their phase times can be compared.
     */
    public VerificationTimings(long originNs, long generation) {
        this.generation = generation;
        NanoClock clock = new NanoClock();
        probes = new Probe[]{new Probe(originNs, clock), new Probe(originNs, clock)};
    }

    /**
     * Written as networkGeneration followed by the phase, attempt and DNS sections; a
     * JSONException silently cuts the report short.
     */
    public final JSONObject snapshot() {
        JSONObject root = new JSONObject();
        try {
            root.put("networkGeneration", generation);
            root.put("ipify", probes[0].snapshot());
            root.put("google204", probes[1].snapshot());
            root.put("attempts", new JSONObject()
                    .put("ipify", probes[0].attemptSnapshot())
                    .put("google204", probes[1].attemptSnapshot()));
            root.put("dnsOutcomes", new JSONObject()
                    .put("ipify", probes[0].dnsOutcomeSnapshot())
                    .put("google204", probes[1].dnsOutcomeSnapshot()));
        } catch (JSONException ignored) {
        }
        return root;
    }
}
