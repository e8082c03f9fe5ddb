/*
 * Stand-in for the Go core's (libbox) TunOptions: the tun interface the core asks the platform to
 * open, read from the tun inbound of the config. Any iterator may be null.
 */
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();

    boolean isHTTPProxyEnabled();

    boolean getAutoRoute();

    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet6Address();

    RoutePrefixIterator getInet4RouteRange();

    RoutePrefixIterator getInet6RouteRange();

    RoutePrefixIterator getInet4RouteAddress();

    RoutePrefixIterator getInet6RouteAddress();

    StringIterator getDNSServerAddress();
}
