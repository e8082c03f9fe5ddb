/*
 * Passes one DNS lookup result from a resolver callback to a waiting thread. The first call to
 * answer, fail or cancel settles the outcome and opens the latch, and await blocks until then or
 * until the budget's remaining time runs out.
 */
package com.example.vpnpreview;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class VerificationDnsWait {
  private final CountDownLatch done = new CountDownLatch(1);
  private final AtomicBoolean finished = new AtomicBoolean();
  private volatile List<InetAddress> addresses;

  void answer(List<InetAddress> resolved, int rcode,
              VerificationTransport.Resources resources,
              VerificationTransport.Budget budget) {
    // Only the first settling call counts, so an answer that arrives after fail or cancel is
    // dropped.
    if (!finished.compareAndSet(false, true)) return;
    if (!resources.cancelled() && budget.valid() && rcode == 0
        && resolved != null && resolved.size() <= 32) {
      List<InetAddress> filtered = new ArrayList<>();
      for (InetAddress address : resolved) {
        // A four-byte address is IPv4, so a reply holding one IPv6 and one IPv4 address keeps only
        // the IPv4 one.
        if (address != null && address.getAddress().length == 4) {
          filtered.add(address);
        }
      }
      // An empty filtered list leaves addresses null, so await reports dns_failed.
      if (!filtered.isEmpty()) addresses = filtered;
    }
    done.countDown();
  }

  void fail() {
    if (finished.compareAndSet(false, true)) done.countDown();
  }

  void cancel() {
    // Counting down a latch that is already open has no effect, so cancel is harmless after
    // settling.
    finished.set(true);
    done.countDown();
  }

  List<InetAddress> await(VerificationTransport.Resources resources,
                          VerificationTransport.Budget budget) throws Exception {
    if (!done.await(budget.remainingMs(), TimeUnit.MILLISECONDS)) {
      throw new SocketTimeoutException("dns_timeout");
    }
    VerificationTransport.check(resources, budget);
    // The volatile field is read once, so the null check and the returned list are the same value.
    List<InetAddress> result = addresses;
    if (result == null) throw new IOException("dns_failed");
    return result;
  }
}
