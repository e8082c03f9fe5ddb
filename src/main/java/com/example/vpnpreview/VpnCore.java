/*
 * Holds the routing inputs prepared for a VPN session. Protocol, node, mode and source session are
 * fixed at construction. Config, profile, physical network, game selection and paid grant can
 * change. clear() sets those mutable references to null under the object lock and leaves the final
 * fields untouched.
 */
package com.example.vpnpreview;

import android.net.Network;

public interface VpnCore {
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
