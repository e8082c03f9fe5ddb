/*
 * Java handle, by refnum over go.Seq, to a Go object that takes data through native calls:
 * writeChunk passes byte arrays, finishFile and close finish the work, and any of them may throw.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TaildropSendSession implements Seq.Proxy {
    static {
        // Initializes Libbox before the native methods below can run.
        Libbox.touch();
    }

    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TaildropSendSession(int refnum) {
        this.refnum = refnum;
        // Registers the adopted refnum with Seq for as long as this proxy lives.
        Seq.trackGoRef(refnum, this);
    }

    public TaildropSendSession() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TaildropSendSession)) {
            return false;
        }
        TaildropSendSession that = (TaildropSendSession)o;
        // Returns true for any other instance, since no fields are compared.
        return true;
    }

    public native void finishFile() throws Exception;
    @Override public int hashCode() { return Arrays.hashCode(new Object[] {}); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TaildropSendSession").append("{");
        return b.append("}").toString();
    }

    public native void writeChunk(byte[] p0) throws Exception;
}
