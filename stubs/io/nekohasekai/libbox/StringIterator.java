/*
 * Stand-in for the Go core's (libbox) StringIterator: a list of strings handed across the bridge,
 * read once from the front.
 */
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    /** The number of strings in the whole list, whatever has been read. */
    int len();

    String next();
}
