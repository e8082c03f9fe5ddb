/*
 * Publishes the latest membership snapshot in a volatile field and lets callers judge it against a
 * session revision and the current time. A snapshot whose revision differs from the caller's is
 * treated as unknown, so results from an older session never leak into a newer one. Listeners are
 * notified whenever the snapshot is replaced or dropped.
 */
package com.example.vpnpreview;

import java.util.concurrent.CopyOnWriteArrayList;

abstract class AccountMembershipState {
    public static final CopyOnWriteArrayList<Runnable> LISTENERS =
            new CopyOnWriteArrayList<>();
    public static volatile Snapshot value;

    public static final class Snapshot {
        public final long revision;
        public final boolean active;
        public final long paidDeadline;
        public final boolean expired;

        public Snapshot(long revision, boolean active, long paidDeadline, boolean expired) {
            this.revision = revision;
            this.active = active;
            this.paidDeadline = paidDeadline;
            this.expired = expired;
        }
    }

    /**
     * Returns 0 when there is no snapshot or it belongs to another revision, 1 when it is inactive
     * or past its deadline, and 2 otherwise; with paidDeadline 1000 and nowMs 1000 the result is
     * 1, because the deadline itself counts as passed.
     */
    public static int decision(long revision, long nowMs) {
        Snapshot snapshot = value;
        if (snapshot == null || snapshot.revision != revision) return 0;
        if (!snapshot.active || nowMs >= snapshot.paidDeadline) return 1;
        return 2;
    }

    public static boolean isExpired(long revision, long nowMs) {
        Snapshot snapshot = value;
        if (snapshot == null || snapshot.revision != revision) return false;
        // An inactive snapshot reports expired only through its own flag, since the deadline test
        // applies only while active.
        return snapshot.expired
                || snapshot.active && nowMs >= snapshot.paidDeadline;
    }

    public static void notifyListeners() {
        // Iterating the copy-on-write list walks a fixed copy, so listeners added or removed
        // during the loop do not disturb it.
        for (Runnable listener : LISTENERS) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
                // A failing listener must not stop the remaining ones.
            }
        }
    }
}
