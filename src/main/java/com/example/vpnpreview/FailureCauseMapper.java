/*
 * Converts failures into short text codes, with the conversion chosen by kind. Kind 0 turns a
 * SocketException into a transport reason, kind 1 supplies a new empty list, kind 2 returns
 * SsVpnService.targetFailureCode, and any other kind returns SsVpnService.targetErrno.
 */
package com.example.vpnpreview;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Function;

import javax.net.ssl.SSLException;

final class FailureCauseMapper implements Function {
  private final int kind;

  FailureCauseMapper(int kind) {
    this.kind = kind;
  }

  @Override
  public Object apply(Object input) {
    switch (kind) {
      case 0: {
        // Non-socket exceptions always map to "none".
        Exception error = (Exception) input;
        String reason = "none";
        if (error instanceof SocketException) {
          // Walk at most four causes; any TLS failure or an unfinished chain is not a transport reason.
          Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
          Throwable cause = error;
          for (int depth = 0; depth < 4 && cause != null && seen.add(cause); depth++, cause = cause.getCause()) {
            if (cause instanceof SSLException) {
              return reason;
            }
          }
          if (cause != null) {
            return reason;
          }
          // Only these four errno names are returned as they stand. For example, "EPIPE" yields
          // "EPIPE". With no errno, a socket reason of "reset" yields "socket_reset". Everything
          // else yields "none".
          String errno = SsVpnService.targetErrno(error);
          if (!errno.equals("ECONNRESET") && !errno.equals("EPIPE") && !errno.equals("ECONNABORTED")
              && !errno.equals("ENETUNREACH")) {
            if (errno.equals("none") && SessionNetworkGate.socketReason(error).equals("reset")) {
              reason = "socket_reset";
            }
            return reason;
          }
          return errno;
        }
        return reason;
      }
      case 1:
        // A new list is built on every call, so callers never share one instance.
        return new ArrayList<>();
      case 2:
        return SsVpnService.targetFailureCode((Exception) input);
      default:
        return SsVpnService.targetErrno((Throwable) input);
    }
  }
}
