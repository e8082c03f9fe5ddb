/*
 * Holds the current paid lease and decides, against an uptime in the same units as the lease
 * deadline, whether the session is still valid and whether a replacement may take over; current
 * must be set before any method runs.
 */
package com.example.vpnpreview;

/** 線上授權租約的續期驗證與有效判定。 */
final class PaidSessionGuard {
  public boolean closed;
  public PaidLease current;

  public PaidSessionGuard() {}

  /**
   * The replacement must strictly advance issued, expires and deadline while every identity field
   * stays equal; on false, current is unchanged.
   */
  public final synchronized boolean renew(PaidLease replacement, long uptime) {
    if (!valid(uptime)
        || replacement.deadline <= uptime
        || replacement.issued <= current.issued
        || replacement.expires <= current.expires
        || replacement.deadline <= current.deadline
        || replacement.generation != current.generation
        || replacement.serial != current.serial
        || !replacement.account.equals(current.account)
        || !replacement.device.equals(current.device)
        || !replacement.profileHash.equals(current.profileHash)) return false;
    current = replacement;
    return true;
  }

  public final synchronized boolean valid(long uptime) {
    return !closed && uptime < current.deadline;
  }

  public final synchronized long remaining(long uptime) {
    return valid(uptime) ? current.deadline - uptime : 0;
  }
}
