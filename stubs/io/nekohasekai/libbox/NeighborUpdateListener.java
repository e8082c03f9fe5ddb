/*
 * Stand-in for the Go core's (libbox) NeighborUpdateListener type. The app names it only in signatures of
 * features it does not back, so it has no members.
 */
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
