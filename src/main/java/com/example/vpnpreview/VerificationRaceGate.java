/*
 * Settles a race between two attempts, ids 0 and 1, that share one deadline. finish records each
 * attempt's end under the object lock. The first success or the second failure makes the race
 * terminal, and after that every report is ignored.
 */
package com.example.vpnpreview;

final class VerificationRaceGate {
  public final boolean[] finished = new boolean[2];
  public final long deadlineNs;
  public boolean terminal;
  public boolean capacityUnavailable;

  public VerificationRaceGate(long submittedNs) {
    // Twelve seconds after submission.
    deadlineNs = submittedNs + 12_000_000_000L;
  }

  public synchronized boolean valid(long nowNs) {
    return !terminal && nowNs < deadlineNs;
  }

  public synchronized void capacityFailure(int id, long nowNs) {
    if (id < 0 || id >= finished.length || terminal || nowNs >= deadlineNs || finished[id]) {
      return;
    }
    capacityUnavailable = true;
    finish(id, false, nowNs);
  }

  /**
   * Returns -1 for an ignored report (bad id, terminal, past deadline or repeated id), 1 for a
   * win, 2 when both have failed, and 0 when one failed and the other still runs.
   */
  public synchronized int finish(int id, boolean success, long nowNs) {
    if (id < 0 || id >= finished.length || terminal || nowNs >= deadlineNs || finished[id]) {
      return -1;
    }
    finished[id] = true;
    if (success) {
      terminal = true;
      return 1;
    }
    if (finished[0] && finished[1]) {
      terminal = true;
      return 2;
    }
    return 0;
  }

  /**
   * A capacity failure takes precedence over an expired deadline, which takes precedence over a
   * plain failure.
   */
  public synchronized String failureCode(boolean deadlineExpired) {
    return capacityUnavailable ? "verification_capacity"
        : deadlineExpired ? "https_verification_timeout" : "https_verification_failed";
  }
}
