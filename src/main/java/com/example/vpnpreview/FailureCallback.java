/*
 * Holds a request id for one update attempt and, on failure, unregisters itself from the shared
 * downloads set before emitting a "failed" event.
 */
package com.example.vpnpreview;

class FailureCallback {
    public final String requestId;
    public final NativeUpdateBridge bridge;

    public FailureCallback(NativeUpdateBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    public final void failed(String text) {
        NativeUpdateBridge.downloads.remove(this);
        this.bridge.event(this.requestId, "failed", text);
    }
}
