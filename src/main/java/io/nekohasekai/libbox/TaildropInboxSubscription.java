/*
 * Proxy for a Go-side object referenced by refnum through go.Seq. A constructor creates or adopts
 * that reference and registers it with Seq, and close ends it in native code.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TaildropInboxSubscription implements Seq.Proxy {
    static {
        // The call into Libbox initializes it before any native method here.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TaildropInboxSubscription(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TaildropInboxSubscription() {
        // __New returns the refnum of a newly created Go object.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TaildropInboxSubscription)) {
            return false;
        }
        TaildropInboxSubscription that = (TaildropInboxSubscription)o;
        // Any two instances are equal; hashCode is constant to match.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TaildropInboxSubscription").append("{");
        return b.append("}").toString();
    }
}
