/*
 * Runs one of two jobs on a service, chosen by kind: 0 starts the libbox core for a session, and
 * any other value tears the service down. Startup checks cancellation and VPN permission, records
 * a network baseline, sets up the core, creates the command server over a new SsVpnPlatform, and
 * starts it with Go-side startup timing. It then commits the session and schedules verification.
 * Any failure records a failure code and diagnostic, releases the session's started latch, and
 * requests a stop. Teardown closes the command server, DNS timings, platform and TUN descriptor,
 * marks cleanup complete under CONTROL, and posts stopForeground and stopSelf to the main thread.
 */
package com.example.vpnpreview;

import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StartupTiming;

import java.io.File;
import java.util.Locale;

final class StartupAction implements Runnable {
  private final SsVpnService service;
  private final SsVpnService.Session session;
  private final int kind;

  StartupAction(SsVpnService service, SsVpnService.Session session, int kind) {
    this.kind = kind;
    this.service = service;
    this.session = session;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        runStartup();
        return;
      default:
        // The finally block makes every later cleanup step run even if closing the command server
        // throws something not caught here.
        try {
          CommandServer commandServer = service.commandServer;
          if (commandServer != null) {
            try {
              // Each close step swallows its own failure independently, so close() is still
              // attempted after closeService() fails.
              commandServer.closeService();
            } catch (Exception | LinkageError ignored) {
            }
            try {
              service.commandServer.close();
            } catch (RuntimeException | LinkageError ignored) {
            }
          }
        } finally {
          service.commandServer = null;
          // Session may be null in teardown mode. Session-specific cleanup is then skipped.
          if (session != null) {
            session.startup.dnsTimings.close();
          }
          SsVpnPlatform platform = service.platform;
          if (platform != null) {
            platform.close();
          }
          // The descriptor is closed and cleared under tunLock. The field is cleared even if close
          // throws.
          synchronized (service.tunLock) {
            ParcelFileDescriptor tunFd = service.tunFd;
            if (tunFd != null) {
              try {
                tunFd.close();
              } catch (Exception ignored) {
              }
              service.tunFd = null;
            }
          }
          // Running and cleanupComplete change together under CONTROL, so a reader holding CONTROL
          // sees both or neither.
          synchronized (SsVpnService.CONTROL) {
            if (session != null) {
              session.running = false;
            }
            service.cleanupComplete = true;
          }
          service.finishStopped(session);
          SsVpnService.changed();
          // stopForeground(true) also removes the notification. Both calls are posted to run on
          // the main thread.
          new Handler(Looper.getMainLooper()).post(() -> {
            service.stopForeground(true);
            service.stopSelf();
          });
        }
    }
  }

  private void runStartup() {
    // Phase records the last step reached, and it becomes the first part of the core_start_failed
    // diagnostic.
    String phase = "permission";
    try {
      session.startup.mark("permission_check");
      if (session.cancelled) {
        throw new IllegalStateException("session_cancelled");
      }
      // A non-null result means user consent is still needed, so startup fails with
      // permission_required.
      if (VpnService.prepare(service) != null) {
        session.startup.fail("permission_required");
        throw new IllegalStateException("permission_required");
      }
      phase = "network_baseline";
      service.captureNetworkBaseline(session);
      File core = new File(service.getNoBackupFilesDir(), "vpn-core");
      // mkdirs is only consulted when the directory is missing. A failed creation aborts with
      // core_directory.
      if (!core.exists() && !core.mkdirs()) {
        throw new IllegalStateException("core_directory");
      }
      SetupOptions setup = new SetupOptions();
      setup.setBasePath(core.getAbsolutePath());
      setup.setWorkingPath(core.getAbsolutePath());
      setup.setTempPath(service.getCacheDir().getAbsolutePath());
      setup.setDebug(false);
      setup.setLogMaxLines(0);
      setup.setOomKillerDisabled(true);
      setup.setPowerReportEnabled(false);
      setup.setFixAndroidStack(true);
      phase = "core_setup";
      session.startup.mark("core_setup");
      Libbox.setup(setup);
      // The platform must exist before the command server is created, because it is passed as both
      // of its arguments.
      service.platform = new SsVpnPlatform(service, session);
      String config = session.config;
      // Config is nulled after a start and on failure, so null here means there is nothing left to
      // start.
      if (config == null || session.cancelled) {
        throw new IllegalStateException("cancelled");
      }
      phase = "core_create";
      session.startup.mark("core_create");
      service.commandServer = Libbox.newCommandServer(service.platform, service.platform);
      session.startup.mark("command_server_created");
      phase = "core_start";
      session.startup.mark("core_start");
      // Snapshot Go-side timings even on failure.
      StartupTiming goTiming = Libbox.newStartupTiming();
      session.startup.attachDnsTimings(session.id, new DnsSnapshotSupplier(goTiming));
      try {
        CertificateWarmupController.Snapshot certificateBefore = SystemCertificateWarmup.snapshot();
        long certificateBeforeNs = System.nanoTime();
        // Only the first snapshot of the current session is kept.
        synchronized (session.startup) {
          // A snapshot is stored only if the startup still belongs to this session and none has
          // been stored yet.
          if (session.id == session.startup.sessionId && session.startup.certificateBefore == null) {
            session.startup.certificateBefore = certificateBefore;
            session.startup.certificateBeforeNs = certificateBeforeNs;
          }
        }
        service.commandServer.startOrReloadServiceWithStartupTiming(config,
            new OverrideOptions(), goTiming);
      } finally {
        // This runs even if start throws. A failing Go snapshot is ignored so it cannot replace
        // the start exception.
        session.startup.captureCertificateAfter(session.id,
            SystemCertificateWarmup.snapshot(), System.nanoTime());
        try {
          session.startup.captureGoTimings(goTiming.snapshot());
        } catch (RuntimeException ignored) {
        }
      }
      session.startup.mark("core_start_return");
      session.config = null;
      // A missing TUN descriptor after the core returns counts as a failure, because the session
      // cannot carry traffic without it.
      if (session.cancelled || service.tunFd == null) {
        throw new IllegalStateException("tun_missing");
      }
      SsVpnService.commitStarted(session);
      service.scheduleVerification();
      SsVpnService.changed();
    } catch (Exception | LinkageError error) {
      session.startup.fail(session.cancelled ? "start_cancelled" : "core_start_failed");
      session.failure = session.startup.failureCode;
      session.startup.stop("core_failure", session.failure);
      // Only the latest startup updates the global error, so a stale session cannot overwrite a
      // newer one. A diagnostic looks like "core_start:RuntimeException:h7".
      if (SsVpnService.latestStartup == session.startup) {
        SsVpnService.lastError = session.failure;
        SsVpnService.lastDiagnostic = "core_start_failed".equals(session.failure)
            ? phase + ":" + error.getClass().getSimpleName() + ":" + coreReferences(error.getMessage())
            : session.failure;
      }
      session.config = null;
      session.memoryProfile = null;
      // Waiters on started are released even on failure.
      session.started.countDown();
      service.requestStop();
    }
  }

  // Reduces a core failure message to indexes of known phrases ("h3,h21"), never the message itself.
  private static String coreReferences(String message) {
    if (message == null) {
      return "unclassified";
    }
    String lower = message.toLowerCase(Locale.ROOT);
    // This phrase is returned on its own and skips the index list entirely.
    if (lower.contains("detour to an empty direct outbound makes no sense")) {
      return "dns_empty_direct_detour";
    }
    // Output indexes are positions in this array, so reordering or inserting entries changes what
    // every existing code means.
    String[] hints = {"configure tun interface", "starting tun stack", "starting tun interface",
        "query tun name", "dup tun file descriptor", "permission_revoked",
        "tun_establish_failed", "invalid argument", "permission denied",
        "operation not permitted", "unsupported_feature", "protect_failed",
        "nullpointerexception", "interface not found", "unknown dns mode", "start inbound",
        "initialize inbound", "initialize router", "start router", "no such device",
        "network is unreachable", "invalid", "dns", "route", "interface", "mtu"};
    // Indexes follow array order, and overlapping phrases all match. For example, "start router:
    // invalid argument" matches "invalid argument" (7), "start router" (18), "invalid" (21) and
    // "route" (23), giving "h7,h18,h21,h23".
    StringBuilder matches = new StringBuilder();
    for (int i = 0; i < hints.length; i++) {
      if (lower.contains(hints[i])) {
        if (matches.length() > 0) {
          matches.append(',');
        }
        matches.append('h');
        matches.append(i);
      }
    }
    return matches.length() != 0 ? matches.toString() : "unclassified";
  }
}
