/*
 * Keeps a managed-node lease current by POSTing to a paired server over the physical (non-VPN)
 * network, storing each answer in ManagedNodeRepository and scheduling the next refresh from the
 * lease lifetime. A generation counter, guarded by the object monitor, ties each refresh's io
 * task, deadline timer and open connection together, so cancellation, timeout, a country switch or
 * close make stale work return without touching state. After a sync, a probe round fetches leases
 * to learn endpoints for every available country, then times TCP connects on a worker pool. A
 * separate paid probe measures paid-line endpoints and is tied to account revision, directory
 * version and network epoch. Listeners are told of every change, and snapshots expose sync state
 * as JSON.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One live instance is shared through acquire; it closes itself when the last listener leaves
 * while the VPN service is not running.
 */
final class ManagedNodeSynchronizer implements AutoCloseable {
    /**
     * Guarded by the class lock in acquire; a closed instance stays here until the next acquire
     * replaces it.
     */
    public static ManagedNodeSynchronizer instance;
    public final Context context;
    public final ManagedNodeRepository repository;
    /**
     * Single thread, so deadlines, scheduled refreshes and post-timeout notifications run one
     * after another.
     */
    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Single thread, so at most one refresh body runs at a time.
     */
    public final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Serializes probe rounds; the four workers below run the connect measurements for both normal
     * and paid probes.
     */
    public final ExecutorService probeCoordinator =
            Executors.newSingleThreadExecutor();
    public final ExecutorService probeWorkers = Executors.newFixedThreadPool(4);
    /**
     * Guarded by this; notifyListeners copies it under the lock before running anything.
     */
    public final HashSet<Runnable> listeners = new HashSet<>();
    /**
     * Latest known host and port per country, filled from the installed entry and from lease
     * fetches during probing; written from the io and coordinator threads.
     */
    public final ConcurrentHashMap<String, Endpoint> endpoints =
            new ConcurrentHashMap<>();
    /**
     * Latest measurement per country; pauseForPaid clears it.
     */
    public final ConcurrentHashMap<String, ProbeMeasurement> probeResults =
            new ConcurrentHashMap<>();
    public final SharedPreferences preparationHistory;
    /**
     * Each triggerProbe increments this; a round that sees a different value stops at its next
     * check.
     */
    public final AtomicLong probeGen = new AtomicLong();
    /**
     * The current paid round; replaced by probePaid and nulled when it no longer matches.
     */
    public volatile PaidProbe paidProbe;
    public volatile long lastProbeAtMs;
    public volatile boolean probing;
    public boolean preparedBefore;
    /**
     * The state takes the values starting, syncing, ready, waiting, retrying, paused_paid and
     * closed, set across the methods below.
     */
    public String state = "starting", error = "", targetCountry = "HK";
    /**
     * Every refresh, cancellation, timeout and close increments generation, so a task holding an
     * older value fails valid(); nextDue is the wall-clock time of the next scheduled refresh, or
     * 0 when none is pending.
     */
    public long generation, lastSuccess, nextDue;
    /**
     * failures counts consecutive failures for backoff and is reset to 0 on success.
     */
    public int successes, failures;
    public volatile boolean closed, loading;
    public volatile boolean suppressedForPaid;
    /**
     * The lease request of the running refresh, exposed so cancellation and timeout can disconnect
     * it; probe fetches never set it.
     */
    public HttpsURLConnection connection;
    /**
     * flight is the io task of the running refresh; due is the pending scheduled refresh; deadline
     * is that refresh's total timeout.
     */
    public Future<?> flight;
    public ScheduledFuture<?> due, deadline;
    /**
     * The pairing from the last refresh, reused by probe rounds so they don't load it again.
     */
    public Pairing pairing;

    /**
     * An existing node cache file counts as a past preparation, and the flag is persisted so later
     * starts read it directly. The installed entry's endpoint is recorded first so probes have one
     * before any fetch. The instance then either starts paused, when the membership decision is 2,
     * or begins a refresh at once.
     */
    public ManagedNodeSynchronizer(Context context) {
        this.context = context.getApplicationContext();
        preparationHistory =
                this.context.getSharedPreferences(PREPARATION_PREFERENCES, Context.MODE_PRIVATE);
        preparedBefore = preparationHistory.getBoolean("completed", false);
        if (new File(this.context.getNoBackupFilesDir(), "managed-node-cache.bin").isFile()
                && !preparedBefore) {
            preparedBefore = true;
            preparationHistory.edit().putBoolean("completed", true).apply();
        }
        repository = new ManagedNodeRepository(this.context);
        recordEndpoint(repository.entry());
        if (AccountMembershipState.decision(AccountSessionStore.REVISION.get(),
                SystemClock.elapsedRealtime()) == 2) {
            suppressedForPaid = true;
            state = "paused_paid";
        } else refresh();
    }

    /**
     * Synchronized on the class so two callers never build two instances; a closed instance is
     * replaced, so callers should acquire again after close rather than keep an old reference.
     */
    public static synchronized ManagedNodeSynchronizer acquire(Context context) {
        if (instance == null || instance.closed)
            instance = new ManagedNodeSynchronizer(context);
        return instance;
    }

    /**
     * Picks the underlay from parallel arrays and returns 0 when nothing qualifies. Example:
     * handles {10,20,30}, usable all true, validated {false,true,true}, rank {1,2,2}, active 10:
     * validated networks exist, so 10 is dropped; 20 becomes best with rank 2, and 30 ties on rank
     * but has the higher handle, so the result is 20. Arrays of different lengths throw
     * IllegalArgumentException.
     */
    public static long choosePhysicalHandle(long active, long[] handles, boolean[] usable,
            int[] rank, boolean[] validated) {
        if (handles.length != usable.length || handles.length != rank.length
                || handles.length != validated.length)
            throw new IllegalArgumentException("managed_network_shape");
        // When any usable network is validated, only validated networks are considered.
        boolean hasValidatedNetwork = false;
        for (int i = 0; i < handles.length; i++)
            if (usable[i] && validated[i]) hasValidatedNetwork = true;
        // Cloned so the caller's usable array is left unchanged.
        boolean[] allowed = usable.clone();
        if (hasValidatedNetwork) for (int i = 0; i < allowed.length; i++)
            allowed[i] = allowed[i] && validated[i];
        if (handles.length != allowed.length || handles.length != rank.length)
            throw new IllegalArgumentException("managed_network_shape");
        // Prefer the default-route network when it is an allowed underlay; otherwise
        // take the highest rank, breaking ties by the lowest handle.
        for (int i = 0; i < handles.length; i++)
            if (allowed[i] && handles[i] == active && handles[i] > 0) return active;
        long best = 0; int bestRank = Integer.MIN_VALUE;
        for (int i = 0; i < handles.length; i++) {
            // Handles of 0 or less are never chosen, so 0 can serve as the no-candidate result.
            if (!allowed[i] || handles[i] <= 0) continue;
            // The first allowed network seeds best; after that a higher rank wins, and an equal
            // rank wins only with a smaller handle.
            if (best == 0 || rank[i] > bestRank || rank[i] == bestRank && handles[i] < best)
                { best = handles[i]; bestRank = rank[i]; }
        }
        return best;
    }

    // Coordinates synchronization, probing, and network selection.

    private static final String PREPARATION_PREFERENCES = "managed-preparation";
    /**
     * CONNECT and READ bound each socket step; TOTAL bounds a whole refresh through the deadline;
     * PROBE bounds one TCP connect; VALIDATION_WAIT is how long the coordinator waits on each
     * probe future; the floors shape the refresh delay.
     */
    private static final long CONNECT_TIMEOUT_MS = 6_000, READ_TIMEOUT_MS = 6_000,
            TOTAL_TIMEOUT_MS = 12_000, PROBE_TIMEOUT_MS = 2_500, VALIDATION_WAIT_MS = 4_000,
            MIN_REFRESH_DELAY_MS = 1_000,
            CRITICAL_REFRESH_FLOOR_MS = 30_000, LONG_LEASE_REFRESH_FLOOR_MS = 300_000,
            PROBE_LEASE_INTERVAL_MS = 25_000, PAID_PROBE_FIRST_ACK_TIMEOUT_MS = 1_000,
            PAID_PROBE_ACK_TIMEOUT_MS = 25_000;
    /**
     * 131072 bytes; fetch aborts a lease response once its buffer grows past this.
     */
    private static final int MAX_RESPONSE = 128 * 1024;

    /**
     * A stale revision is rejected. Any nonzero membership decision answers directly, true only
     * for 2. A decision of 0 falls back to whether the running VPN session holds a current paid
     * grant, and no session id means false.
     */
    public static boolean paidProbeAllowed(long revision) {
        if (revision != AccountSessionStore.REVISION.get()) return false;
        int decision = AccountMembershipState.decision(revision, SystemClock.elapsedRealtime());
        if (decision != 0) return decision == 2;
        long sessionId = SsVpnService.sessionSnapshot().optLong("sessionId", 0L);
        PaidAccessClient.Grant grant = sessionId > 0
                ? SsVpnService.borrowPaidGrant(sessionId) : null;
        return grant != null && grant.current();
    }

    /**
     * Callers must hold the monitor. The pending scheduled refresh is always cancelled, but the
     * running parts only while loading. Incrementing generation makes the io task's next valid()
     * check fail, so it returns without writing state. The state string is left for the caller to
     * set.
     */
    public void cancelInFlightLocked() {
        if (due != null) { due.cancel(false); due = null; }
        if (!loading) return;
        generation++; loading = false;
        if (connection != null) connection.disconnect(); connection = null;
        if (flight != null) flight.cancel(true);
        if (deadline != null) { deadline.cancel(false); deadline = null; }
    }

    /**
     * Workers of the dropped round fail paidProbeCurrent and discard their readings.
     */
    public synchronized void cancelPaidProbe() {
        if (paidProbe != null) {
            paidProbe = null;
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true; generation++; loading = false;
        if (connection != null) connection.disconnect(); connection = null;
        if (flight != null) flight.cancel(true);
        if (due != null) due.cancel(false);
        if (deadline != null) deadline.cancel(false);
        probeGen.incrementAndGet(); probing = false; listeners.clear();
        io.shutdownNow(); probeCoordinator.shutdownNow(); probeWorkers.shutdownNow();
        timer.shutdownNow(); state = "closed";
    }

    /**
     * With lifecycle true (the refresh path), the generation is checked before and during the
     * exchange and the connection is published for cancellation. Probes pass false with generation
     * 0, so no checks run and nothing is published. It returns the body as UTF-8, or throws
     * SyncFailure with a code for non-200 answers, size overflow or cancellation.
     */
    public String fetch(Pairing p, long generation, String country, boolean lifecycle)
        throws Exception {
        URL origin = new URL(p.baseUrl + "/v1/managed-node/lease");
        HttpsURLConnection candidate;
        // Bind to the physical underlying network rather than the VPN.
        candidate = (HttpsURLConnection) physicalNetwork().openConnection(origin);
        try {
            synchronized (this) {
                // Checked before publishing, so a refresh that was already cancelled never leaves
                // its connection in the field.
                if (lifecycle && !valid(generation)) throw new SyncFailure("managed_sync_cancelled");
                // Expose the connection so cancellation can disconnect it.
                if (lifecycle) connection = candidate;
            }
            // TLS trust comes from the pairing's pinned context, and the default hostname check
            // still applies on top of it.
            candidate.setSSLSocketFactory(p.ssl.getSocketFactory());
            candidate.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            // Redirects are not followed, so the request and its bearer token go only to the
            // pairing's origin.
            candidate.setInstanceFollowRedirects(false);
            // These bound each socket step only; the 12-second total applies through the refresh
            // deadline, not here.
            candidate.setConnectTimeout((int) CONNECT_TIMEOUT_MS);
            candidate.setReadTimeout((int) READ_TIMEOUT_MS);
            candidate.setRequestMethod("POST");
            candidate.setDoOutput(true);
            candidate.setRequestProperty("Authorization", "Bearer " + p.token);
            candidate.setRequestProperty("Content-Type", "application/json");
            XygClientHeaders.apply(candidate);
            AccountSessionStore.Session managedUserSession = null;
            // Any failure reading the account session is ignored, and the request goes out without
            // the session header.
            try { managedUserSession = new AccountSessionStore(context).valid(); }
            catch (Exception ignored) { managedUserSession = null; }
            if (managedUserSession != null
                && (("https://" + BuildConfig.XYG_HK_HOST).equals(p.baseUrl)
                    || ("https://" + BuildConfig.XYG_HK_HOST + ":443").equals(p.baseUrl))) {
                // The account session is attached only for the primary managed server.
                candidate.setRequestProperty("X-Account-Session", managedUserSession.token);
            }
            // A fresh random requestId is made on every call, so retries never reuse one.
            byte[] body = new JSONObject().put("countryCode", country)
                .put("deviceId", p.deviceId)
                .put("requestId", UUID.randomUUID().toString())
                .toString().getBytes(StandardCharsets.UTF_8);
            // Sets an exact Content-Length for the body written next.
            candidate.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = candidate.getOutputStream()) { output.write(body); }
            int code = candidate.getResponseCode();
            // Maps 400, 401, 403 and 503 to specific codes and every other non-200 to
            // managed_http_rejected; finishFailure treats the 403 code as a pause rather than a
            // retry.
            if (code != HttpsURLConnection.HTTP_OK) throw new SyncFailure(switch (code) {
                case HttpsURLConnection.HTTP_BAD_REQUEST -> "managed_country_unsupported";
                case HttpsURLConnection.HTTP_UNAUTHORIZED -> "managed_auth_rejected";
                case HttpsURLConnection.HTTP_FORBIDDEN -> "managed_paid_tier_forbidden";
                case HttpsURLConnection.HTTP_UNAVAILABLE -> "managed_no_qualified_winner";
                default -> "managed_http_rejected";
            });
            try (InputStream input = candidate.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096]; int read;
                // The generation is checked after every chunk, so a cancelled refresh stops
                // reading mid-body.
                while ((read = input.read(chunk)) != -1) {
                    synchronized (this) {
                        if (lifecycle && !valid(generation)) throw new SyncFailure("managed_sync_cancelled");
                    }
                    output.write(chunk, 0, read);
                    // Checked after writing, so reading stops at the first chunk that takes the
                    // total past 131072 bytes.
                    if (output.size() > MAX_RESPONSE) throw new SyncFailure("managed_size");
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { candidate.disconnect();
            synchronized (this) { if (lifecycle && connection == candidate) connection = null; } }
    }

    /**
     * Runs holding the monitor, from the refresh catch or from timeout. The 403 code pauses
     * without scheduling. Otherwise the delay is 1 s shifted by failures minus 1, with the shift
     * capped at 6 and the result capped at 60 s: 1, 2, 4, 8, 16, 32 s, then 64 s capped to 60 s.
     */
    public synchronized void finishFailure(String message) {
        loading = false; if (deadline != null) deadline.cancel(false); connection = null; error = message;
        // A paid-tier rejection pauses syncing instead of scheduling a retry.
        if ("managed_paid_tier_forbidden".equals(message)) { state = "paused_paid"; nextDue = 0; return; }
        // waiting means nothing is installed; retrying means an older entry is still kept.
        state = repository.entry() == null ? "waiting" : "retrying";
        failures++;
        // Enrollment retries stop after three consecutive failures; everything else
        // backs off exponentially up to one minute.
        if ("managed_enrollment_retry".equals(message) && failures >= 3) { nextDue = 0; return; }
        schedule(Math.min(60_000, 1_000L << Math.min(6, Math.max(0, failures - 1))));
    }

    /**
     * Sources in order: migration first, then the stored public pairing, then enrollment on
     * non-debuggable builds. Debuggable builds then try the inbox file, the in-memory pairing, the
     * cache file and finally enrollment.
     */
    public Pairing loadPairing() throws SyncFailure, IOException, URISyntaxException,
        GeneralSecurityException, JSONException {
        ManagedPairingMigration.run(context, repository);
        File publicPairing = new File(context.getNoBackupFilesDir(),
                "managed-public-pairing.bin");
        // A stored public pairing takes precedence over every other source.
        if (publicPairing.isFile())
            return ManagedPublicBootstrap.parse(context, repository.readSecret(publicPairing), false);
        // Non-debuggable builds always go through device enrollment.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return ManagedDeviceEnrollment.ensure(context);
        // The inbox content is copied into the cache file so it is still found after the inbox is
        // deleted.
        File debugInbox = new File(context.getFilesDir(), "managed-service-inbox.json");
        if (debugInbox.isFile()) {
            try {
                String inbox = new String(ManagedNodeRepository.read(debugInbox),
                    StandardCharsets.UTF_8);
                Pairing parsed = Pairing.parse(inbox);
                repository.writeSecret("managed-service-cache.bin", inbox);
                return parsed;
            } finally {
                // The inbox is deleted whether or not the import succeeded.
                if (!debugInbox.delete()) throw new SyncFailure("managed_pairing_delete_failed");
            }
        }
        // The pairing kept from an earlier refresh is preferred over reading the cache file again.
        if (pairing != null) return pairing;
        File cache = new File(context.getNoBackupFilesDir(), "managed-service-cache.bin");
        if (cache.isFile())
            return Pairing.parse(repository.readSecret(cache));
        return ManagedDeviceEnrollment.ensure(context);
    }

    public synchronized boolean loading() { return loading; }

    /**
     * The list is copied under the lock and run outside it, so listeners may subscribe or
     * unsubscribe while running. Runtime exceptions are swallowed so one listener cannot stop the
     * rest.
     */
    public void notifyListeners() {
        Runnable[] current;
        synchronized (this) { current = listeners.toArray(new Runnable[0]); }
        for (Runnable listener : current) try { listener.run(); } catch (RuntimeException ignored) {}
    }

    /**
     * The identity check rejects any round that has since been replaced; a round that no longer
     * matches or is no longer allowed is also cleared from the field.
     */
    public synchronized boolean paidProbeCurrent(PaidProbe active) {
        if (closed || paidProbe != active) return false;
        if (!active.matches(AccountSessionStore.REVISION.get(),
                PaidLineDirectory.version(context), active.epoch)
                || !paidProbeAllowed(active.revision)) {
            paidProbe = null;
            return false;
        }
        return true;
    }

    /**
     * True while the round still lacks readings and remains valid; unlike paidProbeCurrent, it
     * never clears the field.
     */
    public synchronized boolean paidProbing() {
        PaidProbe active = paidProbe;
        return active != null && active.readings.size() < active.total
            && active.matches(AccountSessionStore.REVISION.get(),
                PaidLineDirectory.version(context), active.epoch)
            && paidProbeAllowed(active.revision);
    }

    /**
     * No method in this class clears suppressedForPaid, and while it is set, refresh,
     * refreshForCountry and both probe triggers return early. Incrementing probeGen stops a
     * running round at its next check, and clearing the results with lastProbeAtMs 0 leaves
     * nothing stale to show.
     */
    public synchronized void pauseForPaid() {
        if (closed || suppressedForPaid) return;
        suppressedForPaid = true;
        cancelInFlightLocked();
        probeGen.incrementAndGet();
        if (probing) { probing = false; notifyListeners(); }
        probeResults.clear();
        lastProbeAtMs = 0;
        state = "paused_paid";
        error = "";
        notifyListeners();
    }

    /**
     * Builds the parallel arrays for choosePhysicalHandle from every network the system reports.
     * Wi-Fi ranks 2 and everything else 1. A network counts as usable only with link properties
     * and the internet and not-VPN capabilities, and without a VPN transport. Missing capabilities
     * make a network unusable and unvalidated.
     */
    public Network physicalNetwork() throws SyncFailure {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (manager == null) throw new SyncFailure("managed_physical_network_unavailable");
        Network active = manager.getActiveNetwork();
        Network[] networks = manager.getAllNetworks();
        long[] handles = new long[networks.length]; boolean[] usable = new boolean[networks.length];
        boolean[] validated = new boolean[networks.length];
        int[] rank = new int[networks.length];
        for (int i = 0; i < networks.length; i++) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(networks[i]);
            handles[i] = networks[i].getNetworkHandle();
            rank[i] = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ? 2 : 1;
            validated[i] = capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            usable[i] = capabilities != null && manager.getLinkProperties(networks[i]) != null
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        }
        // A missing default network is passed as handle 0, which never matches an allowed handle.
        long selected = choosePhysicalHandle(active == null ? 0 : active.getNetworkHandle(), handles, usable, rank, validated);
        // Maps the chosen handle back to its Network; requiring usable keeps the no-candidate 0
        // from matching anything.
        for (int i = 0; i < networks.length; i++) if (handles[i] == selected && usable[i])
                return networks[i];
        throw new SyncFailure("managed_physical_network_unavailable");
    }

    /**
     * Returns early when the current round matches and is either still incomplete or younger than
     * the ack timeout, 1 s when first and 25 s otherwise. Otherwise it starts a new round.
     * Example: a complete round 10 s old with first false is kept; at 30 s it is replaced.
     */
    public synchronized void probePaid(PreselectionNetwork.Snapshot snapshot, boolean first) {
        if (closed || snapshot == null) return;
        long revision = AccountSessionStore.REVISION.get();
        if (!paidProbeAllowed(revision)) { paidProbe = null; return; }
        PaidLineList.Parsed directory = PaidLineDirectory.current(context);
        if (directory == null) { paidProbe = null; return; }
        PaidProbe active = paidProbe;
        if (active != null && active.matches(revision, directory.version, snapshot.epoch)
                && (active.readings.size() < active.total
                    || SystemClock.elapsedRealtime() - active.started <
                        (first ? PAID_PROBE_FIRST_ACK_TIMEOUT_MS : PAID_PROBE_ACK_TIMEOUT_MS))) return;
        // One measurement per available paid country, trying its lines in order.
        LinkedHashMap<String, List<PaidLineList.Line>> countrySources = PaidLineDirectory.availableByCountry(directory);
        // total is the number of countries, so the round is complete when readings holds one entry
        // per country.
        PaidProbe next = paidProbe = new PaidProbe(revision, directory.version,
            snapshot.epoch, countrySources.size());
        for (Map.Entry<String, List<PaidLineList.Line>> country : countrySources.entrySet())
            probeWorkers.execute(new VpnBridgeWorkTask(this, country, next, snapshot, 1));
    }

    /**
     * The socket comes from the network's factory, so it connects over that network and not the
     * VPN. Elapsed time is clamped to 1..120000 ms, so a success never reports 0, the value used
     * for timeout and failure. Example: 37.4 ms gives 37, and 0.3 ms gives 1.
     */
    public static ProbeMeasurement measureTcp(Network network, Endpoint endpoint) {
        String country = endpoint.countryCode; long start = System.nanoTime();
        String observed = Instant.now().toString();
        try (Socket socket = network.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(endpoint.host, endpoint.port), (int) PROBE_TIMEOUT_MS);
            int elapsed = (int) Math.max(1, Math.min(120_000, (System.nanoTime() - start) / 1_000_000));
            return new ProbeMeasurement(country, "success", elapsed, observed);
        } catch (SocketTimeoutException timeout) {
            return new ProbeMeasurement(country, "timeout", 0, observed);
        } catch (Exception rejected) {
            return new ProbeMeasurement(country, "failed", 0, observed);
        }
    }

    /**
     * Copies the results so the caller's view never changes afterwards; completed is the number of
     * countries with any result.
     */
    public ProbeSnapshot probeSnapshot() {
        ManagedNodeRepository.Entry current = repository.entry();
        int ready = 0;
        if (current != null && current.catalog != null)
            for (ServerManagedNodeCatalog.Country country : current.catalog.countries.values())
                if (country != null && "available"
                    .equals(country.status) && country.primary != null) ready++;
        LinkedHashMap<String, ProbeMeasurement> results = new LinkedHashMap<>(probeResults);
        return new ProbeSnapshot(probing, results.size(), results);
    }

    /**
     * Entries without a host or with a port outside 1..65535 are ignored; a valid one overwrites
     * the country's earlier endpoint.
     */
    public void recordEndpoint(ManagedNodeRepository.Entry entry) {
        if (entry == null || entry.profile == null) return;
        String host = entry.profile.optString("server", "");
        int port = entry.profile.optInt("server_port", 0);
        if (!host.isEmpty() && port > 0 && port <= 65535)
            endpoints.put(entry.countryCode,
                new Endpoint(entry.countryCode, entry.nodeId, port, host));
    }

    /**
     * Reads the base64 JSON profile inside a lease response. Any parse or decode error is
     * swallowed and leaves endpoints unchanged.
     */
    public void recordEndpointFromRaw(String country, String expectedNode,
            String raw) {
        try {
            JSONObject root = new JSONObject(raw);
            String config = root.optString("configJsonBase64", "");
            if (config.isEmpty()) return;
            JSONObject profile = new JSONObject(new String(
                Base64.getDecoder().decode(config), StandardCharsets.UTF_8));
            String host = profile.optString("server", "");
            int port = profile.optInt("server_port", 0);
            // Without a nodeId in the response, the expected node is recorded.
            String fallback = expectedNode == null ? "" : expectedNode;
            String node = root.optString("nodeId", fallback);
            if (!host.isEmpty() && port > 0 && port <= 65535)
                endpoints.put(country, new Endpoint(country, node, port, host));
        } catch (Exception ignored) { }
    }

    /**
     * Does nothing when closed, loading or paused, so concurrent callers join the running refresh.
     * The new generation is captured, and every later step checks valid(active) under the monitor
     * before changing state.
     */
    public synchronized void refresh() {
        if (closed || loading || suppressedForPaid) return;
        if (due != null) due.cancel(false);
        loading = true; state = "syncing"; nextDue = 0; long active = ++generation;
        // After 12 s the timer calls timeout(active), which fails this refresh only if it is still
        // the running generation.
        deadline = timer.schedule(() -> timeout(active), TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        flight = io.submit(() -> {
            try {
                repository.refresh(!SsVpnService.isRunning());
                String requestedCountry;
                boolean selectedInstalled;
                synchronized (this) {
                    if (!valid(active)) return;
                    requestedCountry = targetCountry;
                    var installed = repository.entry();
                    selectedInstalled = installed != null && requestedCountry.equals(installed.countryCode);
                }
                // Publish the entry already installed for the selected country before
                // the request; the request below only advances freshness.
                if (selectedInstalled) notifyListeners();
                synchronized (this) {
                    if (!valid(active)) return;
                }
                boolean freshInstall = !new File(context.getNoBackupFilesDir(),
                    "managed-public-pairing.bin").isFile();
                Pairing current = loadPairing();
                synchronized (this) {
                    if (!valid(active)) return;
                    // Without a stored public pairing, loading it may have taken part of
                    // the deadline, so the lease request gets a fresh one.
                    if (freshInstall) {
                        if (deadline != null) deadline.cancel(false);
                        deadline = timer.schedule(() -> timeout(active),
                            TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    }
                }
                synchronized (this) {
                    if (!valid(active)) return; pairing = current;
                }
                // Runs outside the lock so cancellation and timeout can take the monitor and
                // disconnect the request.
                String raw = fetch(current, active, requestedCountry, true);
                synchronized (this) {
                    // acceptRemote runs under the lock; if it throws, the catch below records the
                    // failure.
                    if (!valid(active)) return; repository.acceptRemote(raw);
                    if (!preparedBefore) { preparedBefore = true;
                        preparationHistory.edit().putBoolean("completed", true).apply(); }
                    recordEndpoint(repository.entry()); loading = false; connection = null;
                    if (deadline != null) deadline.cancel(false); failures = 0; successes++;
                    lastSuccess = System.currentTimeMillis(); state = "ready"; error = "";
                    ManagedNodeRepository.Entry refreshed = repository.entry();
                    // A nonzero floor prevents a hostile server from creating an
                    // unbounded refresh loop merely by returning an immediately
                    // expired lease. The refresh runs ahead of expiry by a reserve of
                    // at most half the lease lifetime.
                    long refreshAt;
                    // Example: a 10-minute lease is long, so the reserve is min(300000, 300000) =
                    // 300000, and if lastSuccess equals issuedAt the refresh is due in 300 s. A 60
                    // s lease reserves 30 s, and a 20 s lease reserves 10 s. An already expired
                    // lease gives max(1000, negative) = 1 s.
                    if (refreshed == null) refreshAt = MIN_REFRESH_DELAY_MS;
                    else {
                        long longevity = refreshed.expiresAt - refreshed.issuedAt;
                        boolean longRecovery = longevity > 2 * 60_000L;
                        long reserve = Math.min(longRecovery
                            ? LONG_LEASE_REFRESH_FLOOR_MS : CRITICAL_REFRESH_FLOOR_MS, longevity / 2);
                        refreshAt = Math.max(MIN_REFRESH_DELAY_MS,
                            refreshed.expiresAt - lastSuccess - reserve);
                    }
                    schedule(refreshAt); }
            } catch (Exception rejected) { synchronized (this) { if (!valid(active)) return;
                    finishFailure(rejected instanceof SyncFailure failure ? failure.code
                        : rejected instanceof SSLException || rejected instanceof CertificateException
                        ? "managed_tls_rejected" : rejected instanceof IllegalArgumentException
                        && rejected.getMessage() != null && rejected.getMessage()
                        .matches("managed_[a-z_]+") ? rejected.getMessage() : "managed_sync_failed"); } }
            // Reached only by a refresh that finished as the current generation; a probe starts
            // only when an entry is installed.
            if (!suppressedForPaid && repository.entry() != null) triggerProbeIfNeeded();
            notifyListeners();
        });
    }

    /**
     * The country must be two uppercase letters. For the same country without force, a refresh
     * starts only when the installed entry belongs to another country, and refresh itself does
     * nothing while one is already loading.
     */
    public synchronized void refreshForCountry(String requested, boolean force) {
        if (closed || suppressedForPaid) return;
        if (requested == null || !requested.matches("[A-Z]{2}")) return;
        if (requested.equals(targetCountry) && !force) {
            var current = repository.entry();
            // Refresh only when the installed entry belongs to another country.
            if (current == null || !requested.equals(current.countryCode)) refresh();
            return;
        }
        targetCountry = requested;
        // Drop any request still running for the previous country.
        cancelInFlightLocked();
        refresh();
    }

    /**
     * The timer later calls refresh, which does nothing if the instance is by then closed, loading
     * or paused.
     */
    public synchronized void schedule(long delay) {
        nextDue = System.currentTimeMillis() + delay;
        due = timer.schedule(this::refresh, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes this monitor and then the repository's, so other code taking both must use the same
     * order. An expired entry is hidden and its status becomes managed_lease_expired.
     * firstPreparationFailed is true only before any success, while failures are recorded and the
     * state is waiting or retrying.
     */
    public synchronized Snapshot snapshot() {
        long now = System.currentTimeMillis();
        ManagedNodeRepository.Entry entry;
        ManagedNodeRepository.ReadSnapshot node;
        synchronized (repository) {
            ManagedNodeRepository.Entry current = repository.current;
            String status = current != null && !current.usable(now)
                ? "managed_lease_expired" : repository.error;
            entry = current != null && current.usable(now) ? current : null;
            node = new ManagedNodeRepository.ReadSnapshot(entry, status,
                repository.publicStatusAt(current, now, status).toString());
        }
        JSONObject sync = new JSONObject();
        try {
            sync.put("state", state).put("lastSuccess", lastSuccess).put("nextDue", nextDue)
                .put("successCount", successes).put("failureCount", failures)
                .put("error", error).put("firstPreparationFailed",
                    !preparedBefore && failures > 0 && ("waiting".equals(state) || "retrying".equals(state)))
                .put("expiry", entry == null ? 0 : entry.expiresAt);
        } catch (JSONException ignored) { }
        // selectionIntentIdle is true only when the instance is open and not loading.
        return new Snapshot(node, sync.toString(), !closed && !loading);
    }

    /**
     * The new listener runs once right away, outside the lock, so it sees the current state; on a
     * closed instance it is neither added nor run.
     */
    public void subscribe(Runnable listener) {
        synchronized (this) { if (closed) return; listeners.add(listener); }
        try { listener.run(); } catch (RuntimeException ignored) { }
    }

    /**
     * Acts only for its own generation while still loading, so a late deadline from a finished
     * refresh does nothing. Listeners are queued on the single timer thread, so they run after
     * this call releases the monitor.
     */
    public synchronized void timeout(long timed) {
        if (closed || timed != generation || !loading) return;
        generation++; if (connection != null) connection.disconnect(); connection = null;
        if (flight != null) flight.cancel(true); finishFailure("managed_sync_timeout");
        timer.execute(this::notifyListeners);
    }

    /**
     * force starts a new round even while one runs; the new probeGen value makes the older round
     * stop at its next check. The method is not synchronized and relies on the volatile flags.
     */
    public void triggerProbe(boolean force) {
        if (closed || suppressedForPaid || !force && probing) return;
        long active = probeGen.incrementAndGet(); probing = true; notifyListeners();
        try { probeCoordinator.execute(() -> {
            try {
                if (closed || suppressedForPaid || probeGen.get() != active) return;
                ManagedNodeRepository.Entry current = repository.entry(); recordEndpoint(current);
                ArrayList<String> countries = new ArrayList<>(); LinkedHashMap<String, String> nodes = new LinkedHashMap<>();
                if (current != null && current.catalog != null) {
                    for (ServerManagedNodeCatalog.Country value : current.catalog.countries.values())
                        if (value != null && "available".equals(value.status)
                                && value.primary != null) { countries.add(value.countryCode);
                                    nodes.put(value.countryCode, value.primary.nodeId); }
                } else if (current != null) { countries.add(current.countryCode); nodes.put(current.countryCode, current.nodeId); }
                // With no country available there is nothing to probe, and the finally block still
                // clears probing.
                if (countries.isEmpty()) return;
                ArrayList<String> missing = new ArrayList<>();
                // A country needs a lease fetch when it has no endpoint, or when the catalog's
                // primary node differs from the node its endpoint was recorded for.
                for (String country : countries) { Endpoint known = endpoints.get(country);
                    String node = nodes.get(country); if (known == null || node != null && !node.isEmpty()
                        && !node.equals(known.nodeId)) { missing.add(country); }
                }
                if (!missing.isEmpty()) {
                    Pairing probePairing;
                    synchronized (this) { probePairing = pairing; }
                    // Loads the pairing directly when no refresh has stored one yet.
                    if (probePairing == null) probePairing = loadPairing();
                    String selected;
                    synchronized (this) { selected = targetCountry; }
                    boolean selectedChanged = false;
                    for (int index = 0, size = missing.size(); index < size; index++) { String country = missing.get(index);
                        // Stop as soon as the synchronizer closes or a newer probe starts.
                        if (closed || probeGen.get() != active) return;
                        // lifecycle false: the fetch is not tied to the refresh generation or
                        // deadline, only to socket timeouts, and each country's failure is
                        // ignored.
                        try { String raw = fetch(probePairing, 0, country, false);
                            recordEndpointFromRaw(country, nodes.get(country), raw);
                            if (!country.equals(selected)) selectedChanged = true;
                        } catch (Exception ignored) { }
                    }
                    // After leases for other countries were fetched, the selected
                    // country's lease is requested once more.
                    if (selectedChanged) {
                        try { if (!closed && probeGen.get() == active)
                                fetch(probePairing, 0, selected, false); }
                        catch (Exception ignored) { }
                    }
                }
                if (closed || probeGen.get() != active) return;
                Network physical = physicalNetwork(); ArrayList<Future<?>> pending = new ArrayList<>();
                for (int r = 0, c = countries.size(); r < c; r++) { String country = countries.get(r);
                    Endpoint endpoint = endpoints.get(country);
                    // A country with no endpoint gets an immediate failed result, so every country
                    // ends up with an entry.
                    if (endpoint == null) { synchronized (this) { if (probeGen.get() == active) probeResults.put(country, new ProbeMeasurement(country, "failed", 0, Instant.now().toString())); } continue; }
                    // Measurements run in parallel and write into the shared map only while this
                    // round is still current.
                    Future<?> task = probeWorkers.submit(() -> { ProbeMeasurement measured = measureTcp(physical, endpoint);
                        synchronized (this) { if (probeGen.get() == active) probeResults.put(endpoint.countryCode, measured); } });
                    pending.add(task);
                }
                // Each future is waited on for up to 4 s in turn; a timed-out task keeps running,
                // and its result may still arrive later.
                for (int i = 0, c = pending.size(); i < c; i++) { try { pending.get(i).get(VALIDATION_WAIT_MS, TimeUnit.MILLISECONDS); } catch (Exception ignored) { } }
                // Stamped only by a round that is still current, so a superseded round does not
                // delay the next automatic probe.
                if (!closed && probeGen.get() == active) lastProbeAtMs = System.currentTimeMillis();
            } catch (Exception failed) {
            } finally {
                // Only the current round clears probing, so a superseded round never hides a newer
                // round's in-progress flag.
                if (probeGen.get() == active) { probing = false; notifyListeners(); }
            }
        }); } catch (RejectedExecutionException rejected) { if (probeGen.get() == active) { probing = false; notifyListeners(); } }
    }

    /**
     * Starts a round when none has run, when 25 s have passed since the last one, or when there
     * are no results; it never interrupts a running round.
     */
    public void triggerProbeIfNeeded() {
        if (closed || suppressedForPaid || probing) return;
        long now = System.currentTimeMillis();
        if (lastProbeAtMs <= 0 || now - lastProbeAtMs >= PROBE_LEASE_INTERVAL_MS || probeResults.isEmpty())
            triggerProbe(false);
    }

    /**
     * Removing the last listener while the VPN service is not running closes the instance; the
     * next acquire builds a new one.
     */
    public synchronized void unsubscribe(Runnable listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && !SsVpnService.isRunning()) close();
    }

    /**
     * The interrupt check catches flight.cancel(true) and executor shutdown as well as generation
     * changes.
     */
    public synchronized boolean valid(long active) {
        return !closed && !suppressedForPaid && loading && generation == active && !Thread.currentThread().isInterrupted();
    }

    /**
     * code is the string recorded as the sync error.
     */
    public static final class SyncFailure extends Exception { public final String code;
        public SyncFailure(String value) { code = value; } }
    public static final class Snapshot { public final ManagedNodeRepository.ReadSnapshot node;
        public final String syncJson; public final boolean selectionIntentIdle;
        public Snapshot(ManagedNodeRepository.ReadSnapshot node, String syncJson, boolean idle) {
            this.node = node; this.syncJson = syncJson; this.selectionIntentIdle = idle; } }
    /**
     * state is success, timeout or failed; elapsedMs is 0 unless it succeeded; observedAt is taken
     * before the connect starts.
     */
    public static final class ProbeMeasurement { public final String countryCode, state;
        public final int elapsedMs; public final String observedAt;
        public ProbeMeasurement(String country, String state, int elapsed, String at) {
            countryCode = country; this.state = state; elapsedMs = elapsed; observedAt = at; } }
    public static final class ProbeSnapshot { public final boolean scanning; public final int completed;
        public final LinkedHashMap<String, ProbeMeasurement> byCountry; public ProbeSnapshot(boolean scanning, int completed, LinkedHashMap<String, ProbeMeasurement> values) {
            this.scanning = scanning; this.completed = completed; byCountry = values; } }
    public static final class Endpoint { public final String countryCode, nodeId; public final int port; public final String host;
        public Endpoint(String country, String nodeId, int port, String host) {
            countryCode = country; this.nodeId = nodeId; this.port = port; this.host = host; } }
    /**
     * revocationEpoch is captured at construction, so any later paid revocation stops the round
     * from matching.
     */
    public static final class PaidProbe {
        public final long revision, version, epoch, revocationEpoch, started;
        public final int total; public final ConcurrentHashMap<String, ProbeMeasurement> readings = new ConcurrentHashMap<>();
        public final ConcurrentHashMap<String, PaidLineList.Line> succeededEndpoints = new ConcurrentHashMap<>();
        public PaidProbe(long revision, long version, long epoch, int total) {
            this.revision = revision; this.version = version; this.epoch = epoch;
            this.total = total; started = SystemClock.elapsedRealtime();
            revocationEpoch = SsVpnService.paidRevocationEpoch.get(); }
        // Matches only while revision, directory version, network epoch and the
        // paid revocation epoch are all unchanged.
        public boolean matches(long currentRevision, long currentVersion, long currentEpoch) {
            return revision == currentRevision && version == currentVersion
                && epoch == currentEpoch && revocationEpoch == SsVpnService.paidRevocationEpoch.get(); }
    }
    /**
     * Holds the server origin, the credentials and a TLS context that trusts only the pinned
     * certificate.
     */
    public static final class Pairing {
        public final String baseUrl, deviceId, token; public final SSLContext ssl;
        public Pairing(String base, String device, String value, SSLContext context) {
            baseUrl = base; deviceId = device; token = value; ssl = context; }
        /**
         * The six required keys are exactly the six read below, so no extra key can pass.
         * StrictJson runs before the ordinary parse.
         */
        public static Pairing parse(String raw) throws SyncFailure, IOException, URISyntaxException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            JSONException {
            (new ManagedNodeRepository.StrictJson(raw)).check(); JSONObject root = new JSONObject(raw);
            if (root.length() != 6 || root.getInt("schemaVersion") != 1)
                throw new SyncFailure("managed_pairing_schema");
            String base = root.getString("baseUrl"), device = root.getString("deviceId"),
                token = root.getString("token"), pin = root.getString("certificateSha256");
            URI uri = new URI(base);
            // The base must be a bare https origin: host present, no user info, query, fragment or
            // path, and a port left unset (-1) or in 1..65535. This way fetch's appended path is
            // the only path.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getRawPath() != null && !uri.getRawPath().isEmpty()
                || uri.getPort() == 0 || uri.getPort() > 65535)
                throw new SyncFailure("managed_pairing_url");
            // The device id must have the hyphenated 8-4-4-4-12 hex shape, and the token must be
            // 64 lowercase hex characters.
            if (!device.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                || !token.matches("[0-9a-f]{64}")) throw new SyncFailure("managed_pairing_identity");
            // The certificate may be at most 16384 bytes, and its SHA-256 in lowercase hex must
            // equal the pin; an expired or not-yet-valid certificate fails checkValidity just
            // below.
            byte[] der = Base64.getDecoder().decode(root.getString("certificateDerBase64")); if (der.length > 16_384
                || !pin.matches("[0-9a-f]{64}") || !ManagedNodeRepository.hex(MessageDigest.getInstance("SHA-256")
                .digest(der)).equals(pin)) throw new SyncFailure("managed_certificate_pin");
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)); certificate.checkValidity();
            // An empty keystore that holds only the pinned certificate becomes the sole trust
            // anchor.
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType()); trust.load(null, null);
            trust.setCertificateEntry("managed", certificate);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trust); X509TrustManager manager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] { new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException { manager.checkClientTrusted(chain, type); }
                // The chain must first pass standard validation against that single anchor, and
                // then the leaf must match the pinned bytes exactly, using a time-constant
                // comparison.
                @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException { manager.checkServerTrusted(chain, type);
                    if (chain == null || chain.length == 0 || !MessageDigest.isEqual(der,
                        chain[0].getEncoded())) throw new CertificateException("managed_certificate_pin"); }
                @Override public X509Certificate[] getAcceptedIssuers() { return manager.getAcceptedIssuers(); } } }, null);
            return new Pairing(base, device, token, ssl);
        }
    }
}
