/*
 * Implements TcpNodePreselection.Transport by timing a TCP connect to a node's server and port
 * over one Android Network. Node data comes from a PublicTestNodes instance fed the source URL and
 * the same network, and clear drops its source cache. probe calls request.check between blocking
 * steps and registers the socket's close with the request while connecting.
 */
package com.example.vpnpreview;

import android.net.Network;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Instant;
import java.util.Objects;

import org.json.JSONObject;

final class BoundTcpPreselectionTransport
        implements TcpNodePreselection.Transport {
    private final Network network;
    private final PublicTestNodes nodes = new PublicTestNodes();

    BoundTcpPreselectionTransport(Network network) {
        this.network = network;
    }

    @Override
    public void loadSource(String sourceUrl,
            TcpNodePreselection.Request request) throws Exception {
        nodes.preload(sourceUrl, network, request);
    }

    @Override
    public TcpNodePreselection.Result probe(String sourceUrl,
            TcpNodePreselection.Request request) throws Exception {
        request.check();
        JSONObject node = nodes.loadPreselection(sourceUrl, network, request);
        request.check();
        // The network's socket factory binds the socket to that network rather than the default
        // one.
        Socket socket = network.getSocketFactory().createSocket();
        Objects.requireNonNull(socket);
        AutoCloseable attempt = socket::close;
        request.attach(attempt);
        try {
            request.check();
            long started = System.nanoTime();
            // Connect timeout of 2000 ms.
            socket.connect(new InetSocketAddress(node.getString("server"),
                    node.getInt("server_port")), 2000);
            // Nanoseconds become milliseconds with a floor of 1, so a 400000 ns connect reports 1,
            // not 0.
            long elapsed = Math.max(1L,
                    (System.nanoTime() - started) / 1_000_000L);
            request.check();
            return new TcpNodePreselection.Result(
                    node, elapsed, Instant.now().toString());
        } finally {
            // Runs on success or failure: unregisters the close handle, then closes the socket.
            request.detach(attempt);
            socket.close();
        }
    }

    @Override
    public void clear() {
        nodes.clearSourceCache();
    }
}
