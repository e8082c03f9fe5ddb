/*
 * The system's monotonic clock, System.nanoTime, as the verification timings read it.
 */
package com.example.vpnpreview;

final class NanoClock implements VerificationTimings.Clock {
    @Override
    public long nowNs() {
        return System.nanoTime();
    }
}
