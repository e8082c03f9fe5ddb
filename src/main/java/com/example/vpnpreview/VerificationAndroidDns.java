/*
 * Helpers for the plain UDP leg of a DNS lookup that races the system resolver callback during
 * verification. awaitPacket receives on a socket in slices of at most 100 ms; before each slice it
 * may resend the query once to every server whose first send did not fail, and can mark the UDP
 * leg failed and close its socket. recordUdpFailure keeps diagnostic codes from the first UDP
 * error of a probe. DnsSendState carries the sender's state into this loop.
 */
package com.example.vpnpreview;

import static com.example.vpnpreview.VerificationTransport.check;

import com.example.vpnpreview.VerificationTransport.Budget;
import com.example.vpnpreview.VerificationTransport.Resources;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.function.IntSupplier;

abstract class VerificationAndroidDns {
    /**
     * Time of the first send and whether its single retry is spent; awaitPacket reads and writes
     * it only while holding the sender's resources and race monitors.
     */
    static final class RetryOnce {
        private final long sentNs;
        private boolean used;

        RetryOnce(long sentNs) {
            this.sentNs = sentNs;
        }
    }

    /** Records only the first UDP failure of a probe. */
    static void recordUdpFailure(Resources resources, String stage, Exception e) {
        VerificationTimings.Probe timing = resources.timing;
        if (timing != null) {
            // Codes are computed before taking the timing lock.
            String failure = SsVpnService.targetFailureCode(e);
            String errno = SsVpnService.targetErrno(e);
            synchronized (timing) {
                // The null test and all three writes share timing's monitor, so two threads
                // failing at once cannot mix codes from different failures.
                if (timing.udpFailureStage == null) {
                    timing.udpFailureStage = VerificationTimings.Probe.fixed(stage, "create", "bind", "send", "receive");
                    timing.udpFailureException = VerificationTimings.Probe.fixed(failure, "none", "socket_timeout",
                            "tls_handshake", "tls_peer_unverified", "tls_io", "dns_unknown_host", "tcp_connect",
                            "socket_io", "eof", "io", "other");
                    timing.udpFailureErrno = VerificationTimings.Probe.fixed(errno, "none", "ECONNRESET",
                            "ECONNABORTED", "EBADF", "EPIPE", "ENETUNREACH", "ETIMEDOUT", "other");
                }
            }
        }
    }

    static void awaitPacket(ReceiveRequest request, Resources resources, Budget budget, IntSupplier remaining,
            DnsSendState state) throws IOException {
        while (true) {
            // The sender's resources and budget are checked here and the receiver's after the
            // locked block; they are separate parameters and need not be the same objects.
            Resources sendResources = state.resources;
            Budget sendBudget = state.budget;
            VerificationDnsRace race = state.race;
            RetryOnce retry = state.retry;
            DatagramSocket socket = state.socket;
            LinkedHashSet<InetAddress> targets = state.targets;
            HashSet<InetAddress> sendFailed = state.skipped;
            byte[] query = state.query;
            LinkedHashSet<InetAddress> sent = state.sent;
            check(sendResources, sendBudget);
            // Holding both monitors makes the usability test, the resend and the failure decision
            // one step for anyone else synchronizing on them.
            synchronized (sendResources) {
                synchronized (race) {
                    long now = System.nanoTime();
                    boolean usable = !sendResources.cancelled()
                            && "none".equals(sendResources.failureCancellation())
                            && !Thread.currentThread().isInterrupted()
                            && sendBudget.remainingMs() > 0
                            && race.udpPending()
                            && socket != null
                            && !socket.isClosed();
                    // Resends the query once to the remaining servers after 200 ms without an answer.
                    if (!retry.used && usable && now >= retry.sentNs && now - retry.sentNs >= 200_000_000L) {
                        // Set before sending, so the retry happens at most once even if every send
                        // throws.
                        retry.used = true;
                        int attempted = 0;
                        int resent = 0;
                        for (InetAddress target : targets) {
                            // Servers whose first send failed are never resent to.
                            if (sendFailed.contains(target)) continue;
                            // Stops resending once the UDP leg is no longer pending, the budget is
                            // spent or the socket has been closed elsewhere.
                            if (!race.udpPending() || sendBudget.remainingMs() <= 0 || socket.isClosed()) break;
                            attempted++;
                            try {
                                socket.send(new DatagramPacket(query, query.length, target, 53));
                                resent++;
                            } catch (IOException | RuntimeException ignored) {
                                // A failed resend counts as attempted but not resent, and the
                                // server is not added to sent.
                                continue;
                            }
                            sent.add(target);
                        }
                        if (sendResources.timing != null) {
                            sendResources.timing.dnsUdpRetry(attempted, resent);
                            sendResources.timing.dnsUdpCounts(sent.size(), sendFailed.size(), null);
                        }
                        // When no server has been sent the query, the UDP leg is reported failed
                        // to the race and its socket closed.
                        if (sent.isEmpty()) {
                            race.udpFailed();
                            socket.close();
                        }
                    }
                }
            }
            check(resources, budget);
            // Waits no longer than the smaller of the race's and the budget's remaining time.
            int wait = Math.min(remaining.getAsInt(), budget.remainingMs());
            if (wait <= 0) throw new SocketTimeoutException("dns_timeout");
            try {
                // Slices of at most 100 ms let cancellation, budget and the retry timer be
                // rechecked; e.g. 350 ms left gives 100, 100, 100, then 50.
                request.socket.setSoTimeout(Math.min(wait, 100));
                request.socket.receive(request.packet);
                // Returns on the first datagram received, whatever its sender or content.
                return;
            } catch (SocketTimeoutException ignored) {
                check(resources, budget);
                // A slice timeout loops back; only an exhausted race or budget ends with
                // dns_timeout.
                if (Math.min(remaining.getAsInt(), budget.remainingMs()) <= 0) {
                    throw new SocketTimeoutException("dns_timeout");
                }
            }
        }
    }
}
