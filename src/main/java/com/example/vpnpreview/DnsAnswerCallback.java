/*
 * Takes the system DnsResolver result for a verification probe and offers it to the shared race,
 * where the first usable answer is kept. An accepted answer closes the UDP socket the callback
 * owns; rejected answers and errors only mark the resolver leg done and wake threads waiting on
 * the race.
 */
package com.example.vpnpreview;

import android.net.DnsResolver;

import com.example.vpnpreview.VerificationTransport.Budget;
import com.example.vpnpreview.VerificationTransport.Resources;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

final class DnsAnswerCallback implements DnsResolver.Callback<List<InetAddress>> {
    private final Resources resources;
    private final Budget budget;
    private final VerificationDnsRace race;
    private final DatagramSocket owned;

    DnsAnswerCallback(Resources resources, Budget budget,
                      VerificationDnsRace race, DatagramSocket owned) {
        this.resources = resources;
        this.budget = budget;
        this.race = race;
        this.owned = owned;
    }

    @Override
    public void onAnswer(List<InetAddress> answer, int rcode) {
        // A cancelled probe or spent budget cancels the whole race and closes the socket without
        // recording anything.
        if (resources.cancelled() || !budget.valid()) {
            race.cancel();
            if (owned != null) owned.close();
            return;
        }
        resources.mark(VerificationTimings.Phase.dns_callback_answer);
        boolean accepted;
        synchronized (race) {
            // Accepted only while the resolver leg is unfinished, the race is live and no answer
            // is stored; from then on modernDone stays set even if the answer proves unusable.
            accepted = !race.modernDone && !race.cancelled
                    && race.answer == null;
            if (accepted) {
                race.modernDone = true;
                // A non-zero rcode gives nothing; the numeric result is kept only when non-null
                // and the race still has time left.
                List<InetAddress> usable = rcode == 0
                        ? VerificationDnsRace.numeric(32, answer)
                        : null;
                if (usable != null && race.remainingMs() > 0) {
                    race.answer = usable;
                } else accepted = false;
                // Wakes waiters whether or not an answer was stored.
                race.notifyAll();
            }
        }
        if (resources.timing != null) {
            Integer valid = null;
            // Counts 4-byte IPv4 addresses for timing; a list over 32 entries leaves the count
            // null.
            if (answer != null && answer.size() <= 32) {
                valid = 0;
                for (InetAddress address : answer) {
                    if (address != null && address.getAddress().length == 4) valid++;
                }
            }
            // Checked in order; e.g. rcode 0 with three IPv4 addresses after the race already has
            // an answer gives late_or_done.
            String result = accepted ? "accepted" : rcode != 0 ? "rcode"
                    : answer != null && answer.size() > 32
                    ? "capacity"
                    : valid != null && valid != 0
                    ? "late_or_done" : "no_ipv4";
            resources.timing.dnsModern(rcode, valid, result);
        }
        if (accepted && owned != null) owned.close();
    }

    @Override
    public void onError(DnsResolver.DnsException e) {
        // The error is recorded only while the probe is live, but modernDone is always set so
        // waiters stop expecting a resolver answer.
        if (!resources.cancelled() && budget.valid()) {
            resources.mark(VerificationTimings.Phase.dns_callback_error);
            if (resources.timing != null) resources.timing.dnsModern(null, null, "error");
        }
        synchronized (race) {
            race.modernDone = true;
            race.notifyAll();
        }
    }
}
