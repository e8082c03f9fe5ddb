/*
 * Turns a one-shot JSON timing report into ordered label and nanosecond pairs, then re-exports
 * them with session metadata. capture acts at most once per instance: the first call moves status
 * from "not_captured" to "rejected", and only a fully valid report sets "captured" and fills the
 * lists. snapshot may be called at any time, and both methods lock the instance so they see
 * consistent lists.
 */
package com.example.vpnpreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GoStartupTimings {
    private static final int CAPACITY = 32;
    private static final Set<String> LABELS = new HashSet<>(Arrays.asList(
            "started_service_entry", "lifecycle_locked", "parse_before", "parse_after",
            "box_before", "box_after", "router_before", "router_after", "prestart_entry",
            "network_initialize_before", "call_done", "certificate_before", "certificate_after",
            "system_certificates_before", "system_certificates_after"
    ));

    private final long sessionId;
    private String status = "not_captured";
    private final List<String> labels = new ArrayList<>();
    private final List<Long> timesNs = new ArrayList<>();

    GoStartupTimings(long sessionId) { this.sessionId = sessionId; }

    synchronized void capture(String json) {
        // Every later call returns here, even after a rejection, so a second report never replaces
        // the first.
        if (!"not_captured".equals(status)) return;
        // Set before validation so each early return or caught exception leaves the status at
        // "rejected".
        status = "rejected";
        if (json == null || json.length() > 16 * 1024) return;
        try {
            JSONObject root = new JSONObject(json);
            // The root must hold exactly three keys: an integer version of 1, closed equal to
            // boolean true, and events.
            if (root.length() != 3 || integer(root.get("version")) != 1 || !Boolean.TRUE.equals(root.get("closed"))) return;
            JSONArray values = root.getJSONArray("events");
            if (values.length() > CAPACITY) return;
            List<String> parsedLabels = new ArrayList<>();
            List<Long> parsedTimes = new ArrayList<>();
            long previous = -1L;
            for (int index = 0; index < values.length(); index++) {
                JSONObject item = values.getJSONObject(index);
                Object label = item.get("label");
                // Each event must have exactly label and ns, with a label from LABELS; one bad
                // event rejects the whole report.
                if (item.length() != 2 || !(label instanceof String) || !LABELS.contains(label)) return;
                long ns = integer(item.get("ns"));
                // Times must be non-negative and non-decreasing: 5 then 5 passes, but 7 then 6
                // rejects.
                if (ns < 0 || ns < previous) return;
                parsedLabels.add((String) label);
                parsedTimes.add(ns);
                previous = ns;
            }
            // The lists are filled only after every event passes, so a rejected report leaves them
            // empty.
            labels.addAll(parsedLabels);
            timesNs.addAll(parsedTimes);
            status = "captured";
        } catch (JSONException | IllegalArgumentException ignored) {
            // Malformed input leaves the status at "rejected".
        }
    }

    private static long integer(Object value) {
        // Only Integer or Long values pass, so a double such as 1.0 throws and rejects the report.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("invalid_timing");
        }
        return ((Number) value).longValue();
    }

    synchronized JSONObject snapshot() {
        JSONObject root = new JSONObject();
        JSONArray values = new JSONArray();
        try {
            // Without a captured report the lists are empty, so events is an empty array alongside
            // the current status.
            for (int index = 0; index < labels.size(); index++) {
                values.put(new JSONObject()
                        .put("label", labels.get(index))
                        .put("ns", timesNs.get(index)));
            }
            root.put("sessionId", sessionId)
                    .put("status", status)
                    .put("clock", "go_call_relative_ns")
                    .put("capacity", CAPACITY)
                    .put("truncationUnknown", true)
                    .put("events", values);
        } catch (JSONException ignored) {
        }
        return root;
    }
}
