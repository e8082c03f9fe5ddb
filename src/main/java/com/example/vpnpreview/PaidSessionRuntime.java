/*
 * Keeps a paid VPN session running only while its lease allows: the constructor checks the first
 * lease against elapsedRealtime, arm schedules an expiry task at the deadline and a renewal task
 * before it on one timer thread, and renewal requests run on a separate io thread. close and end
 * share closeLocked to mark the runtime and guard closed, cancel timers and return any in-flight
 * client, whose connection is then disconnected outside the lock; end also stops the service
 * session with a reason.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** 連線運行期內的線上授權續期與到期終止。 */
final class PaidSessionRuntime implements AutoCloseable {
  public final Context context;
  public final Consumer<String> stop;
  public final PaidSessionGuard guard;
  /**
   * Daemon threads, so pending timers never keep the process alive.
   */
  public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "xyg-paid-session");
        t.setDaemon(true);
        return t;
      });
  public final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "xyg-paid-renewal");
        t.setDaemon(true);
        return t;
      });
  public volatile PaidAccessClient client;
  public volatile PaidAccessClient.Grant latest;
  public ScheduledFuture expiry, renewal;
  /**
   * Consecutive renewal failures, guarded by this; reset on success and used for the retry
   * backoff.
   */
  public int failures;
  public volatile boolean closed;

  public PaidSessionRuntime(
      SsVpnService service, PaidAccessClient.Grant grant, Consumer<String> stop)
      throws Exception {
    context = service.getApplicationContext();
    latest = grant;
    this.stop = stop;
    PaidLease lease = grant.lease;
    long uptime = SystemClock.elapsedRealtime();
    PaidSessionGuard session = new PaidSessionGuard();
    if (uptime >= lease.deadline) throw new Exception("paid_expired");
    session.current = lease;
    guard = session;
  }

  /**
   * Each call cancels the previous pair, so at most one expiry and one renewal are pending.
   */
  public final void arm() {
    boolean expired = false;
    synchronized (this) {
      if (closed) return;
      if (expiry != null) expiry.cancel(false);
      if (renewal != null) renewal.cancel(false);
      long remaining = guard.remaining(SystemClock.elapsedRealtime());
      if (remaining <= 0) {
        expired = true;
      } else {
        expiry = timer.schedule(
            new PaidSessionRuntime$RuntimeTask(this, 1),
            remaining,
            TimeUnit.MILLISECONDS);
        // With 50,000 ms left renewal runs at 25,000; with 200,000 left it is capped at 30,000;
        // with 1 ms left it still runs after 1 ms.
        renewal = timer.schedule(
            new PaidSessionRuntime$RuntimeTask(this, 2),
            Math.min(30_000, Math.max(1, remaining / 2)),
            TimeUnit.MILLISECONDS);
      }
    }
    // end is called outside the monitor because it takes the lock itself and then calls into the
    // service.
    if (expired) end("paid_authorization_expired");
  }

  @Override
  public final void close() {
    PaidAccessClient stopping;
    synchronized (this) {
      if (closed) return;
      stopping = closeLocked();
    }
    if (stopping != null) {
      stopping.cancelled = true;
      HttpURLConnection c = stopping.connection;
      if (c != null) c.disconnect();
    }
  }

  /**
   * Caller must hold this; guard.closed is set under the guard's own monitor because its methods
   * synchronize there, so valid() sees it at once, and shutdownNow also interrupts a renewal
   * blocked on the io thread.
   */
  public final PaidAccessClient closeLocked() {
    closed = true;
    synchronized (guard) {
      guard.closed = true;
    }
    if (expiry != null) expiry.cancel(false);
    if (renewal != null) renewal.cancel(false);
    timer.shutdownNow();
    io.shutdownNow();
    return client;
  }

  public final void end(String reason) {
    PaidAccessClient stopping;
    synchronized (this) {
      if (closed) return;
      stopping = closeLocked();
    }
    try {
      stop.accept(reason);
    } finally {
      if (stopping != null) {
        stopping.cancelled = true;
        HttpURLConnection c = stopping.connection;
        if (c != null) c.disconnect();
      }
    }
  }
}
