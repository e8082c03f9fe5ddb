/*
 * Connects PersistentFailureHistory to Android callers. Each call resolves a scope from context,
 * network and mode through AndroidHealthScope, then records or queries failures for a node under
 * that scope. A reported success is also remembered in an in-memory SuccessMask, so the node reads
 * as healthy for that scope until a later failure is committed, even if the stored row could not
 * be removed. If building the storage throws, history stays null and every method answers false or
 * empty, or does nothing.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.Network;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

final class PersistentHealthWiring {
    private final PersistentFailureHistory history;
    private final SuccessMask locallyCleared = new SuccessMask();

    PersistentHealthWiring(Context context) {
        this(context, null);
    }

    /**
     * When deferredWrites is given, it wraps the storage before the history receives it.
     */
    PersistentHealthWiring(Context context, DeferredHistoryWrites deferredWrites) {
        PersistentFailureHistory ready = null;
        try {
            PersistentFailureHistory.Storage storage =
                    new AndroidPersistentFailureStorage(context);
            if (deferredWrites != null) {
                storage = deferredWrites.failures(storage);
            }
            ready = new PersistentFailureHistory(storage);
        } catch (RuntimeException error) {
            ready = null;
        }
        history = ready;
    }

    boolean recordFailure(
            Context context,
            Network network,
            String mode,
            String node,
            long session,
            long generation,
            long nowElapsed,
            String code
    ) {
        AndroidHealthScope.Result scope = AndroidHealthScope.resolve(context, network, mode);
        if (history == null || !scope.available()) {
            return false;
        }
        PersistentFailureHistory.Attempt attempt =
                new PersistentFailureHistory.Attempt(node, scope.scope, session, generation);
        boolean committed = history.commitFailure(
                attempt,
                new PersistentFailureHistory.Current(
                        scope.scope, session, generation, nowElapsed),
                code);
        // A committed failure lifts the local success mark so that recentFailure sees the new
        // failure.
        if (committed) {
            locallyCleared.remove(key(node, scope.scope));
        }
        return committed;
    }

    boolean recentFailure(
            Context context,
            Network network,
            String mode,
            String node,
            long nowElapsed
    ) {
        AndroidHealthScope.Result scope = AndroidHealthScope.resolve(context, network, mode);
        // Locally cleared nodes are reported healthy without reading storage.
        if (history == null || !scope.available()
                || locallyCleared.contains(key(node, scope.scope))) {
            return false;
        }
        return history.recentFailure(node, scope.scope, nowElapsed);
    }

    Set<String> recentFailures(
            Context context,
            Network network,
            String mode,
            Collection<String> candidates,
            long nowElapsed
    ) {
        Set<String> result = new HashSet<>();
        if (candidates == null || candidates.isEmpty()) {
            return result;
        }
        AndroidHealthScope.Result scope = AndroidHealthScope.resolve(context, network, mode);
        if (history == null || !scope.available()) {
            return result;
        }
        for (String node : candidates) {
            // Null candidates are skipped. The returned set is a new mutable HashSet, empty when
            // nothing matches.
            if (node != null && !locallyCleared.contains(key(node, scope.scope))
                    && history.recentFailure(node, scope.scope, nowElapsed)) {
                result.add(node);
            }
        }
        return result;
    }

    void recordSuccess(Context context, Network network, String mode, String node) {
        AndroidHealthScope.Result scope = AndroidHealthScope.resolve(context, network, mode);
        if (history != null && scope.available()) {
            // The mark is set before the storage delete, so the node reads as healthy even if
            // removal throws and is swallowed.
            locallyCleared.mark(key(node, scope.scope));
            history.recordSuccess(node, scope.scope);
        }
    }

    /**
     * Demotes only when the immediate check failed and history shows a recent failure; a passed
     * check always wins.
     */
    static boolean shouldDemote(boolean immediatePassed, boolean recentHistory) {
        return !immediatePassed && recentHistory;
    }

    /**
     * A plain, unsynchronized HashSet that lives only as long as this wiring object.
     */
    static final class SuccessMask {
        private final Set<String> values = new HashSet<>();

        void mark(String scopedKey) {
            values.add(scopedKey);
        }

        void remove(String scopedKey) {
            values.remove(scopedKey);
        }

        boolean contains(String scopedKey) {
            return values.contains(scopedKey);
        }
    }

    /**
     * Joins the parts with '|' for the mask only; storage uses the separate hashed key.
     */
    private static String key(String node, PersistentFailureHistory.Scope scope) {
        return node + "|" + scope.boot + "|" + scope.network + "|" + scope.mode;
    }
}
