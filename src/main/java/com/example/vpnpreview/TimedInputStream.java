/*
 * Wraps a TLS socket's input stream. Every single-byte or ranged read first calls check, which
 * throws on cancellation, an invalid budget or an interrupt. The read then sets the socket timeout
 * to the budget's remaining milliseconds before delegating.
 */
package com.example.vpnpreview;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLSocket;

class TimedInputStream extends FilterInputStream {

    private final VerificationTransport.Resources resources;
    private final VerificationTransport.Budget budget;
    private final SSLSocket ownedTls;

    public TimedInputStream(InputStream input,
                               VerificationTransport.Resources resources,
                               VerificationTransport.Budget budget,
                               SSLSocket ownedTls) {
        super(input);
        this.resources = resources;
        this.budget = budget;
        this.ownedTls = ownedTls;
    }

    @Override
    public final int read() throws IOException {
        VerificationTransport.check(resources, budget);
        // The timeout is set again on every call, so it shrinks as the budget is spent.
        ownedTls.setSoTimeout(budget.remainingMs());
        return super.read();
    }

    @Override
    public final int read(byte[] bytes, int offset, int length) throws IOException {
        VerificationTransport.check(resources, budget);
        ownedTls.setSoTimeout(budget.remainingMs());
        return super.read(bytes, offset, length);
    }
}
