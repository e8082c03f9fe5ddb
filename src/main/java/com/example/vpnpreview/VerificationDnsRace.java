/*
 * Gathers a DNS answer from two concurrent sources within one millisecond budget and keeps the
 * first accepted list of IPv4 addresses. udpAnswer, udpFailed and cancel change the shared state
 * under the object lock and call notifyAll. await waits on the same monitor until an answer
 * arrives, both sources report done, the race is cancelled or time runs out.
 */
package com.example.vpnpreview;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class VerificationDnsRace {
  public final long startedNs;
  public final long budgetNs;
  public boolean udpDone;
  public boolean modernDone;
  public List<InetAddress> answer;
  public boolean cancelled;

  /**
   * A non-positive budget fails at once as a timeout.
   */
  public VerificationDnsRace(int budgetMs) throws SocketTimeoutException {
    if (budgetMs <= 0) {
      throw new SocketTimeoutException("dns_timeout");
    }
    startedNs = System.nanoTime();
    budgetNs = TimeUnit.MILLISECONDS.toNanos(budgetMs);
  }

  // Keeps only the IPv4 addresses of a bounded, non-empty answer.
  public static List<InetAddress> numeric(int limit, List<InetAddress> input) {
    // Returns null for a null or empty list, for one longer than limit, and when no entry is 4
    // bytes long, so callers only need to check for null.
    if (input == null || input.isEmpty() || input.size() > limit) {
      return null;
    }
    var accepted = new ArrayList<InetAddress>();
    for (var address : input) {
      if (address == null) {
        continue;
      }
      var bytes = address.getAddress();
      if (bytes.length == 4) {
        accepted.add(address);
      }
    }
    return accepted.isEmpty() ? null : Collections.unmodifiableList(accepted);
  }

  public synchronized boolean udpAnswer(List<InetAddress> addresses) {
    // Only the first accepted answer counts; a rejected one leaves udpDone unchanged.
    if (udpDone || cancelled || answer != null) {
      return false;
    }
    var delivered = numeric(64, addresses);
    if (delivered == null || remainingMs() == 0) {
      return false;
    }
    udpDone = true;
    answer = delivered;
    notifyAll();
    return true;
  }

  public synchronized void udpFailed() {
    udpDone = true;
    notifyAll();
  }

  public synchronized boolean udpPending() {
    return !cancelled && !udpDone && answer == null && remainingMs() > 0;
  }

  public ArrayList<InetAddress> await(VerificationTransport.Resources resources, TimeBudget budget)
      throws IOException, InterruptedException {
    while (true) {
      VerificationTransport.check(resources, budget);
      ArrayList<InetAddress> delivered;
      synchronized (this) {
        if (cancelled) {
          throw new InterruptedIOException("cancelled");
        }
        // The wait is bounded by the shorter of this race's and the caller's remaining time; both
        // values are rounded up, so zero means the time is spent.
        var wait_ms = Math.min(remainingMs(), budget.remainingMs());
        if (wait_ms <= 0) {
          throw new SocketTimeoutException("dns_timeout");
        }
        delivered = answer == null ? null : new ArrayList<>(answer);
        if (delivered == null) {
          // With no answer and both sources done, nothing more can arrive, so the call fails at
          // once instead of waiting.
          if (modernDone && udpDone) {
            throw new IOException("dns_failed");
          }
          wait(wait_ms);
          continue;
        }
      }
      // The checks are repeated after leaving the lock, so an answer taken near the end is still
      // refused once the budget is spent.
      VerificationTransport.check(resources, budget);
      if (remainingMs() == 0) {
        throw new SocketTimeoutException("dns_timeout");
      }
      return delivered;
    }
  }

  public synchronized void cancel() {
    cancelled = true;
    // Waiting callers wake and throw InterruptedIOException, and any stored answer is dropped.
    answer = null;
    notifyAll();
  }

  public int remainingMs() {
    var elapsed = System.nanoTime() - startedNs;
    if (elapsed < 0 || elapsed >= budgetNs) {
      return 0;
    }
    // Rounds the remaining time up, with a floor of 1 while any time is left; e.g. a 500 ms budget
    // with 499.2 ms elapsed leaves 800_000 ns, and (800_000 + 999_999) / 1_000_000 = 1. A negative
    // elapsed time counts as expired.
    return (int) Math.min(Integer.MAX_VALUE, Math.max(1, (budgetNs - elapsed + 999_999L) / 1_000_000L));
  }
}
