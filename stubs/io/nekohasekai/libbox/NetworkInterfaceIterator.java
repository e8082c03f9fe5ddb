/*
 * Stand-in for the Go core's (libbox) NetworkInterfaceIterator: the platform's network interfaces
 * as the core asks for them.
 */
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
