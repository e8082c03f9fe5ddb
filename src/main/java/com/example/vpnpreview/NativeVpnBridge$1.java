/*
 * RecentRouteHints.Storage whose read always returns an empty string and stores nothing.
 */
package com.example.vpnpreview;

class NativeVpnBridge$1 implements RecentRouteHints.Storage {
    public NativeVpnBridge$1() {
    }

    @Override
    public final String read() {
        return "";
    }
}
