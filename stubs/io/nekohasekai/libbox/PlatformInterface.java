/*
 * Stand-in for the Go core's (libbox) PlatformInterface: what the core asks of the Android
 * platform, above all the tun descriptor (openTun), the tun name (registerMyInterface) and the
 * default interface monitor.
 */
package io.nekohasekai.libbox;

public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd);

    /** Opens the tun interface and hands back its file descriptor. */
    int openTun(TunOptions options) throws Exception;

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int network, String local, int localPort,
            String destination, int destinationPort);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    void clearDNSCache();

    void sendNotification(Notification notification);

    void cancelNotification(String tag, int id);

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    /** Tells the platform the name of the tun interface the core opened. */
    void registerMyInterface(String name);

    boolean usePlatformBridge();

    BridgeSession createBridge(BridgeOptions options);

    boolean usePlatformShell();

    void checkPlatformShell();

    ShellSession openShellSession(PlatformUser user, String command, StringIterator arguments,
            String directory, int width, int height);

    String lookupSFTPServer();

    PlatformUser lookupUser(String name);

    String tailscaleHostname();

    String readSystemSSHHostKey();
}
