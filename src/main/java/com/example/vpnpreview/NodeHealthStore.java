/*
 * Reports health for a fixed set of allowed ids in a requested mode. snapshot returns an empty
 * list unless the token equals epoch, now is non-negative and not earlier than the last accepted
 * call, and the mode is fast or global. Otherwise it lists every allowed id in sorted order with
 * the state unknown. The method is synchronized on the store, so lastNow advances consistently
 * across threads.
 */
package com.example.vpnpreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

final class NodeHealthStore {
    public static final class Snapshot {
        public final String id;
        public final String mode;
        public final String state;

        public Snapshot(String id, String mode, String state) {
            this.id = id;
            this.mode = mode;
            this.state = state;
        }
    }

    public final HashMap<String, Object> entries = new HashMap<>();
    public final LinkedHashSet<String> sessions = new LinkedHashSet<>();
    public final HashSet<String> allowed;
    /**
     * epoch starts at -1, so snapshot answers only token -1 until epoch is changed.
     */
    public long epoch = -1;
    public long lastNow = -1;

    public NodeHealthStore(String[] ids) {
        allowed = new HashSet<>(Arrays.asList(ids));
    }

    public final synchronized ArrayList<Snapshot> snapshot(
            long token, String mode, long now) {
        ArrayList<Snapshot> result = new ArrayList<>();
        if (epoch != token || now < 0 || now < lastNow
                || (!"fast".equals(mode) && !"global".equals(mode))) {
            return result;
        }
        // lastNow moves only on accepted calls. An equal now is allowed, so repeated calls at the
        // same time all succeed.
        lastNow = now;
        // Sorting a copy of the set gives a stable order; for example, ids {b, a} come back as a
        // then b.
        ArrayList<String> ids = new ArrayList<>(allowed);
        Collections.sort(ids);
        for (String id : ids) {
            // No stored health record is expected; every id reports as unknown.
            if (entries.get(mode + ":" + id) != null) {
                throw new ClassCastException();
            }
            result.add(new Snapshot(id, mode, "unknown"));
        }
        return result;
    }

}
