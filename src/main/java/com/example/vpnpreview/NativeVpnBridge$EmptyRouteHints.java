/*
 * RecentRouteHints.Storage whose read always returns an empty string and stores nothing.
 */
package com.example.vpnpreview;

class NativeVpnBridge$EmptyRouteHints implements RecentRouteHints.Storage {
    public NativeVpnBridge$EmptyRouteHints() {
    }

    @Override
    public final String read() {
        return "";
    }
}
