/*
 * The VPN core the bridges start, switch and stop sessions through, and what it reports. Holds the
 * routing inputs prepared for a VPN session. Protocol, node, mode and source session are
 * fixed at construction. Config, profile, physical network, game selection and paid grant can
 * change. clear() sets those mutable references to null under the object lock and leaves the final
 * fields untouched.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.net.Network;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public interface VpnCore {
    String[] supportedProtocols();

    PreparedRouting prepareModeSwitch(Context app, String mode, GameRoutingSelection gameSelection) throws Exception;

    JSONObject sessionSnapshot();

    void startPaidRouted(Context app, PaidAccessClient.Grant grant, String mode, BooleanSupplier gate)
            throws InterruptedException, JSONException;

    void startPrepared(Context app, PreparedRouting prepared, BooleanSupplier gate) throws InterruptedException;

    void startRouted(Context app, String protocol, JSONObject profile, String mode, String profileHash,
            BooleanSupplier gate) throws InterruptedException, JSONException;

    JSONObject startupDiagnostic();

    void stop(String reason) throws InterruptedException;

    String verificationState();

    String verificationError();

    String verificationObservedAt();

    final class PreparedRouting {
        public final String protocol;
        public String config;
        public String profile;
        public final long sourceSessionId;
        public final String nodeId;
        public final String mode;
        public Network physicalNetwork;
        public GameRoutingSelection gameSelection;
        public PaidAccessClient.Grant paidGrant;

        public PreparedRouting(String config, String profile, long sourceSessionId,
                        String nodeId, String mode, String protocol) {
            this.protocol = protocol;
            this.config = config;
            this.profile = profile;
            this.sourceSessionId = sourceSessionId;
            this.nodeId = nodeId;
            this.mode = mode;
        }

        public final synchronized void clear() {
            config = null;
            profile = null;
            physicalNetwork = null;
            gameSelection = null;
            paidGrant = null;
        }
    }
}
