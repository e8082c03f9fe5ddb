/*
 * Tier types read by the VPN bridge: the closed user tiers; Action carries one allow-or-deny
 * outcome with a country code and error text. A null country is stored as an empty string.
 * TransitionPlan holds a fixed set of step flags and a stop reason, all set once in the constructor
 * and never changed afterward. Nothing here acts on them, so which steps run and in what order is
 * decided by whoever reads the plan.
 */
package com.example.vpnpreview;

/** Tier types read by the VPN bridge. */
final class NodeTierPolicy {
    /** Closed user tiers. */
    enum Tier { FREE, PAID }

    /** Immutable decision. */
    static final class Action {
        public final boolean allowed;
        public final String country;
        public final String error;
        public Action(String country, String error, boolean allowed) {
            this.allowed = allowed;
            this.country = country == null ? "" : country;
            this.error = error;
        }
    }

    /** Steps to take on a tier transition. */
    static final class TransitionPlan {
        public final boolean clearPaidCache;
        public final boolean clearFreePref;
        public final boolean pauseFreeSync;
        public final boolean resumeFreeSync;
        public final boolean resetSelectionToAuto;
        public final boolean disconnectRunning;
        public final boolean reconnectFreeAfterStop;
        public final boolean reconnectPaidAfterStop;
        public final String stopReason;
        /**
         * Nine positional arguments, eight of them booleans, map one-to-one onto fields in
         * declaration order. Swapping two arguments at a call site still compiles, and stopReason
         * is stored as given, including null.
         */
        public TransitionPlan(boolean clearPaidCache, boolean clearFreePref, boolean pauseFreeSync,
                boolean resumeFreeSync, boolean resetSelectionToAuto,
                boolean disconnectRunning, boolean reconnectFreeAfterStop,
                boolean reconnectPaidAfterStop, String stopReason) {
            this.clearPaidCache = clearPaidCache;
            this.clearFreePref = clearFreePref;
            this.pauseFreeSync = pauseFreeSync;
            this.resumeFreeSync = resumeFreeSync;
            this.resetSelectionToAuto = resetSelectionToAuto;
            this.disconnectRunning = disconnectRunning;
            this.reconnectFreeAfterStop = reconnectFreeAfterStop;
            this.reconnectPaidAfterStop = reconnectPaidAfterStop;
            this.stopReason = stopReason;
        }
    }
}
