/*
 * Stand-in for the Go core's (libbox) InterfaceUpdateListener: the core's side of the default
 * interface monitor, told by the platform which network carries the core's own traffic.
 */
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
