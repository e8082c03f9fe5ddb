/*
 * Go-backed proxy, by refnum through go.Seq, whose native snapshot and dnsSnapshot return strings
 * from the Go object. The no-arg constructor creates that object natively through
 * __NewStartupTiming.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class StartupTiming implements Seq.Proxy {
    static {
        // Loads Libbox ahead of any native method of this class.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Increments the Go reference for this proxy and hands back its refnum.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public StartupTiming() {
        this.refnum = __NewStartupTiming();
        Seq.trackGoRef(refnum, this);
    }

    public StartupTiming(int refnum) {
        this.refnum = refnum;
        // Wraps an existing reference and registers it with Seq.
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewStartupTiming();

    public native String dnsSnapshot();

    public boolean equals(Object o) {
        if (o == null || !(o instanceof StartupTiming)) {
            return false;
        }
        StartupTiming that = (StartupTiming)o;
        // Always true for another instance, matching the constant hashCode.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    public native String snapshot();

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("StartupTiming").append("{");
        return b.append("}").toString();
    }
}
