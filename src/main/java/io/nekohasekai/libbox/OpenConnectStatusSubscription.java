/*
 * Wraps a Go object held by refnum in a go.Seq proxy. An instance is made either by native __New
 * or from a refnum passed in, is tracked by Seq either way, and is released through the native
 * close.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class OpenConnectStatusSubscription implements Seq.Proxy {
    static {
        // Calls Libbox before any member here is used, so it is initialized first.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public OpenConnectStatusSubscription(int refnum) {
        this.refnum = refnum;
        // Registers the proxy with Seq so the Go reference is tracked for this object's life.
        Seq.trackGoRef(refnum, this);
    }

    public OpenConnectStatusSubscription() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof OpenConnectStatusSubscription)) {
            return false;
        }
        OpenConnectStatusSubscription that = (OpenConnectStatusSubscription)o;
        // With no fields to compare, every instance of this class is equal to every other one.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("OpenConnectStatusSubscription").append("{");
        return b.append("}").toString();
    }
}
