/*
 * Adapts a libbox StartupTiming into a Supplier whose get() returns that timing's current DNS
 * snapshot.
 */
package com.example.vpnpreview;

import io.nekohasekai.libbox.StartupTiming;

import java.util.function.Supplier;

final class DnsSnapshotSupplier implements Supplier {
  private final StartupTiming timing;

  DnsSnapshotSupplier(StartupTiming timing) {
    this.timing = timing;
  }

  @Override
  public Object get() {
    // Each call asks the timing for a fresh snapshot, so the result reflects DNS work done up to
    // the moment of the call.
    return timing.dnsSnapshot();
  }
}
