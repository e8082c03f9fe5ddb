/*
 * Stand-in for the Go core's (libbox) RoutePrefix: one address with its prefix length, as the tun
 * options of the core hand it to the platform.
 */
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
