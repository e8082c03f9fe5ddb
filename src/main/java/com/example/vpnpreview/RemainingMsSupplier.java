/*
 * Rereads the race's remaining milliseconds on every call, so a wait loop always sees the current
 * time left.
 */
package com.example.vpnpreview;

import java.util.function.IntSupplier;

final class RemainingMsSupplier implements IntSupplier {
    private final VerificationDnsRace race;

    RemainingMsSupplier(VerificationDnsRace race) {
        this.race = race;
    }

    @Override
    public int getAsInt() {
        return race.remainingMs();
    }
}
