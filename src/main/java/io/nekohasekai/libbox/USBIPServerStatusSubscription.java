/*
 * Java side of a Go object addressed by refnum over go.Seq. It is created natively or from a given
 * reference and registered with Seq either way, and the native close, which can throw, releases
 * it.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class USBIPServerStatusSubscription implements Seq.Proxy {
    static {
        // Ensures Libbox is initialized before this class's native members run.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Takes one more Go reference for this proxy, then returns refnum.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public USBIPServerStatusSubscription(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public USBIPServerStatusSubscription() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof USBIPServerStatusSubscription)) {
            return false;
        }
        USBIPServerStatusSubscription that = (USBIPServerStatusSubscription)o;
        // Any two instances compare equal, consistent with the constant hashCode.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("USBIPServerStatusSubscription").append("{");
        return b.append("}").toString();
    }
}
