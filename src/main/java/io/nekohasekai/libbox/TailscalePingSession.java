/*
 * Seq proxy that holds refnum for a Go object and registers it on construction, whether created by
 * native __New or passed in. Its only operation is the native close.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TailscalePingSession implements Seq.Proxy {
    static {
        // Libbox initializes here before this class is used.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go reference and returns the unchanged refnum.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TailscalePingSession(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TailscalePingSession() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TailscalePingSession)) {
            return false;
        }
        TailscalePingSession that = (TailscalePingSession)o;
        // No fields exist, so all instances are equal to one another.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TailscalePingSession").append("{");
        return b.append("}").toString();
    }
}
