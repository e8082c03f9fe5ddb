/*
 * Holds a fixed set of step flags and a stop reason, all set once in the constructor and never
 * changed afterward. Nothing here acts on them, so which steps run and in what order is decided by
 * whoever reads the plan.
 */
package com.example.vpnpreview;

/** Steps to take on a tier transition. */
final class NodeTierPolicy$TransitionPlan {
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
        public NodeTierPolicy$TransitionPlan(boolean clearPaidCache, boolean clearFreePref, boolean pauseFreeSync,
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
