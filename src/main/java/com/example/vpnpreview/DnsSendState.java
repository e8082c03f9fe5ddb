/*
 * Bundles what the UDP DNS sender hands to awaitPacket: its resources and budget, the race, the
 * single retry, the socket, the query bytes, the server list and the sets of servers that failed
 * or were sent to. The sets are stored by reference, so a resend in awaitPacket adds to the same
 * sent set the sender filled.
 */
package com.example.vpnpreview;

import com.example.vpnpreview.CertificateWarmupController.TaskController;
import com.example.vpnpreview.VerificationAndroidDns.RetryOnce;
import com.example.vpnpreview.VerificationTransport.Budget;
import com.example.vpnpreview.VerificationTransport.Resources;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.LinkedHashSet;

final class DnsSendState {
    final Resources resources;
    final Budget budget;
    final VerificationDnsRace race;
    final RetryOnce retry;
    final DatagramSocket socket;
    final LinkedHashSet<InetAddress> targets;
    /**
     * Servers whose first send failed; awaitPacket skips them when resending.
     */
    final HashSet<InetAddress> skipped;
    final byte[] query;
    final LinkedHashSet<InetAddress> sent;

    DnsSendState(Resources resources, Budget budget, VerificationDnsRace race,
                 RetryOnce retry, DatagramSocket socket,
                 LinkedHashSet<InetAddress> targets, HashSet<InetAddress> skipped,
                 TaskController tasks, byte[] query,
                 LinkedHashSet<InetAddress> sent) {
        this.resources = resources;
        this.budget = budget;
        this.race = race;
        this.retry = retry;
        this.socket = socket;
        this.targets = targets;
        this.skipped = skipped;
        this.query = query;
        this.sent = sent;
    }
}
