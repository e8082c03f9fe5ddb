/*
 * Creates the named threads for the app's executors, choosing the name from a kind code fixed at
 * construction. Every kind yields a daemon thread except PDF, and the VERIFICATION kind also
 * records each new thread in the shared SsVpnService.verificationThreads array under
 * verificationThreadLock.
 */
package com.example.vpnpreview;

import java.util.concurrent.ThreadFactory;

/** Named thread factories shared across the app's executors. */
public final class GoDnsTimingsThreadFactory implements ThreadFactory {
  /**
   * One of the constants at the end of the class; any value not matched, including
   * PREFLIGHT_PROGRESS, takes the default branch.
   */
  private final int kind;

  public GoDnsTimingsThreadFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public Thread newThread(Runnable task) {
    return switch (kind) {
      case DIAGNOSTIC -> {
        final Thread thread = new Thread(task, "vpn-dns-diagnostic");
        thread.setDaemon(true);
        yield thread;
      }
      case DIAGNOSTIC_DEADLINE -> {
        final Thread thread = new Thread(task, "vpn-dns-diagnostic-deadline");
        thread.setDaemon(true);
        yield thread;
      }
      case PAID_LINES -> {
        final Thread thread = new Thread(task, "app-paid-lines");
        thread.setDaemon(true);
        yield thread;
      }
      case ACCOUNT -> {
        final Thread thread = new Thread(task, "account-api");
        thread.setDaemon(true);
        yield thread;
      }
      case ACCOUNT_DEADLINE -> {
        final Thread thread = new Thread(task, "account-deadline");
        thread.setDaemon(true);
        yield thread;
      }
      case MEMBERSHIP -> {
        final Thread thread = new Thread(task, "membership-api");
        thread.setDaemon(true);
        yield thread;
      }
      case MEMBERSHIP_DEADLINE -> {
        final Thread thread = new Thread(task, "membership-deadline");
        thread.setDaemon(true);
        yield thread;
      }
      case NAVIGATION_DRAWABLE -> {
        final Thread thread = new Thread(task, "nav-image");
        thread.setDaemon(true);
        yield thread;
      }
      case NAVIGATION_ASSET -> {
        final Thread thread = new Thread(task, "nav-config");
        thread.setDaemon(true);
        yield thread;
      }
      case UI_ASSET -> {
        final Thread thread = new Thread(task, "ui-config");
        thread.setDaemon(true);
        yield thread;
      }
      case PAID_DEADLINE -> {
        final Thread thread = new Thread(task, "paid-deadline");
        thread.setDaemon(true);
        yield thread;
      }
      case PAID_CHAIN -> {
        final Thread thread = new Thread(task, "paid-renewal");
        thread.setDaemon(true);
        yield thread;
      }
      case VERIFICATION -> {
        final Thread thread = new Thread(task, "vpn-https-verify");
        thread.setDaemon(true);
        // Record the new thread in the first free, finished or caller-owned slot.
        synchronized (SsVpnService.verificationThreadLock) {
          // If every slot holds another live thread, the loop ends without recording anything; the
          // new thread is still returned and can run normally.
          for (int i = 0; i < SsVpnService.verificationThreads.length; i++) {
            final Thread live = SsVpnService.verificationThreads[i];
            if (live == null || live.getState() == Thread.State.TERMINATED
                || SsVpnService.verificationThreads[i] == Thread.currentThread()) {
              SsVpnService.verificationThreads[i] = thread;
              break;
            }
          }
        }
        yield thread;
      }
      case SYSTEM_CA -> {
        final Thread thread = new Thread(task, "system-certificate-warm");
        thread.setDaemon(true);
        yield thread;
      }
      case HISTORY -> {
        final Thread thread = new Thread(task, "vpn-history-write");
        thread.setDaemon(true);
        yield thread;
      }
      case BYPASS -> {
        final Thread thread = new Thread(task, "installed-apps");
        thread.setDaemon(true);
        yield thread;
      }
      // The only kind left as a non-daemon thread, so a task still running here keeps the JVM from
      // exiting.
      case PDF -> new Thread(task, "downloaded-pdf");
      // Name used for PREFLIGHT_PROGRESS and for any code without its own case.
      default -> {
        final Thread thread = new Thread(task, "vpn-preselection-progress");
        thread.setDaemon(true);
        yield thread;
      }
    };
  }

  /**
   * Kind codes passed to the constructor; the switch uses them as case labels, so they must stay
   * distinct.
   */
  static final int DIAGNOSTIC = 0;
  static final int DIAGNOSTIC_DEADLINE = 1;
  static final int PAID_LINES = 2;
  static final int HISTORY = 3;
  static final int PDF = 4;
  static final int BYPASS = 5;
  static final int ACCOUNT = 6;
  static final int ACCOUNT_DEADLINE = 7;
  static final int MEMBERSHIP = 8;
  static final int MEMBERSHIP_DEADLINE = 9;
  static final int NAVIGATION_DRAWABLE = 10;
  static final int NAVIGATION_ASSET = 11;
  static final int UI_ASSET = 12;
  static final int PAID_DEADLINE = 13;
  static final int PAID_CHAIN = 14;
  /**
   * The only kind whose threads are also tracked outside the factory.
   */
  static final int VERIFICATION = 15;
  static final int SYSTEM_CA = 16;
  static final int PREFLIGHT_PROGRESS = 17;
}
