/*
 * Stands in for the app's management server, which cannot be had. One small HTTPS server (the JDK's
 * HttpsServer) on 127.0.0.1:443 under a dotted test host name (system property xyg.hk.host, default
 * mgmt.vpnapp.test), answering every endpoint the app's clients call, in the shapes those clients
 * accept: device enrolment with envelopes signed by its own RSA-3072 key (public half in
 * res/raw/managed_bootstrap_public_key), free node leases from a small node list whose shadowsocks
 * endpoints are loopback TCP listeners it keeps open, the navigation document with ETag/304 and its
 * placeholder images (nav/), accounts kept in memory, membership answered as unpaid, paid lines and
 * paid authorisation refused with MEMBERSHIP_REQUIRED, points, and the update manifest and package
 * (a package this app never signed) under the update host names. Tests start it in-process with
 * start() and end it with stop(); main() runs it alone. Its key material lies beside this file
 * (directory from the system property standin.dir, default stubs/com/example/standin): tls.p12
 * (leaf certificate for the test names, signed by the test CA test-ca.pem), envelope-key.der
 * (PKCS#8), truststore.p12 (the test CA, for -Djavax.net.ssl.trustStore) and hosts (for
 * -Djdk.net.hosts.file). Store passwords: "standin". Times come from System.currentTimeMillis(), so
 * a server started inside a Robolectric sandbox shares the app's clock.
 */
package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request goes through one handler: it reads at most 64 KiB of body, builds a reply while
 * holding the server object's lock, and turns a Reject into its status and error code or any other
 * exception into 500 INTERNAL_ERROR. Routing first splits by the Host header. The update and
 * download hosts serve only GET of the fixed manifest and ZIP. The configured host serves the
 * navigation document and its images by GET, and every other path there needs POST with a JSON
 * object body. Enrolment is the one POST that skips the bearer-token check; the rest first resolve
 * the device from its token and matching deviceId, and account, membership and points calls then
 * look up the X-Account-Session session bound to that device. Devices, accounts and sessions sit
 * only in maps on the server object, all touched under that lock. Each lease connects once to
 * every node's listener, so a node's health metrics change with each lease call.
 */
public final class ManagementServer {
    public static final String DEFAULT_HOST = "mgmt.vpnapp.test";
    /** Password of tls.p12 and truststore.p12. */
    public static final String STORE_PASSWORD = "standin";
    static final String UPDATE_HOST = "updates.example";
    static final String[] DOWNLOAD_HOSTS = {"downloads.example", "mirror.example"};
    static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;
    static final long LEASE_MS = 10 * MINUTE, ENROL_WINDOW_MS = 10 * MINUTE, PAIRING_MS = 30 * DAY, SESSION_MS = 30 * DAY;
    /** The node list: country, node id, public id. */
    static final String[][] NODES = {{"HK", "hk-1", "0a1b2c3d4e5f"}, {"JP", "jp-1", "1f2e3d4c5b6a"}};
    /** The plan catalog: id, price in fen, label, months (0 for lifetime). */
    static final Object[][] PLANS = {{"m1", 1_800L, "1个月", 1}, {"m3", 4_800L, "3个月", 3},
            {"m12", 16_800L, "12个月", 12}, {"m24", 29_800L, "24个月", 24}, {"lifetime", 59_800L, "永久至尊会员", 0}};
    static final int UPDATE_VERSION_CODE = 204;
    static final String UPDATE_VERSION_NAME = "1.06";
    static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static ManagementServer running;

    public final String host, baseUrl;
    final HttpsServer server;
    final ExecutorService pool;
    final PrivateKey envelopeKey;
    final String spkiSha256;
    final SecureRandom random = new SecureRandom();
    final LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
    final HashMap<String, Device> devicesById = new HashMap<>(), devicesByToken = new HashMap<>();
    final HashMap<String, Account> accounts = new HashMap<>();
    final HashMap<String, Session> sessions = new HashMap<>();
    final byte[] navBody, manifestBody, updatePackage;
    final String navEtag;
    /** The navigation document's placeholder images (one solid colour each), served under /nav/. */
    final File navDir;

    /** Starts the server for the host named by xyg.hk.host, or returns the one already running. */
    public static synchronized ManagementServer start() throws Exception {
        if (running != null) return running;
        running = new ManagementServer(System.getProperty("xyg.hk.host", DEFAULT_HOST),
                new File(System.getProperty("standin.dir", "stubs/com/example/standin")));
        return running;
    }

    /** Stops the running server, if any, and closes its node listeners. */
    public static synchronized void stopRunning() {
        if (running != null) running.stop();
        running = null;
    }

    public static void main(String[] args) throws Exception {
        ManagementServer started = start();
        Runtime.getRuntime().addShutdownHook(new Thread(ManagementServer::stopRunning));
        System.out.println("stand-in management server: " + started.baseUrl + " on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    ManagementServer(String host, File dir) throws Exception {
        this.host = host;
        baseUrl = "https://" + host;
        char[] password = STORE_PASSWORD.toCharArray();
        KeyStore tls = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "tls.p12"))) { tls.load(in, password); }
        X509Certificate leaf = (X509Certificate) tls.getCertificate("tls");
        spkiSha256 = sha256Hex(leaf.getPublicKey().getEncoded());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(tls, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        envelopeKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(dir, "envelope-key.der").toPath())));
        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        for (String[] node : NODES) nodes.put(node[0], new Node(node[0], node[1], node[2], loopback, token(16)));
        navDir = new File(dir, "nav");
        String images = baseUrl + "/nav/";
        navBody = Json.write(obj("schemaVersion", 1,
                "posters", List.of(obj("id", "welcome", "enabled", true,
                        "images", obj("ink", images + "poster-ink.png", "gold", images + "poster-gold.png"))),
                "groups", List.of(
                        obj("name", "常用", "items", List.of(
                                navItem("搜索", "https://search.example/", images + "icon-search.png"),
                                navItem("邮箱", "https://mail.example/", images + "icon-mail.png"),
                                navItem("地图", "https://maps.example/", images + "icon-maps.png"))),
                        obj("name", "资讯", "items", List.of(
                                navItem("新闻", "https://news.example/", images + "icon-news.png"),
                                navItem("视频", "https://video.example/", images + "icon-video.png"))))))
                .getBytes(StandardCharsets.UTF_8);
        navEtag = "\"" + sha256Hex(navBody).substring(0, 32) + "\"";
        updatePackage = updatePackage();
        manifestBody = Json.write(obj("versionCode", UPDATE_VERSION_CODE, "versionName", UPDATE_VERSION_NAME,
                "url", "https://" + DOWNLOAD_HOSTS[0] + "/app/update.apk",
                "backupUrl", "https://" + DOWNLOAD_HOSTS[1] + "/app/update.apk",
                "sha256", sha256Hex(updatePackage), "size", (long) updatePackage.length)).getBytes(StandardCharsets.UTF_8);
        pool = Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "stand-in-server"); t.setDaemon(true); return t; });
        try {
            server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        } catch (IOException e) {
            stopNodes();
            pool.shutdownNow();
            throw e;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        pool.shutdownNow();
        stopNodes();
    }

    void stopNodes() {
        for (Node node : nodes.values()) try { node.listener.close(); } catch (IOException ignored) {}
    }

    /** A ZIP archive that is no package this app signed, so an update ends at the signature check. */
    byte[] updatePackage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] payload = new byte[4096];
        random.nextBytes(payload);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stand-in-update.bin"));
            zip.write(payload);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- HTTP plumbing ----

    /** An error answer: status and {"error":{"code"}}. */
    static final class Reject extends Exception {
        final int status; final String code;
        Reject(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    static final class Reply {
        final int status; final byte[] body; final String type; final String etag;
        Reply(int status, byte[] body, String type, String etag) { this.status = status; this.body = body; this.type = type; this.etag = etag; }
        static Reply json(Object value) { return new Reply(200, Json.write(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", null); }
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] raw = read(exchange.getRequestBody(), 65_536);
            synchronized (this) { reply = route(exchange, raw); }
        } catch (Reject rejected) {
            reply = new Reply(rejected.status, Json.write(obj("error", obj("code", rejected.code)))
                    .getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", null);
        } catch (Exception failed) {
            reply = new Reply(500, Json.write(obj("error", obj("code", "INTERNAL_ERROR")))
                    .getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", null);
        }
        try {
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            if (reply.etag != null) exchange.getResponseHeaders().set("ETag", reply.etag);
            if (reply.body == null) { exchange.sendResponseHeaders(reply.status, -1); return; }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
        } finally { exchange.close(); }
    }

    static byte[] read(InputStream in, int max) throws IOException, Reject {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (out.size() + n > max) throw new Reject(413, "REQUEST_TOO_LARGE");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    Reply route(HttpExchange exchange, byte[] raw) throws Exception {
        String requestHost = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase();
        if (requestHost.endsWith(":443")) requestHost = requestHost.substring(0, requestHost.length() - 4);
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        if (requestHost.equals(UPDATE_HOST) || requestHost.equals(DOWNLOAD_HOSTS[0]) || requestHost.equals(DOWNLOAD_HOSTS[1])) {
            if (!"GET".equals(method)) throw new Reject(405, "METHOD_NOT_ALLOWED");
            if (requestHost.equals(UPDATE_HOST) && "/app/version.json".equals(path))
                return new Reply(200, manifestBody, "application/json; charset=utf-8", null);
            if (!requestHost.equals(UPDATE_HOST) && "/app/update.apk".equals(path))
                return new Reply(200, updatePackage, "application/vnd.android.package-archive", null);
            throw new Reject(404, "NOT_FOUND");
        }
        if (!requestHost.equals(host)) throw new Reject(404, "NOT_FOUND");
        if ("/v1/nav".equals(path)) {
            if (!"GET".equals(method)) throw new Reject(405, "METHOD_NOT_ALLOWED");
            if (navEtag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) return new Reply(304, null, null, navEtag);
            return new Reply(200, navBody, "application/json; charset=utf-8", navEtag);
        }
        if (path.matches("/nav/[a-z-]+\\.png")) {
            if (!"GET".equals(method)) throw new Reject(405, "METHOD_NOT_ALLOWED");
            File image = new File(navDir, path.substring(5));
            if (!image.isFile()) throw new Reject(404, "NOT_FOUND");
            return new Reply(200, Files.readAllBytes(image.toPath()), "image/png", null);
        }
        if (!"POST".equals(method)) throw new Reject(405, "METHOD_NOT_ALLOWED");
        Map<String, Object> body;
        try {
            Object parsed = Json.parse(new String(raw, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) throw new IllegalArgumentException("json");
            @SuppressWarnings("unchecked") Map<String, Object> object = (Map<String, Object>) parsed;
            body = object;
        } catch (RuntimeException malformed) {
            throw new Reject(400, "INVALID_REQUEST");
        }
        if ("/v1/device/enroll".equals(path)) return enrol(body);
        Device device = device(exchange, body);
        if ("/v1/managed-node/lease".equals(path)) return lease(body);
        if ("/v1/account/vpn/paid-lines".equals(path) || "/v1/account/vpn/authorize".equals(path)) {
            session(exchange, device, false);
            throw new Reject(403, "MEMBERSHIP_REQUIRED");
        }
        if (path.startsWith("/v1/account/") || path.startsWith("/v1/referral/")) return account(exchange, device, path, body);
        if (path.startsWith("/v1/membership/")) return membership(exchange, device, path.substring("/v1/membership/".length()));
        if (path.startsWith("/v1/points/")) return points(exchange, device, path.substring("/v1/points/".length()), body);
        throw new Reject(404, "NOT_FOUND");
    }

    // ---- devices and enrolment ----

    static final class Device {
        final String id, secret, token; long validUntilMs;
        Device(String id, String secret, String token) { this.id = id; this.secret = secret; this.token = token; }
    }

    /**
     * Binds (deviceId, enrollSecret) to one bearer token: the same pair gets the same token again,
     * a known device id with another secret is refused. Answers the signed envelope.
     */
    Reply enrol(Map<String, Object> body) throws Exception {
        Object id = body.get("deviceId"), secret = body.get("enrollSecret");
        if (!Long.valueOf(1).equals(body.get("schemaVersion")) || !(id instanceof String) || !(secret instanceof String)
                || !canonicalUuid((String) id) || !((String) secret).matches("[a-f0-9]{64}")) throw new Reject(400, "INVALID_REQUEST");
        Device device = devicesById.get(id);
        if (device != null && !device.secret.equals(secret)) throw new Reject(401, "ENROLLMENT_REJECTED");
        if (device == null) {
            byte[] token = new byte[32];
            random.nextBytes(token);
            device = new Device((String) id, (String) secret, hex(token));
            devicesById.put(device.id, device);
            devicesByToken.put(device.token, device);
        }
        long now = System.currentTimeMillis();
        device.validUntilMs = now + PAIRING_MS;
        List<Object> pins = new ArrayList<>();
        pins.add(spkiSha256);
        byte[] payload = Json.write(obj("schemaVersion", 1, "issuedAtMs", now, "enrollmentExpiresAtMs", now + ENROL_WINDOW_MS,
                "validUntilMs", device.validUntilMs, "baseUrl", baseUrl, "deviceId", device.id, "token", device.token,
                "spkiSha256", pins)).getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(envelopeKey);
        signer.update(payload);
        return Reply.json(obj("schemaVersion", 1, "payloadBase64", Base64.getEncoder().encodeToString(payload),
                "signatureBase64", Base64.getEncoder().encodeToString(signer.sign())));
    }

    /** The device of the bearer token; a body deviceId not bound to it is refused like an unknown token. */
    Device device(HttpExchange exchange, Map<String, Object> body) throws Reject {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = authorization != null && authorization.startsWith("Bearer ")
                ? devicesByToken.get(authorization.substring(7)) : null;
        if (device == null || device.validUntilMs <= System.currentTimeMillis() || !device.id.equals(body.get("deviceId")))
            throw new Reject(401, "DEVICE_AUTH_REJECTED");
        return device;
    }

    // ---- free node leases ----

    /** One node: a loopback TCP listener standing for its shadowsocks endpoint, and its check record. */
    final class Node {
        final String country, nodeId, publicId, config, configRevision;
        final ServerSocket listener;
        long samples, successes, firstCheckedAt, lastCheckedAt, verifiedAt;
        boolean lastOk;
        final ArrayList<Long> latencies = new ArrayList<>();

        Node(String country, String nodeId, String publicId, InetAddress loopback, String password) throws Exception {
            this.country = country; this.nodeId = nodeId; this.publicId = publicId;
            listener = new ServerSocket(0, 50, loopback);
            Thread acceptor = new Thread(() -> {
                while (!listener.isClosed()) try { listener.accept().close(); } catch (IOException ignored) {}
            }, "stand-in-node-" + nodeId);
            acceptor.setDaemon(true);
            acceptor.start();
            config = Json.write(obj("server", loopback.getHostAddress(), "server_port", (long) listener.getLocalPort(),
                    "method", "chacha20-ietf-poly1305", "password", password));
            configRevision = "r" + sha256Hex(config.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        }

        /** Connects once to the listener and records the outcome and its time. */
        void check() {
            long started = System.nanoTime(), now = System.currentTimeMillis();
            boolean ok;
            try (Socket socket = new Socket()) {
                socket.connect(listener.getLocalSocketAddress(), 2_000);
                ok = true;
            } catch (IOException failed) { ok = false; }
            if (samples == 0) firstCheckedAt = now;
            samples++;
            lastCheckedAt = now;
            lastOk = ok;
            if (ok) {
                successes++;
                verifiedAt = now;
                latencies.add((System.nanoTime() - started) / 1_000_000L);
                if (latencies.size() > 20) latencies.remove(0);
            }
        }

        long p95() {
            ArrayList<Long> sorted = new ArrayList<>(latencies);
            sorted.sort(null);
            return sorted.isEmpty() ? 0 : sorted.get((int) Math.ceil(sorted.size() * 0.95) - 1);
        }
    }

    /** Checks every node, builds the catalog from the outcomes, and leases the requested country's node. */
    Reply lease(Map<String, Object> body) throws Exception {
        Object country = body.get("countryCode");
        Node node = country instanceof String ? nodes.get(country) : null;
        if (node == null) throw new Reject(400, "COUNTRY_UNSUPPORTED");
        List<Object> countries = new ArrayList<>();
        StringBuilder revisions = new StringBuilder();
        for (Node each : nodes.values()) {
            each.check();
            revisions.append(each.nodeId).append(':').append(each.configRevision).append('\n');
            Object primary = null;
            if (each.lastOk) primary = obj("nodeId", each.nodeId, "protocol", "shadowsocks", "configRevision", each.configRevision,
                    "verifiedAt", iso(each.verifiedAt), "metrics", obj("sampleCount", each.samples, "successCount", each.successes,
                    "successRate", (double) each.successes / each.samples, "p95LatencyMs", each.p95(), "throughputMbps", null,
                    "throughputMeasured", false, "firstCheckedAt", iso(each.firstCheckedAt), "lastCheckedAt", iso(each.lastCheckedAt)));
            countries.add(obj("countryCode", each.country, "status", each.lastOk ? "available" : "unavailable", "primary", primary));
        }
        if (!node.lastOk) throw new Reject(503, "NO_QUALIFIED_NODE");
        long now = System.currentTimeMillis();
        Map<String, Object> catalog = obj("generation", "g" + sha256Hex(revisions.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16),
                "contentHash", sha256Hex(Json.write(countries).getBytes(StandardCharsets.UTF_8)),
                "generatedAt", iso(now), "expiresAt", iso(now + LEASE_MS), "countries", countries);
        return Reply.json(obj("schemaVersion", 1, "countryCode", node.country, "nodeId", node.nodeId, "publicId", node.publicId,
                "protocol", "shadowsocks", "configJsonBase64", Base64.getEncoder().encodeToString(node.config.getBytes(StandardCharsets.UTF_8)),
                "issuedAtMs", now, "expiresAtMs", now + LEASE_MS, "catalog", catalog));
    }

    // ---- accounts ----

    static final class Account {
        final String id, publicUid, username, inviteCode, invitedBy, salt;
        String passwordHash, recoveryHash, avatarId = "";
        Account(String id, String publicUid, String username, String inviteCode, String invitedBy, String salt) {
            this.id = id; this.publicUid = publicUid; this.username = username; this.inviteCode = inviteCode;
            this.invitedBy = invitedBy; this.salt = salt;
        }
    }

    static final class Session {
        final String token, deviceId; final Account account; final long expiresAtMs;
        Session(String token, String deviceId, Account account, long expiresAtMs) {
            this.token = token; this.deviceId = deviceId; this.account = account; this.expiresAtMs = expiresAtMs;
        }
    }

    /** The session named by X-Account-Session: absent gives null (or 401 when required). */
    Session session(HttpExchange exchange, Device device, boolean required) throws Reject {
        String token = exchange.getRequestHeaders().getFirst("X-Account-Session");
        if (token == null) {
            if (required) throw new Reject(401, "ACCOUNT_SESSION_INVALID");
            return null;
        }
        Session session = sessions.get(token);
        if (session == null || !session.deviceId.equals(device.id)) throw new Reject(401, "ACCOUNT_SESSION_INVALID");
        if (session.expiresAtMs <= System.currentTimeMillis()) {
            sessions.remove(token);
            throw new Reject(401, "ACCOUNT_SESSION_EXPIRED");
        }
        return session;
    }

    Reply account(HttpExchange exchange, Device device, String path, Map<String, Object> body) throws Exception {
        String operation = path.startsWith("/v1/referral/") ? "referral_" + path.substring("/v1/referral/".length())
                : path.substring("/v1/account/".length());
        switch (operation) {
            case "register": {
                String username = username(body.get("username"));
                String password = password(body.get("password"), "INVALID_REQUEST");
                Object invite = body.get("inviteCode");
                Account inviter = null;
                if (invite != null) {
                    for (Account each : accounts.values()) if (each.inviteCode.equals(invite)) inviter = each;
                    if (inviter == null) throw new Reject(400, "INVALID_INVITE_CODE");
                }
                if (accounts.containsKey(username.toLowerCase())) throw new Reject(409, "USERNAME_UNAVAILABLE");
                String inviteCode;
                do inviteCode = code(12); while (inviteCodeTaken(inviteCode));
                Account account = new Account("acct_" + token(16), "u" + token(8), username, inviteCode,
                        inviter == null ? null : inviter.id, token(16));
                account.passwordHash = hash(account.salt, password);
                String recovery = code(32);
                account.recoveryHash = hash(account.salt, recovery);
                accounts.put(username.toLowerCase(), account);
                return Reply.json(obj("schemaVersion", 1, "session", newSession(device, account), "state", state(account),
                        "recoveryCode", recovery));
            }
            case "login": {
                // Wrong passwords answer 400 (the client takes INVALID_CREDENTIALS with 400 or 401): the
                // JDK's HttpURLConnection hides the body of a 401 sent to a fixed-length streaming request.
                Account account = accounts.get(String.valueOf(body.get("username")).toLowerCase());
                if (account == null || !(body.get("password") instanceof String)
                        || !account.passwordHash.equals(hash(account.salt, (String) body.get("password"))))
                    throw new Reject(400, "INVALID_CREDENTIALS");
                return Reply.json(obj("schemaVersion", 1, "session", newSession(device, account), "state", state(account)));
            }
            case "password/reset": {
                Account account = accounts.get(String.valueOf(body.get("username")).toLowerCase());
                Object code = body.get("recoveryCode");
                if (account == null || account.recoveryHash == null || !(code instanceof String)
                        || !account.recoveryHash.equals(hash(account.salt, (String) code))) throw new Reject(400, "INVALID_RECOVERY");
                account.passwordHash = hash(account.salt, password(body.get("newPassword"), "INVALID_PASSWORD"));
                account.recoveryHash = null;
                sessions.values().removeIf(each -> each.account == account);
                return Reply.json(state(null));
            }
            default:
        }
        Session session = session(exchange, device, false);
        switch (operation) {
            case "status":
            case "referral_status":
                return Reply.json(state(session == null ? null : session.account));
            case "logout":
                if (session != null) sessions.remove(session.token);
                return Reply.json(state(null));
            default:
        }
        if (session == null) throw new Reject(401, "ACCOUNT_SESSION_INVALID");
        Account account = session.account;
        switch (operation) {
            case "password/change": {
                if (!(body.get("oldPassword") instanceof String)
                        || !account.passwordHash.equals(hash(account.salt, (String) body.get("oldPassword"))))
                    throw new Reject(400, "INVALID_CREDENTIALS");
                account.passwordHash = hash(account.salt, password(body.get("newPassword"), "INVALID_PASSWORD"));
                sessions.values().removeIf(each -> each.account == account);
                return Reply.json(obj("schemaVersion", 1, "session", newSession(device, account), "state", state(account)));
            }
            case "recovery/generate": {
                if (!(body.get("password") instanceof String) || !account.passwordHash.equals(hash(account.salt, (String) body.get("password"))))
                    throw new Reject(400, "INVALID_CREDENTIALS");
                String recovery = code(32);
                account.recoveryHash = hash(account.salt, recovery);
                return Reply.json(obj("schemaVersion", 1, "state", state(account), "recoveryCode", recovery));
            }
            case "avatar": {
                Object avatar = body.get("avatarId");
                if (!(avatar instanceof String) || !((String) avatar).matches("[a-z][a-z0-9-]{0,31}")) throw new Reject(400, "INVALID_REQUEST");
                account.avatarId = (String) avatar;
                return Reply.json(state(account));
            }
            case "referral_commissions":
                // Commissions come only from paid orders, which this stand-in never takes.
                return Reply.json(obj("schemaVersion", 1, "records", new ArrayList<>(), "nextCursor", null));
            case "redeem":
                throw new Reject(400, "REDEEM_DISABLED");
            default:
                throw new Reject(404, "NOT_FOUND");
        }
    }

    Map<String, Object> newSession(Device device, Account account) {
        Session session = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32)), device.id, account,
                System.currentTimeMillis() + SESSION_MS);
        sessions.put(session.token, session);
        return obj("token", session.token, "accountId", account.id, "expiresAtMs", session.expiresAtMs);
    }

    /** The account state: signed out (all null) or the account with its referral agent record. */
    Map<String, Object> state(Account account) {
        if (account == null) return obj("schemaVersion", 1, "account", null, "agent", null, "wallet", null, "inviteUrl", null);
        long invites = 0;
        for (Account each : accounts.values()) if (account.id.equals(each.invitedBy)) invites++;
        // An invitee qualifies by buying a membership, which this stand-in never sells.
        long qualified = 0;
        String[] tiers = {"bronze", "platinum", "gold", "supreme"};
        long[] rates = {1_500, 3_000, 4_000, 5_500}, thresholds = {10, 100, 1_000};
        int tier = 0;
        while (tier < 3 && qualified >= thresholds[tier]) tier++;
        return obj("schemaVersion", 1,
                "account", obj("publicUid", account.publicUid, "username", account.username, "inviteCode", account.inviteCode,
                        "avatarId", account.avatarId),
                "agent", obj("tier", tiers[tier], "rateBps", rates[tier], "nextTier", tier < 3 ? tiers[tier + 1] : null,
                        "nextThreshold", tier < 3 ? thresholds[tier] : null, "qualifiedCount", qualified,
                        "registeredInvites", invites, "lifetimeQualified", false),
                "wallet", null, "inviteUrl", null);
    }

    boolean inviteCodeTaken(String code) {
        for (Account each : accounts.values()) if (each.inviteCode.equals(code)) return true;
        return false;
    }

    static String username(Object value) throws Reject {
        if (!(value instanceof String) || !((String) value).matches("[A-Za-z0-9]{6,20}")) throw new Reject(400, "INVALID_REQUEST");
        return (String) value;
    }

    static String password(Object value, String code) throws Reject {
        if (!(value instanceof String)) throw new Reject(400, code);
        String password = (String) value;
        int characters = password.codePointCount(0, password.length());
        if (characters < 8 || characters > 128 || password.getBytes(StandardCharsets.UTF_8).length > 512) throw new Reject(422, code);
        return password;
    }

    static String hash(String salt, String secret) throws Exception {
        return sha256Hex((salt + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    // ---- membership (unpaid), points ----

    Reply membership(HttpExchange exchange, Device device, String operation) throws Exception {
        if ("catalog".equals(operation)) {
            List<Object> plans = new ArrayList<>();
            for (Object[] plan : PLANS) {
                boolean lifetime = (Integer) plan[3] == 0;
                plans.add(obj("id", plan[0], "amountMinor", plan[1], "label", plan[2], "months", lifetime ? null : plan[3],
                        "lifetime", lifetime, "tier", lifetime ? "supreme" : "diamond"));
            }
            return Reply.json(obj("schemaVersion", 1, "accountBinding", "account", "currency", "CNY", "issuerOrigin", baseUrl,
                    "plans", plans, "channels", new ArrayList<>(), "paymentReady", false));
        }
        session(exchange, device, false);
        switch (operation) {
            case "status":
                return Reply.json(obj("schemaVersion", 1, "serverTimeMs", System.currentTimeMillis(), "accountBinding", "account",
                        "membership", obj("active", false, "lifetime", false, "tier", "free", "expiresAtMs", null)));
            case "order/create": throw new Reject(503, "PAYMENT_UNAVAILABLE");
            case "order/status": throw new Reject(404, "ORDER_NOT_FOUND");
            case "skin": throw new Reject(403, "MEMBERSHIP_REQUIRED");
            default: throw new Reject(404, "NOT_FOUND");
        }
    }

    Reply points(HttpExchange exchange, Device device, String method, Map<String, Object> body) throws Reject {
        session(exchange, device, true);
        if (!method.matches("[a-z][a-z0-9_]{0,31}") || !(body.get("payload") instanceof Map)) throw new Reject(400, "POINTS_INVALID_REQUEST");
        // Points are earned only through paid features, which this stand-in never grants.
        if ("status".equals(method)) return Reply.json(obj("schemaVersion", 1, "balance", 0L, "records", new ArrayList<>()));
        throw new Reject(404, "POINTS_UNSUPPORTED");
    }

    // ---- small helpers ----

    static Map<String, Object> navItem(String name, String url, String icon) {
        return obj("name", name, "url", url, "icon", icon);
    }

    static Map<String, Object> obj(Object... pairs) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static boolean canonicalUuid(String value) {
        try { return UUID.fromString(value).toString().equals(value); } catch (IllegalArgumentException e) { return false; }
    }

    static String iso(long ms) { return Instant.ofEpochMilli(ms).toString(); }

    byte[] bytes(int n) { byte[] value = new byte[n]; random.nextBytes(value); return value; }

    String token(int n) { return hex(bytes(n)); }

    String code(int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(BASE32.charAt(random.nextInt(32)));
        return out.toString();
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }

    static String sha256Hex(byte[] value) throws java.security.NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /** Minimal JSON: objects as LinkedHashMap (duplicate keys refused), arrays as List, integers as Long, null as null. */
    static final class Json {
        final String text;
        int at;

        Json(String text) { this.text = text; }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value(0);
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("json");
            return value;
        }

        Object value(int depth) {
            space();
            if (depth > 16 || at >= text.length()) throw new IllegalArgumentException("json");
            char first = text.charAt(at);
            if (first == '{') {
                at++;
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                if (eat('}')) return map;
                do {
                    space();
                    String key = string();
                    if (map.containsKey(key) || !eat(':')) throw new IllegalArgumentException("json");
                    map.put(key, value(depth + 1));
                } while (eat(','));
                if (!eat('}')) throw new IllegalArgumentException("json");
                return map;
            }
            if (first == '[') {
                at++;
                ArrayList<Object> list = new ArrayList<>();
                if (eat(']')) return list;
                do list.add(value(depth + 1)); while (eat(','));
                if (!eat(']')) throw new IllegalArgumentException("json");
                return list;
            }
            if (first == '"') return string();
            for (String literal : new String[] {"true", "false", "null"}) if (text.startsWith(literal, at)) {
                at += literal.length();
                return literal.equals("null") ? null : Boolean.valueOf(literal);
            }
            java.util.regex.Matcher number = java.util.regex.Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
                    .matcher(text).region(at, text.length());
            if (!number.lookingAt()) throw new IllegalArgumentException("json");
            at = number.end();
            if (number.group(1) == null && number.group(2) == null) {
                try { return Long.parseLong(number.group()); } catch (NumberFormatException ignored) {}
            }
            return Double.parseDouble(number.group());
        }

        String string() {
            if (at >= text.length() || text.charAt(at++) != '"') throw new IllegalArgumentException("json");
            StringBuilder out = new StringBuilder();
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw new IllegalArgumentException("json");
                if (c != '\\') { out.append(c); continue; }
                if (at >= text.length()) break;
                char e = text.charAt(at++);
                int simple = "\"\\/bfnrt".indexOf(e);
                if (simple >= 0) out.append("\"\\/\b\f\n\r\t".charAt(simple));
                else if (e == 'u' && at + 4 <= text.length()) { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                else throw new IllegalArgumentException("json");
            }
            throw new IllegalArgumentException("json");
        }

        boolean eat(char expected) {
            space();
            if (at < text.length() && text.charAt(at) == expected) { at++; return true; }
            return false;
        }

        void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        static void write(StringBuilder out, Object value) {
            if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    quote(out, (String) entry.getKey());
                    out.append(':');
                    write(out, entry.getValue());
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                for (int i = 0; i < ((List<?>) value).size(); i++) {
                    if (i > 0) out.append(',');
                    write(out, ((List<?>) value).get(i));
                }
                out.append(']');
            } else if (value instanceof String) quote(out, (String) value);
            else if (value instanceof Double && (Double) value == Math.rint((Double) value)) out.append(((Double) value).longValue());
            else out.append(value); // null, Boolean, Integer, Long, Double (finite)
        }

        static void quote(StringBuilder out, String value) {
            out.append('"');
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
