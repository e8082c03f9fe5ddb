/*
 * Creates daemon threads that all carry one fixed name, for executors whose threads are named by
 * their role rather than by a GoDnsTimingsThreadFactory kind.
 */
package com.example.vpnpreview;

import java.util.concurrent.ThreadFactory;

/** Daemon threads with a fixed name. */
final class NamedThreadFactory implements ThreadFactory {
  private final String name;

  NamedThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(Runnable task) {
    final Thread thread = new Thread(task, name);
    thread.setDaemon(true);
    return thread;
  }
}
