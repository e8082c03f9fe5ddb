/*
 * Packs six boolean checks into one BooleanSupplier, chosen by kind and run over two untyped
 * operands. The casts assume each id is built with the matching operand types, and a mismatch
 * throws ClassCastException. Cases 1, 2 and 4 first require an upstream supplier to be true. Case
 * 0 checks the VPN session, and any id outside 0 to 4 runs the probe-network check.
 */
package com.example.vpnpreview;

import java.util.function.BooleanSupplier;

// Shared supplier; kind selects which check runs.
public final class SsVpnPlatformSupplier implements BooleanSupplier {
    public final int kind; public final Object first; public final Object second;
    public SsVpnPlatformSupplier(Object first, Object second, int kind) { this.kind = kind; this.first = first; this.second = second; }
    @Override public boolean getAsBoolean() { switch (kind) { case 0: return SsVpnPlatform.checkSession((SsVpnService)first, (SsVpnService.Session)second); case 1: return ((BooleanSupplier)first).getAsBoolean() && ((PaidAccessClient.Grant)second).current(); case 2: return ((BooleanSupplier)first).getAsBoolean() && ((ManagedNodeRepository.Entry)second).usable(System.currentTimeMillis()); case 3: return ((NativeVpnBridge)first).modeSwitchValid((ModeSwitchOperation)second); case 4: return ((BooleanSupplier)first).getAsBoolean() && ((PaidAccessClient.Grant)second).current(); default: SsVpnService service = (SsVpnService) first; SsVpnService.VerificationAttempt attempt = (SsVpnService.VerificationAttempt) second; return service.validProbeNetwork(attempt); } }
}
