/*
 * A Seq proxy that refers to a Go object through refnum. It either creates that object natively or
 * adopts a given refnum, registers it with Seq, and offers only close, which runs in native code.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class OpenVPNStatusSubscription implements Seq.Proxy {
    static {
        // Touching Libbox here initializes it before any native call on this class.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Each call adds one Go-side reference and returns refnum unchanged.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public OpenVPNStatusSubscription(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public OpenVPNStatusSubscription() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof OpenVPNStatusSubscription)) {
            return false;
        }
        OpenVPNStatusSubscription that = (OpenVPNStatusSubscription)o;
        // Equality ignores state: any two instances are equal.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("OpenVPNStatusSubscription").append("{");
        return b.append("}").toString();
    }
}
