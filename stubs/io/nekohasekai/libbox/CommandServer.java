/*
 * Stand-in for the Go core's (libbox) CommandServer. A start reads the tun inbound of the config,
 * has the platform open the tun interface (openTun) with the options built from it, registers the
 * interface name (registerMyInterface) and, when the route asks to detect the default interface,
 * starts the platform's default interface monitor; then it returns. It carries no traffic: nothing
 * reads from the tun descriptor. closeService closes the monitor it started.
 */
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class CommandServer {
    private final PlatformInterface platform;
    private Monitor monitor;
    private boolean closed;

    /** The handler's calls (stop, reload) come only from a running core's own decisions: none here. */
    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    /**
     * Starts the service for the config, or replaces the running one. Returns once the tun is open;
     * a failure of the platform is thrown as is. The Go timings are not recorded here.
     */
    public synchronized void startOrReloadServiceWithStartupTiming(String config, OverrideOptions options,
            StartupTiming timing) throws Exception {
        if (closed) {
            throw new IllegalStateException("start service: command server closed");
        }
        JSONObject parsed = new JSONObject(config);
        TunInbound tun = TunInbound.parse(parsed);
        closeService();
        JSONObject route = parsed.optJSONObject("route");
        platform.openTun(tun);
        platform.registerMyInterface(tun.name);
        if (route != null && route.optBoolean("auto_detect_interface")) {
            monitor = new Monitor();
            platform.startDefaultInterfaceMonitor(monitor);
        }
    }

    /** Stops the running service: the monitor it started is closed; the app closes the tun. */
    public synchronized void closeService() {
        Monitor started = monitor;
        monitor = null;
        if (started != null) {
            platform.closeDefaultInterfaceMonitor(started);
        }
    }

    /** Releases the server; a service still running is closed first. */
    public synchronized void close() {
        closeService();
        closed = true;
    }

    /** Told the default interface the core's own connections would be bound to; none are made. */
    private static final class Monitor implements InterfaceUpdateListener {
        @Override
        public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
        }
    }
}
