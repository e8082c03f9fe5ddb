/*
 * Stand-in for gomobile's go.Seq, the reference bridge between Java proxies and the Go core
 * (libbox). The stand-in core keeps no Go objects, so there are no Go references to count and no
 * native library to load; the proxies of io.nekohasekai.libbox compile and run against it as is.
 */
package go;

public final class Seq {
    private Seq() {
    }

    /** An object that has a Go reference number. */
    public interface GoObject {
        int incRefnum();
    }

    /** A Java proxy of a Go object. */
    public interface Proxy extends GoObject {
    }

    /** The stand-in core reads no Android context. */
    public static void setContext(Object ctx) {
    }

    /** No Go side holds the object, so there is no reference to add. */
    public static void incGoRef(int refnum, GoObject obj) {
    }

    /** No Go side holds the object, so there is no reference to track. */
    public static void trackGoRef(int refnum, GoObject obj) {
    }
}
