/*
 * Decides whether a managed selection is allowed: the connection must be settled first, then the
 * selected target must match.
 */
package com.example.vpnpreview;

final class ManagedSelectionIntent {
    static boolean allowed(boolean managed, boolean snapshotBusy, boolean selectBusy,
                           boolean actionLocked, boolean hasNode, boolean identityReady,
                           boolean cachedSnapshot, String phase, String fingerprint,
                           boolean sessionMatches, String target, String desiredNode,
                           String renderedNode, String selectedTarget) {
        // Any busy or locked flag, a cached snapshot, a phase other than tunnel_up, or a desired
        // node unlike the rendered one blocks it.
        boolean connected = managed && !snapshotBusy && !selectBusy && !actionLocked && hasNode
                && identityReady && !cachedSnapshot
                && "tunnel_up".equals(phase) && "".equals(fingerprint) && sessionMatches
                && target != null && !target.isEmpty()
                && desiredNode != null && !desiredNode.isEmpty() && desiredNode.equals(renderedNode);
        if (!connected) return false;
        // && binds first, so auto counts only when target is HK; a null selectedTarget returns
        // false.
        return "auto".equals(selectedTarget) && "HK".equals(target)
                || target.equals(selectedTarget) || desiredNode.equals(selectedTarget);
    }
}
