/*
 * Models automatic line selection. A candidate stores its country as an empty string when given
 * null and its latency as a boxed value that may be null. isAuto returns false for null or any
 * casing other than "auto".
 */
package com.example.vpnpreview;

abstract class AutoLinePicker {

    /**
     * One candidate node with its country and measured latency.
     */
    public static final class Candidate {
        public final String id;
        public final String country;
        public final Long latencyMs;

        public Candidate(String id, String country, Long latencyMs) {
            this.id = id;
            this.country = country == null ? "" : country;
            this.latencyMs = latencyMs;
        }
    }

    /**
     * True only for the exact selection value "auto".
     */
    public static boolean isAuto(String selection) {
        return "auto".equals(selection);
    }
}
