/*
 * Go object proxy keyed by refnum over go.Seq. It is built natively or from an existing reference,
 * registered with Seq either way, and released by the native close, which may throw.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TaildropDownloadSession implements Seq.Proxy {
    static {
        // Makes sure Libbox is initialized before this class does anything.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Registers one more Go-side reference and returns refnum.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TaildropDownloadSession(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TaildropDownloadSession() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TaildropDownloadSession)) {
            return false;
        }
        TaildropDownloadSession that = (TaildropDownloadSession)o;
        // No state is compared, so any two instances count as equal.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TaildropDownloadSession").append("{");
        return b.append("}").toString();
    }
}
