/*
 * Adapts a verification attempt to the transport Budget: validity under CONTROL and milliseconds
 * left before the gate deadline.
 */
package com.example.vpnpreview;

import com.example.vpnpreview.SsVpnService.VerificationAttempt;

record TimeBudget(SsVpnService service, VerificationAttempt attempt)
    implements VerificationTransport.Budget {

    public boolean valid() {
        synchronized (SsVpnService.CONTROL) {
            return service.validAttemptLocked(attempt) && attempt.gate.valid(System.nanoTime());
        }
    }

    public int remainingMs() {
        long now = System.nanoTime();
        synchronized (attempt.gate) {
            long remaining = attempt.gate.deadlineNs - now;
            // Rounds up to whole milliseconds and clamps to 1..7000, e.g. 2.5 ms left gives 3, an
            // expired deadline still gives 1.
            return (int) Math.max(1L, Math.min(7000L, (remaining + 999_999L) / 1_000_000L));
        }
    }
}
