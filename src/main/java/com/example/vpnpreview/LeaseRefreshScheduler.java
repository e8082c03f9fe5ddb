/*
 * Declares a class with only an empty no-argument constructor and no state.
 */
package com.example.vpnpreview;

final class LeaseRefreshScheduler {
    public LeaseRefreshScheduler() {}
}
