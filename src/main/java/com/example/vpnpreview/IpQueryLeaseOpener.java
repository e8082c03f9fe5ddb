/*
 * Opens the exit-IP request of IpQueryHttp over the VPN network that an SsVpnService.IpQueryLease
 * holds, so the lookup leaves through the tunnel. The address is the plain-text IPv4 echo that the
 * service's first verification probe reads (VERIFICATION_HOSTS[0] with VERIFICATION_PATHS[0]).
 */
package com.example.vpnpreview;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** IpQueryHttp.Opener bound to one IP query lease. */
final class IpQueryLeaseOpener implements IpQueryHttp.Opener {
    private final SsVpnService.IpQueryLease lease;

    IpQueryLeaseOpener(SsVpnService.IpQueryLease lease) {
        this.lease = lease;
    }

    @Override
    public HttpsURLConnection open() throws IpQueryHttp.Failure, IOException {
        return (HttpsURLConnection) lease.network.openConnection(new URL("https://"
                + SsVpnService.VERIFICATION_HOSTS[0] + SsVpnService.VERIFICATION_PATHS[0]));
    }
}
