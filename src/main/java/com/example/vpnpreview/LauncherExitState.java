/*
 * Tracks a launcher exit that waits for idle before it applies. completeIfUnchanged marks it
 * applied once, only while it is stopped, eligible and not yet applied, and only when the supplied
 * gold check holds.
 */
package com.example.vpnpreview;

import java.util.function.BooleanSupplier;

final class LauncherExitState {
    public boolean backFromRoot;
    public boolean eligibleExit;
    public boolean membershipIdle;
    public boolean stopped;
    public boolean applied;
    public int page;
    public int retries;

    public final synchronized boolean awaitingIdle() {
        return stopped && eligibleExit && !applied;
    }

    public final synchronized boolean completeIfUnchanged(BooleanSupplier cachedGold) {
        if (!awaitingIdle() || !cachedGold.getAsBoolean()) return false;
        applied = true;
        return true;
    }
}
