/*
 * Holds refnum for a Go object behind the go.Seq bridge. Construction creates or adopts the
 * reference and registers it with Seq; close is native.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class STUNTestSession implements Seq.Proxy {
    static {
        // Libbox is touched so it initializes before this class's native methods.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public STUNTestSession(int refnum) {
        this.refnum = refnum;
        // Adopting a refnum still registers this object with Seq.
        Seq.trackGoRef(refnum, this);
    }

    public STUNTestSession() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof STUNTestSession)) {
            return false;
        }
        STUNTestSession that = (STUNTestSession)o;
        // Every instance equals every other one, since no fields exist to compare.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("STUNTestSession").append("{");
        return b.append("}").toString();
    }
}
