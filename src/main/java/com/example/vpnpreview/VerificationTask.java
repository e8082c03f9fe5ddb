/*
 * Runs one step of an HTTPS verification attempt, chosen by the kind given at construction: 0
 * reports a timeout, 1 searches for a network the session may use and then runs probe 0, and any
 * other value runs probe 1. Kind 1 polls the system networks in rounds while the attempt stays
 * valid under SsVpnService.CONTROL and its gate deadline holds. On a match it records the network,
 * its handle and its DNS servers on the attempt, queues a kind 2 task for probe 1 on the shared
 * verifier executor, then verifies probe 0 on this thread. If no network is found or anything
 * throws, both probes complete as failed.
 */
package com.example.vpnpreview;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.example.vpnpreview.SsVpnService.TransportObservation;
import com.example.vpnpreview.SsVpnService.VerificationAttempt;
import com.example.vpnpreview.SsVpnService.VerificationProbe;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class VerificationTask implements Runnable {
    private final int kind;
    private final SsVpnService service;
    private final VerificationAttempt attempt;

    public VerificationTask(SsVpnService service, VerificationAttempt attempt, int kind) {
        this.kind = kind;
        this.service = service;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> service.verificationTimedOut(attempt);
            case 1 -> {
                // Waits for a usable session network, starts probe 1 in the background and runs probe 0 here.
                Network selected = null;
                try {
                    ConnectivityManager manager = service.getSystemService(ConnectivityManager.class);
                    // At most 30 rounds with a 100 ms sleep between empty ones, so the search
                    // lasts roughly 3 s plus query time, and it ends earlier once the gate's
                    // deadline passes.
                    for (int round = 0; round < 30 && selected == null && attempt.gate.valid(
                        System.nanoTime()
                    ); round++) {
                        synchronized (SsVpnService.CONTROL) {
                            // Returning here leaves the try block without reaching the
                            // completeProbe calls, so an invalid attempt ends with no probe result
                            // from this task.
                            if (!service.validAttemptLocked(attempt)) return;
                        }
                        for (Network candidate : manager.getAllNetworks()) {
                            NetworkCapabilities candidateCapabilities = manager.getNetworkCapabilities(candidate);
                            LinkProperties candidateProperties = manager.getLinkProperties(candidate);
                            // This first filter and the bind check run without CONTROL, so slow
                            // work does not hold the lock.
                            if (!SsVpnService.sessionNetworkAllowed(
                                attempt.session, candidate, candidateCapabilities, candidateProperties, attempt.tun))
                                continue;
                            if (!service.candidateBindReady(attempt, manager, candidate)) continue;
                            synchronized (SsVpnService.CONTROL) {
                                if (!service.validAttemptLocked(attempt) || !attempt.gate.valid(System.nanoTime()))
                                    return;
                                // Capabilities and link properties are read again under the lock
                                // because they may have changed during the bind check; only this
                                // second result decides selection.
                                candidateCapabilities = manager.getNetworkCapabilities(candidate);
                                candidateProperties = manager.getLinkProperties(candidate);
                                if (SsVpnService.sessionNetworkAllowed(
                                    attempt.session,
                                    candidate,
                                    candidateCapabilities,
                                    candidateProperties,
                                    attempt.tun
                                )) {
                                    selected = candidate;
                                    attempt.network = candidate;
                                    TransportObservation transport = attempt.session.transport;
                                    long handle = candidate.getNetworkHandle();
                                    // Both fields change under the transport's own monitor, nested
                                    // inside CONTROL, so a reader holding that monitor sees the
                                    // flag and handle together.
                                    synchronized (transport) {
                                        transport.selectedNewHandle = true;
                                        transport.selectedVpnHandle = handle;
                                    }
                                    // A null here leaves dnsServers at whatever the attempt
                                    // already held.
                                    if (candidateProperties != null) {
                                        attempt.dnsServers = new ArrayList<>(candidateProperties.getDnsServers());
                                    }
                                    attempt.session.startup.mark("https_network_found");
                                    // Probe 1 runs concurrently as a kind 2 task wrapped in a
                                    // timed GoDnsTimingsTask, marked queued first; a rejected submit becomes a
                                    // capacity failure on the gate, and the search still counts as
                                    // successful.
                                    try {
                                        VerificationProbe forwarded = attempt.probes[1];
                                        VerificationTask next = new VerificationTask(service, attempt, 2);
                                        VerificationTimings.Probe timing = attempt.timings.probes[1];
                                        timing.mark(VerificationTimings.Phase.queued);
                                        forwarded.worker = SsVpnService.verifier.submit(new GoDnsTimingsTask(timing, next));
                                    } catch (RejectedExecutionException rejected) {
                                        attempt.timings.probes[1]
                                            .mark(VerificationTimings.Phase.submit_rejected);
                                        attempt.gate.capacityFailure(1, System.nanoTime());
                                    }
                                    // Ends the candidate loop; the non-null selected also ends the
                                    // round loop.
                                    break;
                                }
                            }
                        }
                        // An interrupt during this sleep throws InterruptedException, which the
                        // catch turns into two failed probes.
                        if (selected == null) Thread.sleep(100);
                    }
                    // Reached when rounds or time ran out with no match; probe 1 was never queued,
                    // so both are failed here.
                    if (selected == null) {
                        service.completeProbe(attempt, 0, false);
                        service.completeProbe(attempt, 1, false);
                    } else {
                        service.verifyHttps(attempt, 0);
                    }
                } catch (Exception ignored) {
                    // Any exception, such as interruption or a system service failure, fails both
                    // probes.
                    service.completeProbe(attempt, 0, false);
                    service.completeProbe(attempt, 1, false);
                }
            }
            // Kind 2, queued by the search branch, and any other value run probe 1.
            default -> service.verifyHttps(attempt, 1);
        }
    }
}
