/*
 * Helper that throws ClassCastException for any non-null argument and returns normally for null.
 */
package com.example.vpnpreview;

public abstract class NativeVpnBridge$NullCastCheck {
    public static void throwClassCastIfNotNull(Object object) {
        if (object != null) {
            throw new ClassCastException();
        }
    }
}
