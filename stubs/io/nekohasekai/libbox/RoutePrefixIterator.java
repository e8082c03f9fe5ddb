/*
 * Stand-in for the Go core's (libbox) RoutePrefixIterator, read once from the front.
 */
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
