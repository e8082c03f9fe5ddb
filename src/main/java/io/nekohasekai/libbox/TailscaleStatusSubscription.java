/*
 * Refers to a Go object by refnum via go.Seq. Either constructor registers the reference with Seq,
 * the no-arg one after creating the object natively, and the native close releases it.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TailscaleStatusSubscription implements Seq.Proxy {
    static {
        // Touches Libbox first so it is initialized before any native call here.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TailscaleStatusSubscription(int refnum) {
        this.refnum = refnum;
        // Tracks an existing Go reference through Seq for this proxy.
        Seq.trackGoRef(refnum, this);
    }

    public TailscaleStatusSubscription() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TailscaleStatusSubscription)) {
            return false;
        }
        TailscaleStatusSubscription that = (TailscaleStatusSubscription)o;
        // Equality is by type only; every instance matches every other.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TailscaleStatusSubscription").append("{");
        return b.append("}").toString();
    }
}
