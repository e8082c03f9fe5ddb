/*
 * Reads a DNS timing report from a session source on a shared one-thread reader, with a timer that
 * retires any read still unfinished after the budget. snapshot() starts a read when the session is
 * idle and renders the last accepted report with its sampling state. stopRequested() cancels the
 * read in flight, and close() queues one final, terminal read. All mutable fields are guarded by
 * this object's monitor, which Request.run and the timer task also take. A payload is kept only if
 * it parses strictly and extends the report accepted before it.
 */
package com.example.vpnpreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Samples DNS timing diagnostics from a session source off the caller's thread.
 *
 * <p>Each read runs on a shared single-thread reader and is retired by a timer after a fixed
 * budget.  Payloads are strictly validated and only accepted when they extend the previously
 * captured report; event labels come from a fixed set.</p>
 */
final class GoDnsTimings implements AutoCloseable {
    public interface Deadlines {}

    /** Receives each published VPN status JSON. */
    @FunctionalInterface
    public interface Listener {
        void onState(String status);
    }

    /**
     * Delay after which the timer task retires a request, whether it is still queued or already
     * reading; copied into budgetMs and reported as sampleBudgetMs.
     */
    private static final long SAMPLE_BUDGET_MS = 1_000L;
    /**
     * Both the capacity a payload must declare and the most events it may carry; also echoed in
     * every snapshot.
     */
    private static final int CAPACITY = 64;
    private static final int VERSION = 1;
    /**
     * Measured with String.length(), so the limit counts chars rather than encoded bytes.
     */
    private static final int MAX_PAYLOAD_BYTES = 16 * 1024;
    /**
     * Deepest nesting StrictJson accepts, with the top value at depth 0; a valid report reaches
     * depth 3 (root object 0, events array 1, event objects 2, their fields 3).
     */
    private static final int MAX_JSON_DEPTH = 4;
    /**
     * Only these labels are accepted in events; any other string fails the whole payload.
     */
    public static final Set<String> LABELS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "dns_hijack_enter", "dns_query_begin",
            "dns_cache_hit", "dns_cache_stale", "dns_cache_miss",
            "dns_cache_wait_begin", "dns_cache_wait_end",
            "doh_roundtrip_begin", "doh_roundtrip_end", "doh_roundtrip_error", "doh_roundtrip_cancel",
            "doh_exchange_end",
            "doh_dial_begin", "doh_dial_end", "doh_dial_error",
            "doh_tls_begin", "doh_tls_end", "doh_tls_error",
            "doh_alpn_h2", "doh_alpn_http1", "doh_alpn_other", "doh_alpn_fallback",
            "doh_conn_new", "doh_conn_reused", "doh_response_first_byte")));
    /**
     * One reader thread with room for four waiting requests; one more makes AbortPolicy throw
     * RejectedExecutionException, which schedule() catches and treats as a failed read.
     */
    public static final ThreadPoolExecutor READER = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(4),
            new GoDnsTimingsThreadFactory(GoDnsTimingsThreadFactory.DIAGNOSTIC),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Single timer thread shared by all instances; it runs the GoDnsTimingsTask that retires a
     * request once its budget expires.
     */
    public static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(
            1, new GoDnsTimingsThreadFactory(GoDnsTimingsThreadFactory.DIAGNOSTIC_DEADLINE));
    public static final Deadlines DEADLINES = new GoDnsTimingsDeadlines();
    static {
        // Cancelled deadlines are removed from the timer queue at once instead of waiting out
        // their delay, so requests that finish early leave no pending timer entries.
        TIMER.setRemoveOnCancelPolicy(true);
    }
    public final long sessionId;
    public final long budgetMs;

    public final ThreadPoolExecutor executor;
    public final Deadlines deadlines;
    public boolean bound;
    /**
     * Raw supplier whose get() must return the payload String; null means nothing is attached, and
     * a completed terminal read sets it back to null. Request.run compares it by identity, so
     * replacing it voids any request built from the old one.
     */
    public Supplier source;
    /**
     * The one request allowed to publish results; clearing or replacing it makes any read still
     * running discard what it returns.
     */
    public Request current;
    /**
     * Last accepted report, kept even after known turns false, so advances() still checks the next
     * payload against it.
     */
    public Parsed data;
    /**
     * True only while the most recent completed read produced an accepted report; snapshot() hides
     * the events and counts otherwise.
     */
    public boolean known;
    /**
     * Set by stopRequested(); blocks further idle reads from snapshot().
     */
    public boolean stopping;
    /**
     * Set when a terminal read completes, is retired or cannot be scheduled, or when close() finds
     * no source.
     */
    public boolean finished;
    /**
     * Both references come from static fields, so every instance shares the same reader and timer
     * threads.
     */
    public GoDnsTimings(long sessionId) {
        this.sessionId = sessionId;
        this.budgetMs = SAMPLE_BUDGET_MS;
        this.executor = Objects.requireNonNull(READER);
        this.deadlines = Objects.requireNonNull(DEADLINES);
    }

    /**
     * Returns at once if already stopping or finished. Cancels the active request's deadline and
     * removes it from the reader queue if it has not started; a read already running still
     * completes, but its second check in run() sees current changed and drops the result.
     */
    public final synchronized void stopRequested() {
        if (stopping || finished) return;
        stopping = true;
        final Request active = current;
        if (active == null) return;
        current = null;
        active.cancel();
        final ThreadPoolExecutor executorRef = executor;
        if (executorRef != null) executorRef.remove(active);
    }

    @Override
    public final synchronized void close() {
        // Nothing to do once finished or while a terminal read is in flight, so repeated close()
        // calls queue at most one final read.
        if (finished || current != null && current.terminal) return;
        // Clears any ordinary request first so the terminal request becomes the only current one.
        stopRequested();
        // Without a source there is nothing to read, so the session finishes directly.
        if (source == null) {
            finished = true;
            return;
        }
        schedule(true);
    }

    /**
     * Attaches the session's report source; refused for another session's revision and once
     * stopping or finished. A new source voids any request built from the old one.
     */
    public final synchronized boolean bind(long revision, Supplier<String> snapshot) {
        if (stopping || finished || revision != sessionId || snapshot == null) return false;
        source = snapshot;
        bound = true;
        return true;
    }

    /** Starts a background read when attached, idle and not stopping, as snapshot() does. */
    public final synchronized void request() {
        if (!stopping && !finished && source != null && current == null) schedule(false);
    }

    public final JSONObject snapshot() {
        synchronized (this) {
            // Starts a background read only when attached, idle and not stopping; the read is
            // asynchronous, so this snapshot normally reports it as queued or reading and the
            // earlier data as cached.
            if (!stopping && !finished && source != null && current == null) schedule(false);
        }
        // The monitor is taken a second time rather than held across both steps, so the reader and
        // timer may run between scheduling and rendering.
        synchronized (this) {
            final JSONObject object = new JSONObject();
            final JSONArray events = new JSONArray();
            // Example: a terminal request the reader has picked up gives final_reading; after
            // stopRequested() and before close() the state is stopping; once the terminal read
            // completes it is final.
            final String state = current != null
                    ? (current.terminal ? "final_" : "") + (current.reading ? "reading" : "queued")
                    : finished ? "final" : stopping ? "stopping" : source == null ? "not_attached" : "idle";
            // unknown when no accepted data is current; cached while a read is pending or after a
            // stop without a final result; captured when the data came from the last completed
            // read with nothing pending. Example: stopRequested() after a good read gives status
            // cached and state stopping.
            final String availability = !known ? "unknown" : current != null || stopping && !finished ? "cached" : "captured";
            try {
                // Events come out in payload order, which parse() guarantees runs seq 1, 2, 3 with
                // nondecreasing ns.
                if (known) {
                    for (final Event event : data.events) {
                        final JSONObject item = new JSONObject();
                        events.put(item.put("seq", event.seq)
                                .put("requestId", event.request)
                                .put("label", event.label)
                                .put("ns", event.ns));
                    }
                }
                object.put("sessionId", sessionId)
                        .put("status", availability)
                        .put("samplingState", state)
                        .put("clock", "go_session_relative_ns")
                        .put("capacity", CAPACITY)
                        .put("sampleBudgetMs", budgetMs)
                        .put("closed", known ? Boolean.valueOf(data.closed) : JSONObject.NULL)
                        .put("droppedCount", known ? Long.valueOf(data.dropped) : JSONObject.NULL)
                        .put("events", events);
            } catch (JSONException ignored) {
            }
            return object;
        }
    }

    /**
     * The caller must hold this object's monitor, as close() and snapshot() do, because current
     * and the other state fields are written here without locking. The new request replaces
     * current before anything runs, so an older request still in the reader discards its result.
     */
    public final void schedule(boolean terminal) {
        final Request request = new Request(source, terminal);
        current = request;
        try {
            // The timer retires the request if the reader does not finish within the budget.
            final ScheduledFuture<?> future = TIMER.schedule(new GoDnsTimingsTask(this, request), budgetMs,
                    TimeUnit.MILLISECONDS);
            // Stored before execute() so the reader's cancel() in run() finds the deadline to
            // cancel.
            request.deadline = future;
            executor.execute(request);
        } catch (RuntimeException | LinkageError failure) {
            if (current == request) {
                current = null;
                known = false;
                if (terminal) {
                    source = null;
                    finished = true;
                }
            }
            // Cancels the timer if it was scheduled; when TIMER.schedule itself threw, deadline is
            // still null and this does nothing.
            request.cancel();
        }
    }

    /**
     * One scheduled read, bound to the source that was current when it was built; it is both the
     * reader task and the identity that the timer task and stopRequested() compare with current.
     */
    public final class Request implements Runnable {
        public final Supplier reader;
        public final boolean terminal;
        /**
         * Set by schedule() right after the timer accepts the task; stays null if scheduling
         * failed.
         */
        public ScheduledFuture<?> deadline;
        /**
         * Set under the monitor when the read starts; only used to report reading rather than
         * queued.
         */
        public boolean reading;

        public Request(Supplier reader, boolean terminal) {
            this.reader = reader;
            this.terminal = terminal;
        }

        public final void cancel() {
            final ScheduledFuture<?> timeout = deadline;
            // cancel(false) does not interrupt a timer task already running; that task rechecks
            // current under the monitor and does nothing if this request already completed.
            if (timeout != null) timeout.cancel(false);
        }

        @Override
        public final void run() {
            final Supplier expected;
            synchronized (GoDnsTimings.this) {
                // Skips a request that was retired, stopped, superseded or whose source changed
                // while it waited in the queue.
                if (current != this || source != reader) return;
                expected = reader;
                reading = true;
            }
            Parsed parsed = null;
            try {
                // The supplier runs outside the monitor so a slow source does not block
                // snapshot(); a non-String result fails the cast and counts as a failed read.
                final String payload = (String) expected.get();
                parsed = parse(payload);
            } catch (Exception | LinkageError ignored) {
                parsed = null;
            }
            synchronized (GoDnsTimings.this) {
                // Checked again because the timer or stopRequested() may have retired this request
                // during the read; its late result is then dropped.
                if (current != this || source != reader) return;
                // Example: previous report has 3 events, candidate has 5 whose first 3 match, so
                // data becomes the candidate. A candidate whose second event has another ns sets
                // known false and keeps the old data as the baseline.
                if (parsed != null && advances(GoDnsTimings.this, parsed)) {
                    data = parsed;
                    known = true;
                } else {
                    known = false;
                }
                current = null;
                // Finished within budget, so the pending timer task is cancelled and removed.
                cancel();
                // A terminal read ends the session whatever its outcome.
                if (terminal) {
                    source = null;
                    finished = true;
                }
            }
        }
    }

    /**
     * Accepts the candidate only as a continuation: counts never shrink, a closed report never
     * reopens or changes size, and every event seen before must reappear unchanged at the same
     * index. The first report is always accepted.
     */
    private static boolean advances(GoDnsTimings owner, Parsed candidate) {
        if (owner.data == null) return true;
        // Example: old report has dropped 2 and 10 events; a candidate with dropped 2 and 12
        // events passes, one with dropped 1 or with 9 events fails.
        if (candidate.dropped < owner.data.dropped || candidate.events.size() < owner.data.events.size()
                || owner.data.closed && !candidate.closed) return false;
        // Once closed, only a report with the same counts is accepted, and the loop below then
        // requires it to match event for event.
        if (owner.data.closed && (candidate.dropped != owner.data.dropped
                || candidate.events.size() != owner.data.events.size())) return false;
        // The size check above guarantees the candidate has at least as many events, so get(i)
        // stays in range.
        for (int i = 0; i < owner.data.events.size(); i++) {
            final Event previous = owner.data.events.get(i);
            final Event next = candidate.events.get(i);
            if (previous.seq != next.seq || previous.request != next.request
                    || previous.ns != next.ns || !previous.label.equals(next.label)) return false;
        }
        return true;
    }

    /**
     * StrictJson first rejects anything outside its grammar, including duplicate names, nesting
     * beyond MAX_JSON_DEPTH and trailing text; only then does JSONObject build the values that are
     * schema-checked. Every failure is thrown to Request.run.
     */
    private static Parsed parse(String payload) throws JSONException {
        if (payload == null || payload.length() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("diagnostic_size");
        }
        new StrictJson(payload).parse();
        final JSONObject object = new JSONObject(payload);
        // Exactly five keys: version, capacity, closed, droppedCount and events. get() throws
        // JSONException for a missing one, and the length check rejects extras.
        if (object.length() != 5 || integer(object.get("version")) != VERSION
                || integer(object.get("capacity")) != CAPACITY
                || !(object.get("closed") instanceof Boolean)) {
            throw new IllegalArgumentException("diagnostic_schema");
        }
        final long dropped = integer(object.get("droppedCount"));
        // droppedCount must fit an unsigned 32-bit count, 0 to 4294967295.
        if (dropped < 0L || dropped > 0xffff_ffffL) throw new IllegalArgumentException("diagnostic_dropped");
        final JSONArray array = object.getJSONArray("events");
        // At most CAPACITY events, so 65 events fail even if each one is valid.
        if (array.length() > CAPACITY) throw new IllegalArgumentException("diagnostic_capacity");
        final ArrayList<Event> events = new ArrayList<>(array.length());
        // Starts below zero so the first ns only needs to be non-negative.
        long last = -1L;
        for (int i = 0; i < array.length(); i++) {
            final JSONObject fields = array.getJSONObject(i);
            final Object labelValue = fields.get("label");
            final long seq = integer(fields.get("seq"));
            final long requestId = integer(fields.get("requestId"));
            final long ns = integer(fields.get("ns"));
            // Each event holds exactly seq, requestId, label and ns; a missing field already threw
            // JSONException above. seq must equal its 1-based index, so 1,2,3 passes and 1,3 fails
            // at the second; requestId must be positive; ns may repeat but never decrease.
            if (fields.length() != 4 || !(labelValue instanceof String)
                    || !LABELS.contains(labelValue) || seq != i + 1L || requestId <= 0L
                    || ns < 0L || ns < last) {
                throw new IllegalArgumentException("diagnostic_event");
            }
            last = ns;
            events.add(new Event(seq, requestId, (String) labelValue, ns));
        }
        return new Parsed(object.getBoolean("closed"), dropped, events);
    }

    /**
     * Accepts only Integer or Long values, so fractional numbers, strings, booleans and JSON null
     * all fail.
     */
    public static long integer(Object value) {
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IllegalArgumentException("diagnostic_integer");
        }
        return ((Number) value).longValue();
    }

    /**
     * Read-only result of one accepted payload, compared field by field by advances().
     */
    public static final class Parsed {
        public final boolean closed;
        public final long dropped;
        public final List<Event> events;

        public Parsed(boolean closed, long dropped, ArrayList<Event> events) {
            this.closed = closed;
            this.dropped = dropped;
            // Wraps rather than copies; parse() keeps no other reference to the list.
            this.events = Collections.unmodifiableList(events);
        }
    }

    public static final class Event {
        public final long seq;
        public final long request;
        public final String label;
        public final long ns;

        public Event(long seq, long request, String label, long ns) {
            this.seq = seq;
            this.request = request;
            this.label = label;
            this.ns = ns;
        }
    }

    /**
     * Recursive-descent checker that only validates syntax, moving the cursor at through s and
     * throwing through invalid() at the first error; the only values it builds are object names.
     */
    public static final class StrictJson {
        public final String s;
        public int at;

        public StrictJson(String s) {
            this.s = s;
        }

        /**
         * Requires exactly one value with only whitespace around it, so trailing text such as a
         * second object fails.
         */
        private void parse() {
            ws();
            value(0);
            ws();
            if (at != s.length()) invalid();
        }

        public final void value(int depth) {
            // A value nested at depth 5 fails. Anything not starting with a brace, bracket, quote
            // or t/f/n goes to number(), which fails unless a digit follows an optional minus.
            if (depth > MAX_JSON_DEPTH || at >= s.length()) invalid();
            final char c = s.charAt(at);
            if (c == '{') {
                object(depth);
            } else if (c == '[') {
                array(depth);
            } else if (c == '"') {
                string();
            } else if (c == 't') {
                literal("true");
            } else if (c == 'f') {
                literal("false");
            } else if (c == 'n') {
                literal("null");
            } else {
                number();
            }
        }

        private void object(int depth) {
            at++;
            ws();
            final Set<String> names = new HashSet<>();
            // Accepts an empty object, but a trailing comma before the closing brace fails because
            // string() then finds no opening quote.
            if (take('}')) return;
            while (true) {
                ws();
                final String name = string();
                if (!names.add(name)) invalid();
                ws();
                if (!take(':')) invalid();
                ws();
                value(depth + 1);
                ws();
                if (take('}')) return;
                if (!take(',')) invalid();
                ws();
            }
        }

        /**
         * Same shape as object() without names: an empty array passes, while a trailing comma
         * fails because value() is then handed the closing bracket.
         */
        private void array(int depth) {
            at++;
            ws();
            if (take(']')) return;
            while (true) {
                value(depth + 1);
                ws();
                if (take(']')) return;
                if (!take(',')) invalid();
                ws();
            }
        }

        /**
         * Returns the unescaped text; raw characters below 0x20 and unknown escapes fail, and
         * reaching the end without a closing quote fails below the loop.
         */
        public final String string() {
            if (!take('"')) invalid();
            final StringBuilder output = new StringBuilder();
            while (at < s.length()) {
                final char c = s.charAt(at++);
                if (c == '"') return output.toString();
                if (c < 0x20) invalid();
                if (c != '\\') {
                    output.append(c);
                } else {
                    if (at >= s.length()) invalid();
                    final char escaped = s.charAt(at++);
                    switch (escaped) {
                        case '"', '\\', '/' -> output.append(escaped);
                        case 'b' -> output.append('\b');
                        case 'f' -> output.append('\f');
                        case 'n' -> output.append('\n');
                        case 'r' -> output.append('\r');
                        case 't' -> output.append('\t');
                        case 'u' -> {
                            int codePoint = 0;
                            for (int i = 0; i < 4; i++) {
                                if (at >= s.length()) invalid();
                                final char hex = s.charAt(at++);
                                final int value;
                                if (hex >= '0' && hex <= '9') value = hex - '0';
                                else if (hex >= 'a' && hex <= 'f') value = hex - 'a' + 10;
                                else if (hex >= 'A' && hex <= 'F') value = hex - 'A' + 10;
                                else value = -1;
                                if (value < 0) invalid();
                                codePoint = codePoint * 16 + value;
                            }
                            output.append((char) codePoint);
                        }
                        default -> invalid();
                    }
                }
            }
            invalid();
            // Never reached, since invalid() always throws; present only so the method ends with a
            // return.
            return null;
        }

        /**
         * Checks JSON number form: optional minus, a lone 0 or a digit run, optional fraction and
         * exponent. A leading zero ends the integer part, so 01 stops after the 0 and the caller
         * then fails on the 1.
         */
        private void number() {
            take('-');
            if (!take('0')) digits();
            if (take('.')) digits();
            if (take('e') || take('E')) {
                if (!take('+')) take('-');
                digits();
            }
        }

        /**
         * Needs at least one digit, so 1. and 1e fail.
         */
        public final void digits() {
            if (!digit()) invalid();
            while (digit()) at++;
        }

        public final boolean digit() {
            return at < s.length() && s.charAt(at) >= '0' && s.charAt(at) <= '9';
        }

        public final void literal(String word) {
            // Compares the whole word, so tru fails here, while trailing letters as in truex fail
            // later at the caller.
            if (!s.startsWith(word, at)) invalid();
            at += word.length();
        }

        /**
         * Only the four JSON whitespace characters are skipped.
         */
        public final void ws() {
            while (at < s.length() && " \t\r\n".indexOf(s.charAt(at)) >= 0) at++;
        }

        public final boolean take(char c) {
            if (at < s.length() && s.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        /**
         * Always throws; every caller relies on this to abandon parsing at the first error.
         */
        public static void invalid() {
            throw new IllegalArgumentException("diagnostic_json");
        }
    }
}
