/*
 * Carries one allow-or-deny outcome with a country code and error text. A null country is stored
 * as an empty string.
 */
package com.example.vpnpreview;

/** Immutable decision. */
final class NodeTierPolicy$Action {
        public final boolean allowed;
        public final String country;
        public final String error;
        public NodeTierPolicy$Action(String country, String error, boolean allowed) {
            this.allowed = allowed;
            this.country = country == null ? "" : country;
            this.error = error;
        }
    }
