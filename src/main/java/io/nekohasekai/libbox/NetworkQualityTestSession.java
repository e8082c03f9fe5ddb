/*
 * Java proxy for a Go object named by refnum, through go.Seq. The no-arg constructor makes the
 * object in native code, the int constructor wraps an existing reference, and both register it
 * with Seq.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class NetworkQualityTestSession implements Seq.Proxy {
    static {
        // Calls Libbox first, so it is initialized before any native method here runs.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        // Adds a Go-side reference for this proxy and returns the same refnum.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public NetworkQualityTestSession(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public NetworkQualityTestSession() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof NetworkQualityTestSession)) {
            return false;
        }
        NetworkQualityTestSession that = (NetworkQualityTestSession)o;
        // No fields are compared, so any two instances are equal, in line with hashCode hashing an
        // empty array.
        return true;
    }

    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("NetworkQualityTestSession").append("{");
        return b.append("}").toString();
    }
}
