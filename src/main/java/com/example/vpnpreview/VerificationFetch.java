/*
 * Performs one HTTPS GET to a verification host chosen by index, carried entirely over the network
 * held by the attempt, and returns the response bytes read by VerificationHttp. The probe's shared
 * resources object runs through every step: it records the current phase and TLS sub-step, takes
 * timing marks at each begin and return, holds the raw socket, and is cancelled at the end. The
 * steps run in a fixed order: resolve, create and bind the socket, connect, wrap in TLS and
 * configure it, handshake, check the negotiated protocol, write the request, then read the
 * response. VerificationTransport.check runs between the blocking steps and inside every read
 * against the shared time budget.
 */
package com.example.vpnpreview;

import java.net.Socket;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLSocket;

final class VerificationFetch {
  /** Looks up a verification host. */
  @FunctionalInterface
  interface Resolver {
    java.util.List<java.net.InetAddress> resolve(String host, VerificationTransport.Resources resources,
        TimeBudget budget) throws java.io.IOException;
  }

  private final int index;
  private final SsVpnService.VerificationAttempt attempt;
  private final SsVpnService.VerificationProbe probe;
  private final TimeBudget budget;

  VerificationFetch(int index, SsVpnService.VerificationAttempt attempt, SsVpnService.VerificationProbe probe, TimeBudget budget) {
    this.index = index;
    this.attempt = attempt;
    this.probe = probe;
    this.budget = budget;
  }

  /**
   * Any exception from any step is recorded on the resources and rethrown, so the caller gets the
   * original failure, and the finally block cleans up on both paths.
   */
  public byte[] run() throws java.io.IOException, InterruptedException {
    final int index = this.index;
    final SsVpnService.VerificationAttempt attempt = this.attempt;
    final SsVpnService.VerificationProbe probe = this.probe;
    final TimeBudget budget = this.budget;
    final VerificationTransport transport = new VerificationTransport();
                                // The index selects from two parallel arrays, so it must be a
                                // valid position in both VERIFICATION_HOSTS and
                                // VERIFICATION_PATHS.
                                String host = SsVpnService.VERIFICATION_HOSTS[index];
                                String path = SsVpnService.VERIFICATION_PATHS[index];
                                // Index 0 expects status 200 and accepts up to 128 body bytes.
                                // Every other index expects 204 and allows no body.
                                int expectedStatus = index == 0 ? 200 : 204;
                                int maxBodyBytes = index == 0 ? 128 : 0;
                                // Names are resolved through attempt.network, so lookups use the
                                // same network the socket is later bound to. The resources and
                                // budget arguments are ignored.
                                Resolver resolver = (name, unusedResources, unusedBudget) -> java.util.Arrays.asList(attempt.network.getAllByName(name));
                                VerificationTransport.Resources resources = probe.resources;
                                // Only the TLS socket is closed here; the raw socket is handed to resources.
                                SSLSocket opened = null;
                                try {
                                    VerificationTransport.check(resources, budget);
                                    // Phase is only advanced while not cancelled, so a phase
                                    // recorded at cancellation time is not overwritten by later
                                    // steps.
                                    if (!resources.cancelled()) {
                                        resources.phase = "dns_wait";
                                    }
                                    resources.mark(VerificationTimings.Phase.dns_begin);
                                    java.util.List<java.net.InetAddress> addresses = resolver.resolve(host, resources, budget);
                                    resources.mark(VerificationTimings.Phase.dns_return);
                                    VerificationTransport.check(resources, budget);
                                    // An empty result fails as dns_failed. Otherwise only the
                                    // first address is ever used for the connection.
                                    if (addresses.isEmpty()) {
                                        throw new java.io.IOException("dns_failed");
                                    }
                                    Socket socket = new Socket();
                                    // The plain socket is registered with resources before the
                                    // blocking bind and connect, so resources holds it during
                                    // those calls. This method closes it only indirectly, through
                                    // the TLS socket.
                                    resources.raw(socket);
                                    VerificationTransport.check(resources, budget);
                                    resources.mark(VerificationTimings.Phase.bind_begin);
                                    VerificationTransport.check(probe.resources, budget);
                                    // Binding routes this socket's traffic over attempt.network
                                    // instead of the process default network.
                                    attempt.network.bindSocket(socket);
                                    resources.mark(VerificationTimings.Phase.bind_return);
                                    VerificationTransport.check(resources, budget);
                                    if (!resources.cancelled()) {
                                        resources.phase = "connect";
                                    }
                                    resources.mark(VerificationTimings.Phase.connect_begin);
                                    // The connect timeout is whatever budget remains at this
                                    // moment. The read timeout is set just after from a smaller
                                    // remainder.
                                    socket.connect(new java.net.InetSocketAddress(addresses.get(0), transport.port), budget.remainingMs());
                                    resources.mark(VerificationTimings.Phase.connect_return);
                                    socket.setSoTimeout(budget.remainingMs());
                                    VerificationTransport.check(resources, budget);
                                    if (!resources.cancelled()) {
                                        resources.phase = "tls";
                                    }
                                    resources.mark(VerificationTimings.Phase.tls_begin);
                                    resources.tlsOperation = "tls_wrap";
                                    // Passing autoClose=true makes closing the TLS socket also
                                    // close the plain socket beneath it, which cleanup relies on.
                                    SSLSocket tls = (SSLSocket)
                                            transport.tlsFactory.createSocket(socket, host, transport.port, true);
                                    opened = tls;
                                    resources.tlsOperation = "tls_config";
                                    tls.setUseClientMode(true);
                                    javax.net.ssl.SSLParameters parameters = tls.getSSLParameters();
                                    // HTTPS endpoint identification makes the handshake check the
                                    // server certificate against host, and SNI carries the same
                                    // host name.
                                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                                    parameters.setServerNames(
                                            java.util.Collections.singletonList(new SNIHostName(host)));
                                    // The method is looked up by reflection so older runtimes
                                    // without it just skip ALPN. An empty array offers no
                                    // application protocols. Any other reflection failure becomes
                                    // tls_protocol.
                                    try {
                                        java.lang.reflect.Method setApplicationProtocols =
                                                javax.net.ssl.SSLParameters.class.getMethod(
                                                        "setApplicationProtocols", String[].class);
                                        setApplicationProtocols.invoke(parameters, (Object) new String[0]);
                                    } catch (NoSuchMethodException ex) {
                                    } catch (IllegalAccessException | java.lang.reflect.InvocationTargetException ex) {
                                        throw new java.io.IOException("tls_protocol");
                                    }
                                    tls.setSSLParameters(parameters);
                                    // The read timeout is refreshed to the budget left after
                                    // connect and configuration, which bounds the handshake and
                                    // each later read.
                                    tls.setSoTimeout(budget.remainingMs());
                                    resources.tlsOperation = "tls_handshake";
                                    tls.startHandshake();
                                    resources.tlsOperation = "tls_config";
                                    // After the handshake, null or an empty string means no
                                    // protocol was negotiated. Anything except http/1.1 is
                                    // rejected, because the request below is HTTP/1.1 text: for
                                    // example "h2" throws tls_protocol. A missing method skips the
                                    // check.
                                    try {
                                        Object application = SSLSocket.class.getMethod(
                                                "getApplicationProtocol").invoke(tls);
                                        if (application != null
                                                && !"".equals(application)
                                                && !"http/1.1".equals(application)) {
                                            throw new java.io.IOException("tls_protocol");
                                        }
                                    } catch (NoSuchMethodException ex) {
                                    } catch (java.lang.reflect.InvocationTargetException | IllegalAccessException ex) {
                                        throw new java.io.IOException("tls_protocol");
                                    }
                                    resources.mark(VerificationTimings.Phase.tls_return);
                                    resources.tlsOperation = "none";
                                    VerificationTransport.check(resources, budget);
                                    if (!resources.cancelled()) {
                                        resources.phase = "headers";
                                    }
                                    resources.mark(VerificationTimings.Phase.request_write_begin);
                                    java.io.OutputStream output = tls.getOutputStream();
                                    // Connection: close makes the server end the stream after one
                                    // response. Accept-Encoding: identity asks for an uncompressed
                                    // body. Host and path are encoded as US-ASCII, so they must be
                                    // ASCII.
                                    String request = "GET " + path + " HTTP/1.1\r\nHost: " + host
                                            + "\r\nConnection: close\r\nAccept-Encoding: identity\r\n\r\n";
                                    output.write(request.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                                    output.flush();
                                    resources.mark(VerificationTimings.Phase.request_write_return);
                                    java.io.InputStream base = tls.getInputStream();
                                    // Every read is wrapped in budget and cancellation checks on
                                    // both sides, so a slow read is caught at the next boundary.
                                    // FilterInputStream routes read(byte[]) through the
                                    // three-argument form, so both paths are covered.
                                    java.io.InputStream input = new java.io.FilterInputStream(base) {
                                        @Override
                                        public int read() throws java.io.IOException {
                                            VerificationTransport.check(resources, budget);
                                            int value = super.read();
                                            VerificationTransport.check(resources, budget);
                                            return value;
                                        }

                                        @Override
                                        public int read(byte[] buffer, int offset, int count) throws java.io.IOException {
                                            VerificationTransport.check(resources, budget);
                                            int value = super.read(buffer, offset, count);
                                            VerificationTransport.check(resources, budget);
                                            return value;
                                        }

                                        @Override
                                        public void close() throws java.io.IOException {
                                            // Closing the stream hands the TLS socket to resources
                                            // before closing the underlying stream chain.
                                            resources.raw(tls);
                                            super.close();
                                        }
                                    };
                                    // The 1024-byte buffer pulls data in chunks through the
                                    // checking wrapper, so checks run per chunk rather than per
                                    // byte.
                                    java.io.BufferedInputStream buffered = new java.io.BufferedInputStream(input, 1024);
                                    byte[] response = VerificationHttp.read(
                                            buffered,
                                            expectedStatus,
                                            maxBodyBytes,
                                            () -> {
                                                if (!resources.cancelled()) {
                                                    resources.phase = "body";
                                                }
                                            },
                                            resources.timing);
                                    // A final check means a cancellation or spent budget during
                                    // the last read still fails the fetch instead of returning
                                    // data.
                                    VerificationTransport.check(resources, budget);
                                    return response;
                                } catch (Exception error) {
                                    // Failure is captured here, before finally runs, while phase
                                    // and tlsOperation still name the failing step. Finally
                                    // overwrites phase with done.
                                    resources.captureFailure();
                                    throw error;
                                } finally {
                                    resources.mark(VerificationTimings.Phase.cleanup_begin);
                                    // Resources are always cancelled before the TLS socket is
                                    // closed. Closing it also closes the plain socket, and close
                                    // errors are ignored so that cleanup finishes.
                                    resources.cancel();
                                    if (opened != null) {
                                        try {
                                            opened.close();
                                        } catch (java.io.IOException ignored) {
                                        }
                                    }
                                    // Phase is set to done unconditionally, unlike the guarded
                                    // updates above.
                                    resources.phase = "done";
                                    resources.mark(VerificationTimings.Phase.cleanup_return);
                                }
  }
}
