/*
 * Records enter and exit times of named platform callbacks for one session in fixed arrays of
 * CAPACITY slots, and renders them as JSON. begin claims the next slot and returns its index as a
 * call handle. end stamps the exit time for that handle, and close invalidates every unfinished
 * span and stops recording. Calls beyond capacity are still counted per label but only add to
 * droppedCount. Times are nanoseconds relative to originNs, reported as whole milliseconds.
 */
package com.example.vpnpreview;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlatformCallbackTimings {
    static final int CAPACITY = 64;

    enum Label {
        platform_construct, get_interfaces, start_default_monitor,
        register_network_callback, notify_default_interface,
        update_default_interface, network_selection_update,
        callback_capabilities, callback_link_properties, callback_lost
    }

    private final Label[] labels = new Label[CAPACITY];
    private final long[] enteredNs = new long[CAPACITY];
    private final long[] exitedNs = new long[CAPACITY];
    private final boolean[] exited = new boolean[CAPACITY];
    private final boolean[] invalidated = new boolean[CAPACITY];
    private final long[] callCounts = new long[Label.values().length];
    private final long sessionId;
    private final long originNs;
    private final VerificationTimings.Clock clock;
    private BooleanSupplier allowed;

    private int recordedCount;
    private long droppedCount;
    private boolean closed;

    PlatformCallbackTimings(
            long sessionId,
            long originNs,
            VerificationTimings.Clock clock,
            BooleanSupplier allowed) {
        this.sessionId = sessionId;
        this.originNs = originNs;
        this.clock = clock;
        this.allowed = allowed;
    }

    synchronized int begin(Label label) {
        // Returns -1 when closed or when the allowed gate refuses; end ignores -1.
        if (closed || !allowed.getAsBoolean()) return -1;
        int ordinal = label.ordinal();
        // Counters saturate at Long.MAX_VALUE instead of wrapping.
        if (callCounts[ordinal] < Long.MAX_VALUE) callCounts[ordinal]++;
        // Per-label counts include dropped calls. For example, 70 begin calls give recordedCount
        // 64, droppedCount 6 and label counts summing to 70.
        if (recordedCount == CAPACITY) {
            if (droppedCount < Long.MAX_VALUE) droppedCount++;
            return -1;
        }
        int call = recordedCount++;
        labels[call] = label;
        enteredNs[call] = relativeNow();
        return call;
    }

    synchronized void end(int call) {
        // Out-of-range, finished or invalidated handles are ignored, so a repeated end changes
        // nothing.
        if (call < 0 || call >= recordedCount || exited[call] || invalidated[call]) return;
        // A span that ends after the gate closes is marked invalidated instead of receiving an
        // exit time.
        if (closed || !allowed.getAsBoolean()) {
            invalidated[call] = true;
            return;
        }
        // Exit is clamped to be no earlier than entry.
        exitedNs[call] = Math.max(enteredNs[call], relativeNow());
        exited[call] = true;
    }

    synchronized void close() {
        closed = true;
        // begin checks closed before calling the supplier, and end checks it before the gate too,
        // so the null supplier is never invoked.
        allowed = null;
        for (int index = 0; index < recordedCount; index++) {
            if (!exited[index]) invalidated[index] = true;
        }
    }

    private long relativeNow() {
        // Clock readings earlier than the origin give 0.
        return Math.max(0L, clock.nowNs() - originNs);
    }

    synchronized JSONObject snapshot() {
        JSONObject result = new JSONObject();
        JSONObject counts = new JSONObject();
        JSONArray spans = new JSONArray();
        try {
            result.put("sessionId", sessionId);
            result.put("capacity", CAPACITY);
            result.put("recordedCount", recordedCount);
            result.put("droppedCount", droppedCount);
            result.put("closed", closed);
            for (Label label : Label.values()) {
                if (callCounts[label.ordinal()] != 0L) {
                    counts.put(label.name(), callCounts[label.ordinal()]);
                }
            }
            result.put("callCounts", counts);
            for (int index = 0; index < recordedCount; index++) {
                // callId is index + 1, so ids start at 1. Milliseconds are truncated, so 2,999,999
                // ns gives 2.
                JSONObject span = new JSONObject()
                        .put("callId", index + 1)
                        .put("label", labels[index].name())
                        .put("enterMs", enteredNs[index] / 1_000_000L);
                if (exited[index]) span.put("exitMs", exitedNs[index] / 1_000_000L);
                if (invalidated[index]) span.put("invalidated", true);
                spans.put(span);
            }
            result.put("spans", spans);
        } catch (JSONException ignored) {
        }
        return result;
    }
}
