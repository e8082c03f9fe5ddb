/*
 * Holds three executors for one manual profile preparation: a single-thread timer, two workers
 * with one queue slot, and a single cleanup thread. close() marks the object closed once and stops
 * all three.
 */
package com.example.vpnpreview;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Owns the executors used while preparing a manual profile; close() releases them without
// waiting for running work.
final class ManualProfilePreparation<T> implements AutoCloseable {
  /**
   * With the remove-on-cancel policy set in the constructor, cancelled timer tasks leave the queue
   * at once instead of waiting for their delay.
   */
  public final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
  // Two workers and a single queued task; further submissions are rejected.
  public final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy());
  /**
   * One thread with two queue slots; when both are full, the oldest waiting cleanup task is
   * dropped to admit the new one.
   */
  public final ThreadPoolExecutor cleanup = new ThreadPoolExecutor(1, 1, 0,
      TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2),
      new ThreadPoolExecutor.DiscardOldestPolicy());
  public boolean closed;

  public ManualProfilePreparation() {
    timer.setRemoveOnCancelPolicy(true);
  }

  @Override public void close() {
    synchronized (this) {
      // A repeated close returns here without touching the executors.
      if (closed) {
        return;
      }
      closed = true;
    }
    // Wait for any thread still holding the lock, then release the pools without joining
    // running work.
    synchronized (this) {}
    workers.shutdownNow();
    timer.shutdownNow();
    // shutdown rather than shutdownNow lets cleanup tasks already queued still run.
    cleanup.shutdown();
  }
}
