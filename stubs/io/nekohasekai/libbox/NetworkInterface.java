/*
 * Stand-in for the Go core's (libbox) NetworkInterface (not java.net's): one platform network
 * interface as the platform describes it to the core. Addresses are "address/prefix" strings; type
 * is 0 for Wi-Fi, 1 for cellular and 3 for anything else.
 */
package io.nekohasekai.libbox;

public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private int flags;
    private int type;
    private boolean metered;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private StringIterator gateway;

    public NetworkInterface() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setGateway(StringIterator gateway) {
        this.gateway = gateway;
    }
}
