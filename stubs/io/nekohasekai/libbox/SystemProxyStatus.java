/*
 * Stand-in for the Go core's (libbox) SystemProxyStatus: whether the platform offers a system
 * proxy and whether it is on.
 */
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public SystemProxyStatus() {
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
