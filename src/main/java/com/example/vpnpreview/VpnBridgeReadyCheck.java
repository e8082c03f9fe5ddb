/*
 * Answers, each time it is asked, whether a pending start may still go ahead: kind 0 for a managed
 * node entry, kind 1 for a paid grant, any other kind for a boot connect. Kinds 0 and 1 require an
 * open bridge in the same generation and a live activity, so bumping the generation or finishing
 * the activity turns the answer false.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.VpnService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class VpnBridgeReadyCheck implements BooleanSupplier {
    public final int kind;
    public final Object first;
    public final long generation;
    public final Object third;

    public VpnBridgeReadyCheck(Object first, long generation, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.generation = generation;
        this.third = third;
    }

    @Override
    public boolean getAsBoolean() {
        return switch (kind) {
            case 0 -> {
                NativeVpnBridge bridge = (NativeVpnBridge) first;
                ManagedNodeRepository.Entry entry = (ManagedNodeRepository.Entry) third;
                // All conditions must hold; an entry no longer usable at the current time makes
                // this false even within the same generation.
                yield !bridge.closed && bridge.generation == generation
                        && entry.usable(System.currentTimeMillis())
                        && !bridge.activity.isFinishing() && !bridge.activity.isDestroyed();
            }
            case 1 -> {
                NativeVpnBridge bridge = (NativeVpnBridge) first;
                PaidAccessClient.Grant grant = (PaidAccessClient.Grant) third;
                // Same as kind 0 but keyed on whether the paid grant is still current.
                yield !bridge.closed && bridge.generation == generation && grant.current()
                        && !bridge.activity.isFinishing() && !bridge.activity.isDestroyed();
            }
            default -> {
                AtomicBoolean ready = (AtomicBoolean) first;
                // The boot path needs a matching BootConnectService generation, boot connect
                // enabled in preferences, and VpnService.prepare returning null, meaning VPN
                // consent is already granted.
                Context context = (Context) third;
                // A set flag skips the remaining boot-connect checks.
                yield ready.get() || (BootConnectService.generation.get() == generation
                        && context.getSharedPreferences("boot_connect", Context.MODE_PRIVATE).getBoolean("enabled", false)
                        && VpnService.prepare(context) == null);
            }
        };
    }
}
