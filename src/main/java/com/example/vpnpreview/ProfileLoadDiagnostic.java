/*
 * Collects diagnostic fields for one profile-load generation. These are the elapsed time of each
 * phase, the latest phase reached, the source id, HTTP status, body size, match outcome, and the
 * first failure code with the phase it happened in. Every mutation is handed to the Commit hook,
 * which decides whether to run it. When the hook runs it, the change executes while holding this
 * object's lock, the same lock snapshot uses to build its JSON.
 */
package com.example.vpnpreview;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileLoadDiagnostic {
    /**
     * Codes not in CODES collapse to profile_load_generic, so both the message and code only ever
     * hold listed values.
     */
    static final class Failure extends IllegalStateException {
        final String code;
        Failure(String code) { super(whitelisted(code) ? code : "profile_load_generic"); this.code = whitelisted(code) ? code : "profile_load_generic"; }
    }
    enum Phase { queued, run, fetch_begin, header_return, read_begin, read_return, cache_hit, match_begin, match_return, parse_begin, parse_return, dns_begin, dns_return, validate_begin, validate_return, load_return, worker_exit }
    private static final String[] CODES = {"public_source_http_failed","public_source_too_large","public_node_changed_or_missing","public_node_dns_failed","public_node_nonpublic","public_node_format_invalid","cancelled"};
    interface Commit { boolean apply(ProfileLoadDiagnostic owner, Runnable update); }
    interface Clock { long nowNs(); }
    final long generation;
    private final long startedNs;
    private final Commit commit;
    private final Clock clock;
    private final Map<Phase, Long> times = new LinkedHashMap<>();
    private Phase phase;
    private String sourceId;
    private Integer httpStatus;
    private Integer bodyBytes;
    private Boolean matched;
    private String errorCode;
    private Phase failurePhase;

    static boolean whitelisted(String value) { for (String code : CODES) if (code.equals(value)) return true; return false; }
    /**
     * Any other throwable maps to profile_load_generic.
     */
    static String code(Throwable error) { return error instanceof Failure ? ((Failure) error).code : "profile_load_generic"; }
    ProfileLoadDiagnostic(long generation, Commit commit) { this(generation, commit, () -> System.nanoTime()); }
    ProfileLoadDiagnostic(long generation, Commit commit, Clock clock) { this.generation = generation; this.commit = commit; this.clock = clock; startedNs = clock.nowNs(); }
    /**
     * If commit.apply never runs the wrapped action, the change is dropped; the boolean result is
     * ignored.
     */
    private void update(Runnable action) { commit.apply(this, () -> { synchronized (this) { action.run(); } }); }
    /**
     * putIfAbsent keeps the first time each phase was reached, while phase tracks the latest one.
     * Times are milliseconds since construction, clamped at 0.
     */
    void mark(Phase value) { update(() -> { phase = value; times.putIfAbsent(value, Math.max(0, (clock.nowNs() - startedNs) / 1_000_000L)); }); }
    /**
     * Only two named source ids are kept; anything else stores null.
     */
    void source(String value) { update(() -> sourceId = "example-ss".equals(value) || "example-free-v2ray-configs".equals(value) ? value : null); }
    void status(int value) { update(() -> httpStatus = value >= 100 && value <= 599 ? value : null); }
    /**
     * Values outside 0 to 1,048,577 are stored as null.
     */
    void bytes(int value) { update(() -> bodyBytes = value >= 0 && value <= 1_048_577 ? value : null); }
    void matched(boolean value) { update(() -> matched = value); }
    /**
     * Only the first failure is kept, together with the phase current at that moment; later fail
     * calls change nothing.
     */
    void fail(Throwable error) { String value = code(error); update(() -> { if (errorCode == null) { errorCode = value; failurePhase = phase; } }); }
    synchronized JSONObject snapshot() {
        JSONObject result = new JSONObject(); JSONObject elapsed = new JSONObject();
        try {
            // loadStartedMonotonicMs is the raw clock reading in milliseconds, comparable only
            // with other readings from the same clock.
            result.put("generation", generation); result.put("loadStartedMonotonicMs", startedNs / 1_000_000L); result.put("clock", "device_nano_time_ms");
            result.put("phase", phase == null ? JSONObject.NULL : phase.name()); result.put("sourceId", sourceId == null ? JSONObject.NULL : sourceId);
            result.put("httpStatus", httpStatus == null ? JSONObject.NULL : httpStatus); result.put("bodyBytes", bodyBytes == null ? JSONObject.NULL : bodyBytes);
            result.put("matched", matched == null ? JSONObject.NULL : matched); result.put("errorCode", errorCode == null ? JSONObject.NULL : errorCode);
            result.put("failurePhase", failurePhase == null ? JSONObject.NULL : failurePhase.name());
            // The LinkedHashMap emits phases in the order they were first reached.
            for (Map.Entry<Phase, Long> item : times.entrySet()) elapsed.put(item.getKey().name(), item.getValue());
            result.put("phaseElapsedMs", elapsed);
        } catch (JSONException ignored) {}
        return result;
    }
}
