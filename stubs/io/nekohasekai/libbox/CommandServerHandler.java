/*
 * Stand-in for the Go core's (libbox) CommandServerHandler: what the core's command server asks of
 * the app that runs it.
 */
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void triggerNativeCrash();

    void writeDebugMessage(String message);

    int connectSSHAgent();
}
