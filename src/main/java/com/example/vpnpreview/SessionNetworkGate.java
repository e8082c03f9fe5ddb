/*
 * Holds a fixed copy of a set of excluded entries and maps exceptions to short reason codes.
 * Non-socket errors give "none", and a socket error without a message gives "other". Otherwise the
 * lowercased message is matched against phrases in a fixed order, and the first match wins.
 */
package com.example.vpnpreview;

import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SessionNetworkGate {
    public final Set excluded;

    public SessionNetworkGate(HashSet set) {
        // The set is copied before it is wrapped, so later changes to the caller's set are not
        // seen.
        excluded = Collections.unmodifiableSet(new HashSet<>(set));
    }

    public static String socketReason(Exception error) {
        if (!(error instanceof SocketException)) return "none";
        String message = error.getMessage();
        if (message == null) return "other";
        String normalized = message.toLowerCase(Locale.ROOT);
        // Because checks run in order, a message containing both "connection reset" and "broken
        // pipe" yields "reset".
        if (normalized.contains("socket is closed") || normalized.contains("socket closed")) {
            return "socket_closed";
        }
        if (normalized.contains("connection reset")) return "reset";
        if (normalized.contains("connection aborted")) return "aborted";
        if (normalized.contains("broken pipe")) return "broken_pipe";
        if (normalized.contains("connection closed")) return "connection_closed";
        return "other";
    }
}
