/*
 * Keeps per-attempt millisecond timings for up to two verification attempts, measured from one
 * shared origin on the nanosecond clock. mark records a phase through markName, then sets the
 * latest row's stage from the phase's prefix. Both act only on rows[count - 1] and do nothing
 * while count is zero. Each Row keeps times and seen arrays indexed in step with PHASES. fixed
 * maps free text onto one of the fixed name lists.
 */
package com.example.vpnpreview;

final class VerificationAttemptTimings {
  /**
   * The order of this array sets the indexes of Row.times and Row.seen, so reordering it shifts
   * every recorded slot.
   */
  public static final String[] PHASES = {"attempt_begin", "dns_begin", "dns_return", "bind_begin", "bind_return", "connect_begin",
      "connect_return", "tls_begin", "tls_return", "request_write_begin", "request_write_return", "header_begin",
      "header_return", "body_begin", "body_return", "eof_begin", "eof_return", "failure_observed", "cleanup_begin",
      "cleanup_return", "attempt_return"};
  public static final String[] STAGES = {"unknown", "dns", "bind", "connect", "tls", "tls_wrap", "tls_config",
      "tls_handshake", "request_write", "header", "body", "eof", "validation"};
  public static final String[] EXCEPTIONS = {"none", "socket_timeout", "tls_handshake", "tls_peer_unverified", "tls_io",
      "dns_unknown_host", "tcp_connect", "socket_io", "eof", "io", "other"};
  public static final String[] ERRNOS = {"none", "ECONNRESET", "ECONNABORTED", "EBADF", "EPIPE", "ENETUNREACH",
      "ETIMEDOUT", "other"};
  public final long origin;
  public final Row[] rows = new Row[2];
  public int count;
  public int winner;
  public Long winnerAt;
  public String cancellation = "none";
  public Long cancellationAt;

  public VerificationAttemptTimings(long originNs, VerificationTimings.Clock clock) {
    origin = originNs;
  }

  // Records the phase time and moves the latest attempt to the stage named by the phase prefix.
  public synchronized void mark(VerificationTimings.Phase phase) {
    String value = phase.name();
    markName(value);
    if (count == 0) {
      return;
    }
    Row row = rows[count - 1];
    // Phases with no listed prefix, such as failure_observed, cleanup_begin or attempt_return,
    // match no branch and leave the stage unchanged.
    if (value.startsWith("dns_begin") || "dns_return".equals(value)) {
      row.stage = "dns";
      return;
    }
    if (value.startsWith("bind_")) {
      row.stage = "bind";
      return;
    }
    if (value.startsWith("connect_")) {
      row.stage = "connect";
      return;
    }
    if (value.startsWith("tls_")) {
      row.stage = "tls";
      return;
    }
    if (value.startsWith("request_write_")) {
      row.stage = "request_write";
      return;
    }
    if (value.startsWith("header_")) {
      row.stage = "header";
      return;
    }
    if (value.startsWith("body_")) {
      row.stage = "body";
      return;
    }
    if (value.startsWith("eof_")) {
      row.stage = "eof";
      return;
    }
  }

  public void markName(String phase) {
    if (count == 0) {
      return;
    }
    Row row = rows[count - 1];
    for (int index = 0; index < PHASES.length; index++) {
      // Only the first mark of a phase is timed, and later marks of the same name are ignored; a
      // name not in PHASES records nothing.
      if (PHASES[index].equals(phase) && !row.seen[index]) {
        row.seen[index] = true;
        row.times[index] = now();
        return;
      }
    }
  }

  public long now() {
    // Gives whole milliseconds since origin, truncated and clamped at zero; e.g. origin
    // 1_000_000_000 ns and a clock of 1_005_900_000 ns give 5.
    return Math.max(0, System.nanoTime() - origin) / 1_000_000L;
  }

  /**
   * Returns the matching list entry, or "unknown" when nothing matches; "unknown" is itself an
   * entry of STAGES but of none of the other lists.
   */
  public static String fixed(String value, String[] names) {
    for (String name : names) {
      if (name.equals(value)) {
        return name;
      }
    }
    return "unknown";
  }

  /**
   * The private constructor means only this class creates rows; the string fields start at
   * pending, unknown or none markers until a caller overwrites them.
   */
  public static final class Row {
    public final long[] times = new long[PHASES.length];
    public final boolean[] seen = new boolean[PHASES.length];
    public String outcome = "pending";
    public String stage = "unknown";
    public String failureStage = "";
    public String exception = "none";
    public String errno = "none";
    public String failureCancellation = "none";

    Row() {}
  }
}
