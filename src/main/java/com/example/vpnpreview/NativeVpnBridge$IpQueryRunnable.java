/*
 * Runnable that runs one HTTP IP query through an SsVpnService.IpQueryLease and records the
 * outcome under a token. Id 0 records into the bridge's connectivityQuery with elapsed timing, and
 * any other id records into its ipQuery. A successful read goes to lease.commit, and if the commit
 * is refused the token's query is cancelled. On an exception, an invalid lease also cancels. A
 * valid lease records a failure code instead: the Failure's own code, "timeout" for a socket
 * timeout, or "query_failed" for anything else.
 */
package com.example.vpnpreview;

import java.net.SocketTimeoutException;

public final class NativeVpnBridge$IpQueryRunnable
implements Runnable {
    public final int kind;
    public final NativeVpnBridge nativeVpnBridge;
    public final SsVpnService.IpQueryLease lease;
    public final long token;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The two nanoTime readings bracket only the read, and both go to the commit
                // callback, so the measured span leaves out the commit itself.
                long startNanos = System.nanoTime();
                try {
                    IpQueryHttp.read(new IpQueryLeaseOpener(lease), new MainActivity$StateCheck(lease, 11), nativeVpnBridge.connectivityQuery.gate, token);
                    long endNanos = System.nanoTime();
                    if (!lease.commit(new VpnBridgeConnectivityTask(nativeVpnBridge, token, startNanos, endNanos))) {
                        nativeVpnBridge.connectivityQuery.cancel(token);
                    }
                }
                catch (Exception exception) {
                    if (!lease.valid()) {
                        nativeVpnBridge.connectivityQuery.cancel(token);
                        break;
                    }
                    ConnectivityQueryState connectivityQueryState = nativeVpnBridge.connectivityQuery;
                    // Example: a SocketTimeoutException gives "timeout", and any other exception
                    // that is not an IpQueryHttp.Failure gives "query_failed".
                    String code = exception instanceof IpQueryHttp.Failure ? ((IpQueryHttp.Failure)exception).code : (exception instanceof SocketTimeoutException ? "timeout" : "query_failed");
                    // The pending check and the failure are done under the same gate lock. A token
                    // that is no longer pending is therefore neither failed nor has its elapsedMs
                    // cleared.
                    synchronized (connectivityQueryState.gate) {
                        if (connectivityQueryState.gate.pending(token)) {
                            connectivityQueryState.gate.fail(code, token);
                            connectivityQueryState.elapsedMs = null;
                        }
                    }
                }
                break;
            }
            default: {
                IpQueryState ipQueryState = nativeVpnBridge.ipQuery;
                try {
                    String result = IpQueryHttp.read(new IpQueryLeaseOpener(lease), new MainActivity$StateCheck(lease, 11), ipQueryState, token);
                    if (!lease.commit(new VpnBridgeRunTask(nativeVpnBridge, token, result, 1))) {
                        ipQueryState.cancel(token);
                    }
                }
                catch (Exception exception) {
                    if (!lease.valid()) {
                        ipQueryState.cancel(token);
                        break;
                    }
                    // Unlike case 0, this branch makes no pending check of its own and passes the
                    // token straight to ipQueryState.fail.
                    if (exception instanceof IpQueryHttp.Failure) {
                        ipQueryState.fail(((IpQueryHttp.Failure)exception).code, token);
                        break;
                    }
                    ipQueryState.fail(exception instanceof SocketTimeoutException ? "timeout" : "query_failed", token);
                }
                break;
            }
        }
    }

    /**
     * A kind of 0 selects the connectivity query, and any other value selects the IP query.
     */
    public NativeVpnBridge$IpQueryRunnable(NativeVpnBridge nativeVpnBridge, SsVpnService.IpQueryLease lease, long token, int kind) {
        this.kind = kind;
        this.nativeVpnBridge = nativeVpnBridge;
        this.lease = lease;
        this.token = token;
    }
}
