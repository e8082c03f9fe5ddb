/*
 * Runs one VPN session at a time and verifies that traffic really flows through it. startAndAwait
 * checks the request and publishes a Session under CONTROL. It then starts this service in the
 * foreground and blocks until the lifecycle thread has started the libbox CommandServer, recorded
 * the networks that already existed and committed the session as running. A verification attempt
 * then sends HTTPS probes to two public endpoints through the new VPN network: the first valid
 * probe marks the session verified, while failure or the 12 second deadline stops the service.
 * Session, attempt and generation state change under CONTROL, and every underlying network change
 * bumps networkGeneration so stale attempts and leases invalidate themselves. requestStop is the
 * single teardown path, and finishStopped releases waiters once both cleanup and onDestroy have
 * run.
 */
package com.example.vpnpreview;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import io.nekohasekai.libbox.CommandServer;

import java.io.IOException;
import java.net.Socket;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SsVpnService extends VpnService {
    /**
     * Status strings published for the UI and diagnostics; several threads write them, sometimes
     * outside CONTROL, so they are volatile and read as best-effort snapshots.
     */
    public static volatile String lastDiagnostic = "";
    public static volatile String lastProbeAt = "";
    public static volatile String lastVerifiedProbeLabel = "";
    /**
     * Moves through not_started, verifying, verified and failed; requestStop leaves "failed" in
     * place so a failure stays visible after teardown.
     */
    public static volatile String probeState = "not_started";
    public static volatile String lastError = "";
    public static volatile TransportObservation latestTransport;
    public static volatile SafeVpnDiagnostic.Startup latestStartup;
    /**
     * Incremented only under CONTROL, in startAndAwait and onCreate, so every session and every
     * service instance gets a distinct increasing id starting at 1.
     */
    public static long sessionSequence;
    public static long serviceSequence;
    /**
     * active is the session the app requested; owned is the session this service instance accepted
     * in onStartCommand. Most checks require both to be the same session, so a late start, stop or
     * probe for an older session does nothing.
     */
    public static volatile Session active;
    public static volatile SsVpnService instance;
    public volatile Session owned;
    /**
     * Incremented by underlyingChanged; attempts, leases and generation-checked stops capture it
     * and become invalid once it moves.
     */
    public volatile long networkGeneration;
    public long serviceId;

    /**
     * One start request with immutable identity fields and volatile state flags. started is
     * released once startup succeeds or fails, and stopped is released once the service has fully
     * torn down.
     */
    public static final class Session {
        public final long id;
        public final String publicNodeId;
        public final String mode;
        public final String protocol;
        public final GameRoutingSelection gameSelection;
        public final SafeVpnDiagnostic.Startup startup;
        public final TransportObservation transport;
        public final BooleanSupplier allowed;
        public final CountDownLatch started = new CountDownLatch(1);
        public final CountDownLatch stopped = new CountDownLatch(1);
        public volatile String config;
        public volatile PaidAccessClient.Grant paidGrant;
        public volatile PaidSessionRuntime paidRuntime;
        public volatile String paidStopReason = "";
        public volatile String memoryProfile;
        public volatile boolean running;
        public volatile boolean verified;
        public volatile boolean cancelled;
        public volatile String failure = "";
        public volatile SessionNetworkGate networkGate;

        /**
         * Rejects game mode without a selection and any protocol other than shadowsocks or trojan.
         * publicNodeId keeps managedId only if PublicTestNodes accepts it or it is exactly 12
         * lowercase hex characters: "0123456789ab" is kept, while "0123456789AB" or null becomes
         * "".
         */
        public Session(String sessionConfig, long sessionId, BooleanSupplier allowedCheck, String managedId, String sessionMode,
                String sessionProtocol, GameRoutingSelection selection) {
            if ("game".equals(sessionMode) && selection == null) throw new IllegalStateException("game_selection_invalid");
            gameSelection = selection;
            if (!("shadowsocks".equals(sessionProtocol) || "trojan".equals(sessionProtocol))) {
                throw new IllegalArgumentException("unsupported_profile");
            }
            protocol = sessionProtocol;
            config = sessionConfig;
            id = sessionId;
            allowed = allowedCheck;
            startup = new SafeVpnDiagnostic.Startup(sessionId);
            transport = new TransportObservation(sessionId);
            publicNodeId = PublicTestNodes.allowed(managedId) || (managedId != null && managedId.matches("[a-f0-9]{12}"))
                    ? managedId : "";
            mode = sessionMode;
        }

        /**
         * Without a paid grant, the caller's supplier decides. With a grant but no runtime yet,
         * the grant's own current() decides. Once the runtime exists, it must be open, its latest
         * identity must be current and its guard must accept the current elapsed-realtime clock,
         * all read under the runtime's monitor.
         */
        public final boolean permitted() {
            if (paidGrant == null) return allowed.getAsBoolean();
            if (paidRuntime == null) return paidGrant.current();
            PaidSessionRuntime runtime = paidRuntime;
            synchronized (runtime) {
                return !runtime.closed && runtime.latest.identity.current()
                        && runtime.guard.valid(SystemClock.elapsedRealtime());
            }
        }
    }

    /**
     * The single lock for session, service and attempt state shared across the caller, lifecycle,
     * verifier and timer threads.
     */
    public static final Object CONTROL = new Object();
    /**
     * Optional UI callback run by changed(); it runs on whichever thread calls changed(), usually
     * after CONTROL has been released.
     */
    public static final AtomicReference<Runnable> stateListener = new AtomicReference<>();

    public static void changed() {
        Runnable listener = stateListener.get();
        if (listener != null) listener.run();
    }
    /**
     * Flips once per service instance: the first requestStop to set it queues teardown, and later
     * calls only mark the session cancelled.
     */
    public final AtomicBoolean stopQueued = new AtomicBoolean();
    /**
     * destroyed and cleanupComplete are both set under CONTROL. finishStopped acts only when both
     * are true, so whichever of onDestroy and the lifecycle cleanup finishes last releases the
     * waiters.
     */
    public boolean destroyed;
    public boolean cleanupComplete;
    /**
     * Fires each attempt's 12 second deadline. requestStop shuts it down, after which
     * scheduleVerification refuses to start new attempts.
     */
    public final ScheduledExecutorService verificationDeadline = Executors.newSingleThreadScheduledExecutor();
    public static final String[] VERIFICATION_HOSTS = {"api.ipify.org", "www.google.com"};
    public static final String[] VERIFICATION_PATHS = {"/", "/generate_204"};
    public static final String[] VERIFICATION_LABELS = {"ipify", "google204"};
    public static final Object verificationThreadLock = new Object();
    /**
     * Slots written by the verifier's thread factory under verificationThreadLock and read by
     * safeVerificationStacks.
     */
    public static final Thread[] verificationThreads = new Thread[2];
    /**
     * Last stack dump and the nanoTime it was taken, reused for 5 seconds.
     */
    public static JSONArray cachedVerificationStacks;
    public static long lastVerificationStackNs;
    // Remembers the verification threads so that their stacks can be reported.
    public static final ThreadPoolExecutor verifier = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2), command -> {
                // Slot 0 takes the new thread unless it still holds a live one; otherwise slot 1
                // is overwritten. With two threads and a queue of two, a fifth pending task is
                // rejected. Daemon threads do not keep the process alive.
                Thread thread = new Thread(command, "vpn-https-verify");
                thread.setDaemon(true);
                synchronized (verificationThreadLock) {
                    if (verificationThreads[0] == null || !verificationThreads[0].isAlive()) verificationThreads[0] = thread;
                    else verificationThreads[1] = thread;
                }
                return thread;
            });
    /**
     * Per-probe transport resources plus the worker's future, so closeAttempt can cancel both
     * together.
     */
    public static final class VerificationProbe {
        public final VerificationTransport.Resources resources = new VerificationTransport.Resources();
        public volatile Future<?> worker;
    }

    /**
     * One verification round, bound to the session, network generation and tun name captured at
     * creation; its gate decides between a winner, a failure and a timeout.
     */
    public static final class VerificationAttempt {
        public final Session session;
        public final long generation;
        public final String tun;
        public final VerificationRaceGate gate = new VerificationRaceGate(System.nanoTime());
        public final VerificationProbe[] probes = {new VerificationProbe(), new VerificationProbe()};
        public final VerificationTimings timings;
        public volatile ScheduledFuture<?> timer;
        public volatile Network network;
        public volatile java.util.List<java.net.InetAddress> dnsServers = Collections.emptyList();
        public final AtomicBoolean closeRequested = new AtomicBoolean();

        /**
         * Publishes the timing record into the session's startup under that object's monitor. It
         * then points each probe's resources at its own timing slot, so the transport code and the
         * diagnostics share one record.
         */
        public VerificationAttempt(Session current, long currentGeneration, String currentTun) {
            session = current;
            generation = currentGeneration;
            tun = currentTun;
            synchronized (current.startup) {
                timings = new VerificationTimings(current.startup.startedNs, currentGeneration);
                current.startup.verificationTimings = timings;
            }
            for (int index = 0; index < probes.length; index++) {
                probes[index].resources.timing = timings.probes[index];
            }
        }
    }
    /**
     * Replaced by scheduleVerification and cleared by requestStop; validAttemptLocked rejects
     * every attempt except this one.
     */
    public volatile VerificationAttempt activeAttempt;
    /**
     * One thread serialises core start and teardown, so teardown queued by requestStop runs only
     * after a pending start task has finished.
     */
    public final ExecutorService lifecycle = Executors.newSingleThreadExecutor();
    /**
     * Teardown takes tunFd and clears tunName together under this lock, so only one caller ever
     * gets the descriptor to close.
     */
    public final Object tunLock = new Object();
    public ParcelFileDescriptor tunFd;
    public volatile String tunName = "";
    public SsVpnPlatform platform;
    public CommandServer commandServer;

    /**
     * Per-session counters for protect calls and per-target probe results, indexed 0 for ipify and
     * 1 for google204. Array and plain fields are guarded by this object's monitor and exported by
     * snapshot.
     */
    public static final class TransportObservation {
        public final long sessionId;
        public final long origin = System.nanoTime();
        public final AtomicInteger protectCalls = new AtomicInteger();
        public final AtomicInteger protectOk = new AtomicInteger();
        public final AtomicInteger protectFalse = new AtomicInteger();
        public final AtomicInteger protectException = new AtomicInteger();
        /**
         * -1 means no protect call has happened yet; other values are milliseconds since origin.
         */
        public volatile long firstProtectMs = -1, lastProtectMs = -1;
        public final int[] targetAttemptCount = {0, 0};
        public final String[] targetLastRetryCause = {"none", "none"};
        public final String[] targetOutcome = {"pending", "pending"};
        public final String[] targetException = {"none", "none"};
        public final String[] targetSocketReason = {"none", "none"};
        public final String[] targetError = {"", ""};
        public final String[] targetOperation = {"none", "none"};
        public final String[] targetErrno = {"none", "none"};
        public boolean baselineCaptured;
        public int excludedNetworkCount;
        public boolean selectedNewHandle;
        public long selectedVpnHandle;
        public int networkBindReadinessAttempts;
        public String networkBindReadinessLastFailureErrno = "none";

        public TransportObservation(long session) { sessionId = session; }

        /**
         * Converts elapsed nanoseconds to milliseconds since this observation was created; only
         * the first call sets firstProtectMs. Exactly one of three counters increments: an
         * exception takes precedence over the result, so (false, true) counts as an exception.
         */
        public final synchronized void protectResult(boolean result, boolean exception) {
            final long now = (System.nanoTime() - origin) / 1_000_000L;
            if (firstProtectMs < 0) firstProtectMs = now;
            lastProtectMs = now;
            protectCalls.incrementAndGet();
            (exception ? protectException : result ? protectOk : protectFalse).incrementAndGet();
        }

        public final synchronized void targetAttempts(int index, VerificationTransport.Resources resources) {
            targetAttemptCount[index] = resources.attemptCount;
            targetLastRetryCause[index] = resources.lastRetryCause;
        }

        /**
         * Keeps only the first terminal outcome per target; once the outcome leaves "pending",
         * later calls are ignored. Cancellation "winner" gives cancelled_after_winner, "cancelled"
         * gives cancelled and anything else gives failure; only a failure fills targetError.
         */
        public final synchronized void targetException(int index, String code, String operation, String errno,
                String cancellation) {
            if (!targetOutcome[index].equals("pending")) return;
            targetOutcome[index] = cancellation.equals("winner") ? "cancelled_after_winner"
                    : cancellation.equals("cancelled") ? "cancelled" : "failure";
            targetException[index] = code;
            targetOperation[index] = operation;
            targetErrno[index] = errno;
            if (targetOutcome[index].equals("failure")) targetError[index] = code;
        }

        /**
         * selectedVpnHandle is exported as JSON null unless a new VPN handle was selected, so a
         * stale handle value never appears.
         */
        public final synchronized JSONObject snapshot() throws JSONException {
            return new JSONObject()
                    .put("sessionId", sessionId)
                    .put("protectCalls", protectCalls.get())
                    .put("protectOk", protectOk.get())
                    .put("protectFalse", protectFalse.get())
                    .put("protectException", protectException.get())
                    .put("firstProtectMs", firstProtectMs)
                    .put("lastProtectMs", lastProtectMs)
                    .put("ipifyTargetAttemptCount", targetAttemptCount[0])
                    .put("googleTargetAttemptCount", targetAttemptCount[1])
                    .put("ipifyTargetLastRetryCause", targetLastRetryCause[0])
                    .put("googleTargetLastRetryCause", targetLastRetryCause[1])
                    .put("ipifyTargetOutcome", targetOutcome[0])
                    .put("googleTargetOutcome", targetOutcome[1])
                    .put("ipifyTargetException", targetException[0])
                    .put("googleTargetException", targetException[1])
                    .put("ipifyTargetError", targetError[0])
                    .put("googleTargetError", targetError[1])
                    .put("ipifyTargetOperation", targetOperation[0])
                    .put("googleTargetOperation", targetOperation[1])
                    .put("ipifyTargetErrno", targetErrno[0])
                    .put("googleTargetErrno", targetErrno[1])
                    .put("networkBaselineCaptured", baselineCaptured)
                    .put("excludedNetworkCount", excludedNetworkCount)
                    .put("selectedNewVpnHandle", selectedNewHandle)
                    .put("networkBindReadinessAttempts", networkBindReadinessAttempts)
                    .put("networkBindReadinessLastFailureErrno", networkBindReadinessLastFailureErrno)
                    .put("selectedVpnHandle", selectedNewHandle ? selectedVpnHandle : JSONObject.NULL)
                    .put("ipifyTargetSocketReason", targetSocketReason[0])
                    .put("googleTargetSocketReason", targetSocketReason[1])
                    .put("scope", "core_socket_protection_and_inner_https_only");
        }

    }

    @Override
    public final void onCreate() { super.onCreate(); synchronized (CONTROL) { serviceId = ++serviceSequence; instance = this; } }

    @Override
    public final boolean protect(int fd) {
        Session session = owned;
        TransportObservation current = session == null ? null : session.transport;
        try {
            final boolean result = super.protect(fd);
            if (current != null) current.protectResult(result, false);
            return result;
        } catch (RuntimeException exception) {
            if (current != null) current.protectResult(false, true);
            throw exception;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Session session = active;
        if (session == null || session.cancelled || intent == null) {
            requestStop();
            return START_NOT_STICKY;
        }
        // A start for another session, or one that is already owned, is ignored.
        if (intent.getLongExtra("session_id", -1) != session.id || stopQueued.get() || owned != null) {
            return START_NOT_STICKY;
        }
        // owned is set before any failure path so requestStop can find and cancel this session.
        owned = session;
        final long currentServiceId = serviceId;
        final long currentGeneration = networkGeneration;
        // Records which service instance and network generation handled this session in its
        // startup record.
        synchronized (session.startup) { session.startup.serviceId = currentServiceId; session.startup.networkGeneration = currentGeneration; }
        session.startup.mark("service_received");
        try {
            // If entering the foreground throws, the session fails with foreground_unavailable,
            // the caller blocked in startAndAwait is released through started, and the service
            // stops.
            showConnectionForeground(this, 7302, "整机VPN连接进行中，点开查看状态");
            session.startup.mark("foreground_ready");
        }
        catch (RuntimeException exception) {
            session.startup.fail("foreground_unavailable");
            session.failure = session.startup.failureCode;
            session.startup.stop("core_failure", session.failure);
            lastError = session.failure;
            lastDiagnostic = "foreground:" + exception.getClass().getSimpleName();
            session.started.countDown(); requestStop();
            return START_NOT_STICKY;
        }
        // For paid sessions the runtime's timer runs tick every 250 ms, and its callback stops the
        // session with the reason the runtime gives. The runtime's closed flag is checked under its
        // monitor so a runtime that is already closed never gets a timer. Any exception here stops
        // the session as paid_authorization_expired.
        if (session.paidGrant != null) {
            try {
                session.paidRuntime = new PaidSessionRuntime(this, session.paidGrant, reason -> stopPaidSession(session, reason));
                PaidSessionRuntime runtime = session.paidRuntime;
                boolean closed;
                synchronized (runtime) {
                    closed = runtime.closed;
                    if (!closed) runtime.timer.scheduleWithFixedDelay(new PaidSessionRuntime$RuntimeTask(runtime, 0), 0, 250, TimeUnit.MILLISECONDS);
                }
                if (!closed) runtime.arm();
            } catch (Exception exception) {
                stopPaidSession(session, "paid_authorization_expired");
                return START_NOT_STICKY;
            }
        }
        // Core start runs on the lifecycle thread. Any exception, including session_cancelled from
        // commitStarted or captureNetworkBaseline, becomes core_start_failed (start_cancelled once
        // cancelled), releases the waiter and stops the service.
        lifecycle.execute(new StartupAction(this, session, 0));
        return START_NOT_STICKY;
    }

    /**
     * Records the handle of every network present right after the core starts;
     * sessionNetworkAllowed later rejects these, so only a newly appeared VPN network can pass.
     * With Wi-Fi and cellular present, 2 handles are excluded and excludedNetworkCount is 2.
     * Throws on a second call, or if the session is no longer active, owned and uncancelled.
     */
    public final void captureNetworkBaseline(Session session) {
        synchronized (CONTROL) {
            if (session.networkGate != null) throw new IllegalStateException("network_baseline_repeated");
            if (active != session || owned != session || session.cancelled)
                throw new IllegalStateException("session_cancelled");
            final ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            if (manager == null) throw new IllegalStateException("network_baseline_unavailable");
            HashSet<Long> handles = new HashSet<>();
            for (Network network : manager.getAllNetworks()) handles.add(network.getNetworkHandle());
            session.networkGate = new SessionNetworkGate(handles);
            synchronized (session.transport) {
                session.transport.baselineCaptured = true;
                session.transport.excludedNetworkCount = handles.size();
            }
        }
    }

    /**
     * Final check under CONTROL: a cancelled, replaced or no longer permitted session throws, and
     * the caller turns that into core_start_failed. running is set before started is released, so the
     * waiter then sees running as true.
     */
    public static void commitStarted(Session session) {
        synchronized (CONTROL) {
            if (session.cancelled || active != session || !session.permitted()) {
                throw new IllegalStateException("session_cancelled");
            }
            session.startup.mark("core_started");
            session.running = true;
            session.started.countDown();
        }
    }

    /**
     * Blocks the calling thread for up to 30 seconds until the service reports success or failure.
     * A non-null result from VpnService.prepare means user consent is still needed, so the start
     * fails with permission_required.
     */
    public static void startAndAwait(Context context, String profile, BooleanSupplier allowed, String publicNodeId,
                                     String mode, String memoryProfile, String protocol, GameRoutingSelection gameSelection,
                                     PaidAccessClient.Grant paidGrant) throws InterruptedException {
        if ("game".equals(mode) && gameSelection == null) throw new IllegalStateException("game_selection_invalid");
        if ("game".equals(mode)) gameSelection.validate(context);
        Session session;
        synchronized (CONTROL) {
            if (active != null) throw new IllegalStateException("session_busy");
            // The sequence number is taken before the checks, so even a rejected start gets its
            // own startup record.
            latestStartup = new SafeVpnDiagnostic.Startup(++sessionSequence);
            // While a boot connect attempt of the current generation is in progress, this sequence
            // is tagged as the boot session. The lock order here is CONTROL, then
            // BootConnectService.class.
            synchronized (BootConnectService.class) {
                Long starting = BootConnectService.startingAttempt.get();
                if (starting != null && starting.longValue() == BootConnectService.generation.get()) {
                    BootConnectService.bootSession = sessionSequence;
                }
            }
            lastDiagnostic = lastError = "";
            if (VpnService.prepare(context) != null) {
                latestStartup.fail("permission_required");
                lastError = "permission_required"; lastDiagnostic = "permission_required"; throw new IllegalStateException("permission_required");
            }
            if (!allowed.getAsBoolean()) {
                latestStartup.stop("user_cancel", "start_cancelled");
                lastError = "start_cancelled"; lastDiagnostic = "start_cancelled"; throw new IllegalStateException("start_cancelled");
            }
            session = new Session(profile, sessionSequence, allowed, publicNodeId, mode, protocol, gameSelection);
            // An expired paid grant aborts before the session becomes active.
            if (paidGrant != null && !paidGrant.current()) {
                latestStartup.fail("paid_authorization_expired");
                lastError = "paid_authorization_expired"; lastDiagnostic = "paid_authorization_expired"; throw new IllegalStateException("paid_authorization_expired");
            }
            session.paidGrant = (paidGrant);
            session.memoryProfile = memoryProfile;
            active = session;
            latestStartup = session.startup;
            latestTransport = session.transport;
            lastDiagnostic = lastError = lastProbeAt = lastVerifiedProbeLabel = "";
            probeState = "not_started";
        }
        try {
            session.startup.mark("service_dispatch");
            // The session_id extra is what onStartCommand compares against the active session.
            context.startForegroundService(new Intent(context, SsVpnService.class).putExtra("session_id", session.id));
            // After a timeout, the session counts as timed out only if it is still active and has
            // not started under CONTROL; a success that lands between the await and the lock is
            // kept. A free session stops the service unconditionally, while a paid one is stopped
            // only as the targeted session.
            if (!session.started.await(30, TimeUnit.SECONDS)) {
                final boolean timedOut;
                synchronized (CONTROL) {
                    timedOut = active == session && !session.running && session.started.getCount() > 0;
                    if (timedOut) {
                        session.startup.stop("start_timeout", "startup_timeout");
                        session.failure = session.startup.failureCode;
                        lastError = session.failure; lastDiagnostic = session.failure;
                        session.cancelled = true;
                    }
                }
                if (timedOut) {
                    SsVpnService current = instance; if (current != null) {
                        if (paidGrant == null) current.requestStop();
                        else current.requestStop(session, 0, true);
                    }
                    throw new IllegalStateException("startup_timeout");
                }
            }
            // Catches sessions whose started latch was released without success, such as a
            // foreground or core failure or a cancellation.
            if (!session.running || session.cancelled || !session.failure.isEmpty()) throw new IllegalStateException("service_failed");
        } catch (Exception exception) {
            session.config = null;
            session.memoryProfile = null;
            session.cancelled = true;
            if (instance != null && (paidGrant == null || instance.owned == session)) {
                if (paidGrant == null) instance.requestStop();
                else instance.requestStop(session, 0, true);
            }
            else {
                synchronized (CONTROL) { if (active == session) active = null; }
                session.startup.dnsTimings.close();
                session.stopped.countDown();
            }
            throw exception;
        }
    }
    public static boolean isRunning() { final Session session = active; return session != null && session.running; }
    /**
     * Callers hold CONTROL. Records the code as both the first failure and the stop stage, marks
     * https_failed and publishes the failed state with a timestamp.
     */
    public static void recordVerificationFailure(Session session, String code, String stage) {
        session.verified = false;
        lastVerifiedProbeLabel = "";
        session.startup.fail(code);
        session.startup.stop(stage, code);
        session.startup.mark("https_failed");
        lastProbeAt = Instant.now().toString(); probeState = "failed"; lastError = lastDiagnostic = code;
    }
    /**
     * Starts a new round for the owned running session and replaces any previous attempt; the old
     * attempt is marked cancelled and terminal under CONTROL. Only the network search, which then
     * queues probe 1 and runs probe 0, is submitted here. A rejected submit records a capacity
     * failure on the gate, and after changed() it reports index 1 to completeProbe as invalid.
     */
    public final void scheduleVerification() {
        final VerificationAttempt attempt;
        final VerificationAttempt previous;
        synchronized (CONTROL) {
            Session session = owned;
            if (session == null || !session.running || session.cancelled
                    || verifier.isShutdown() || verificationDeadline.isShutdown()) return;
            previous = activeAttempt;
            attempt = new VerificationAttempt(session, networkGeneration, tunName);
            activeAttempt = attempt;
            markAttemptCancelled(previous);
            if (previous != null) {
                VerificationRaceGate gate = previous.gate;
                synchronized (gate) { gate.terminal = true; }
            }
            lastVerifiedProbeLabel = "";
            probeState = "verifying";
            session.startup.mark("https_verifying");
            // verificationTimedOut ignores this timer if the attempt has already finished or been
            // replaced by then.
            attempt.timer = verificationDeadline.schedule(
                    new VerificationTask(this, attempt, 0), 12000, TimeUnit.MILLISECONDS);
        }
        // The previous attempt is closed only after CONTROL is released and the new attempt is
        // already current, so its workers already fail validAttemptLocked.
        closeAttempt(previous);
        boolean rejected;
        synchronized (CONTROL) {
            // The lock was released in between, so a stop or a newer attempt may have arrived; in
            // that case nothing is submitted.
            if (!validAttemptLocked(attempt) || !attempt.gate.valid(System.nanoTime())) return;
            try {
                VerificationProbe probe0 = attempt.probes[0];
                VerificationTimings.Probe timing0 = attempt.timings.probes[0];
                timing0.mark(VerificationTimings.Phase.queued);
                probe0.worker = verifier.submit(new GoDnsTimingsTask(timing0, new VerificationTask(this, attempt, 1)));
                rejected = false;
            } catch (RejectedExecutionException failure) {
                attempt.timings.probes[0].mark(VerificationTimings.Phase.submit_rejected);
                attempt.gate.capacityFailure(0, System.nanoTime());
                rejected = true;
            }
        }
        changed();
        if (rejected) completeProbe(attempt, 1, false);
    }
    /**
     * Runs one probe on a verifier thread: a bounded-retry HTTPS request through the attempt's
     * network, under a TimeBudget tied to validAttemptLocked. For ipify the
     * body must yield a public address. Any exception records a failure code, errno and socket
     * reason. The finally block always records attempt counts and reports to completeProbe, and
     * resources are released even if completeProbe throws.
     */
    public final void verifyHttps(VerificationAttempt attempt, int index) {
        VerificationProbe probe = attempt.probes[index];
        boolean verified = false;
        try {
            // Returning here still runs the finally block, so a stale probe is reported to
            // completeProbe as not verified.
            synchronized (CONTROL) { if (!validAttemptLocked(attempt) || !attempt.gate.valid(System.nanoTime())) return; }
            if (!validProbeNetwork(attempt)) throw new IllegalStateException("vpn_network_missing");
            final TimeBudget budget = new TimeBudget(this, attempt);
            final long start = System.nanoTime();
            markVerificationPhase(attempt, "https_headers_enter");
            final byte[] body = VerificationTransport.boundedRetry(
                    () -> new VerificationFetch(index, attempt, probe, budget).run(),
                    probe.resources, budget,
                    () -> validProbeNetwork(attempt),
                    e -> (String) new FailureCauseMapper(0).apply(e), SsVpnService::targetFailureCode,
                    SsVpnService::targetErrno);
            markVerificationPhase(attempt, "https_headers_return");
            markVerificationPhase(attempt, "https_body_enter");
            if (index == 0 && !PublicTestNodes.publicAddress(VerificationResponse.ipifyAddress(body)))
                throw new IllegalStateException("probe_invalid");
            // The network is checked again after the response, so a VPN network that disappeared
            // during the request does not count as success.
            if (!validProbeNetwork(attempt)) throw new IllegalStateException("vpn_network_missing");
            final long duration = Math.max(1, (System.nanoTime() - start) / 1_000_000L);
            verified = true;
        } catch (Exception exception) {
            VerificationTransport.Resources resources = probe.resources;
            String code = targetFailureCode(exception);
            String errno = targetErrno(exception);
            VerificationTimings.Probe timing = resources.timing;
            if (timing != null) {
                // The attempts list is guarded by its own monitor because the transport thread
                // also writes to it.
                synchronized (timing.attempts) {
                    timing.attempts.markName("failure_observed");
                }
                resources.timing.attemptFailure("validation", code, errno, resources.failureCancellation());
            }
            synchronized (attempt.session.transport) {
                attempt.session.transport.targetSocketReason[index] = SessionNetworkGate.socketReason(exception);
            }
            attempt.session.transport.targetException(index, targetFailureCode(exception), probe.resources.tlsOperation,
                    targetErrno(exception), probe.resources.failureCancellation());
        } finally {
            attempt.session.transport.targetAttempts(index, probe.resources);
            try {
                completeProbe(attempt, index, verified);
            } finally {
                probe.resources.done();
            }
        }
    }
    /**
     * Records a phase only for the current attempt while its gate is still valid, so stale probes
     * cannot overwrite the session's timeline.
     */
    public final void markVerificationPhase(VerificationAttempt attempt, String phase) {
        synchronized (CONTROL) {
            if (validAttemptLocked(attempt) && attempt.gate.valid(System.nanoTime())) {
                attempt.session.startup.mark(phase);
            }
        }
    }

    /**
     * Marking resources as cancelled makes later probe failures report as "cancelled" rather than
     * "failure" through failureCancellation and targetException.
     */
    public static void markAttemptCancelled(VerificationAttempt attempt) {
        if (attempt == null) return;
        for (VerificationProbe item : attempt.probes) item.resources.markCancellation("cancelled");
    }

    /**
     * Marking the gate terminal and cancelling the timer happen on every call, but closeRequested
     * lets only the first caller interrupt the workers and cancel resources. purge then removes
     * cancelled tasks still waiting in the verifier's queue.
     */
    public static void closeAttempt(VerificationAttempt attempt) {
        if (attempt == null) return;
        VerificationRaceGate gate = attempt.gate;
        synchronized (gate) { gate.terminal = true; }
        if (attempt.timer != null) attempt.timer.cancel(false);
        if (!attempt.closeRequested.compareAndSet(false, true)) return;
        for (VerificationProbe item : attempt.probes) {
            item.resources.markCancellation("cancelled");
            if (item.worker != null) item.worker.cancel(true);
            item.resources.cancel();
        }
        verifier.purge();
    }

    /**
     * Callers hold CONTROL. True only while this service is still the instance, owns the attempt's
     * session and has it active, the attempt is current, the session is running and uncancelled,
     * and the network generation has not moved.
     */
    public final boolean validAttemptLocked(VerificationAttempt attempt) {
        return instance == this && owned == attempt.session && activeAttempt == attempt && active == attempt.session
                && attempt.session.running && !attempt.session.cancelled && networkGeneration == attempt.generation;
    }

    /**
     * A null network or missing ConnectivityManager leaves both lookups null, which
     * sessionNetworkAllowed rejects.
     */
    public final boolean validProbeNetwork(VerificationAttempt attempt) {
        Network current = attempt.network;
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = current == null || manager == null
                ? null : manager.getNetworkCapabilities(current);
        LinkProperties properties = current == null || manager == null
                ? null : manager.getLinkProperties(current);
        return sessionNetworkAllowed(attempt.session, current, capabilities, properties, attempt.tun);
    }

    /**
     * Order matters because subclasses must be tested before their parents: SSLHandshakeException
     * is an SSLException and an IOException, and ConnectException is a SocketException.
     */
    public static String targetFailureCode(Exception error) {
        if (error instanceof java.net.SocketTimeoutException) return "socket_timeout";
        if (error instanceof javax.net.ssl.SSLHandshakeException) return "tls_handshake";
        if (error instanceof javax.net.ssl.SSLPeerUnverifiedException) return "tls_peer_unverified";
        if (error instanceof javax.net.ssl.SSLException) return "tls_io";
        if (error instanceof java.net.UnknownHostException) return "dns_unknown_host";
        if (error instanceof java.net.ConnectException) return "tcp_connect";
        if (error instanceof java.net.SocketException) return "socket_io";
        if (error instanceof java.io.EOFException) return "eof";
        if (error instanceof java.io.IOException) return "io";
        return "other";
    }

    /**
     * Walks at most four links of the cause chain, and the identity set stops early on a cycle.
     * The first ErrnoException found maps to one of six names or "other"; if none is found the
     * result is "none".
     */
    public static String targetErrno(Throwable error) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int depth = 0; depth < 4 && error != null && visited.add(error); depth++, error = error.getCause()) {
            if (!(error instanceof android.system.ErrnoException)) continue;
            final int errno = ((android.system.ErrnoException) error).errno;
            return errno == android.system.OsConstants.ECONNRESET ? "ECONNRESET"
                    : errno == android.system.OsConstants.ECONNABORTED ? "ECONNABORTED"
                    : errno == android.system.OsConstants.EBADF ? "EBADF"
                    : errno == android.system.OsConstants.EPIPE ? "EPIPE"
                    : errno == android.system.OsConstants.ENETUNREACH ? "ENETUNREACH"
                    : errno == android.system.OsConstants.ETIMEDOUT ? "ETIMEDOUT" : "other";
        }
        return "none";
    }

    /**
     * Called by the deadline timer and by completeProbe when the gate returns -1. It acts only if
     * the attempt is still current, the gate is not terminal and the deadline has passed, so an
     * early call does nothing.
     */
    public final void verificationTimedOut(VerificationAttempt attempt) {
        synchronized (CONTROL) {
            if (!validAttemptLocked(attempt)) return;
            VerificationRaceGate gate = attempt.gate;
            long now = System.nanoTime();
            synchronized (gate) {
                if (gate.terminal || now < gate.deadlineNs) return;
                gate.terminal = true;
            }
            markAttemptCancelled(attempt);
            recordVerificationFailure(attempt.session, attempt.gate.failureCode(true), "https_timeout");
        }
        // The stop carries the attempt's generation and does not allow a changed generation, so it
        // is dropped if the network changed meanwhile.
        changed(); closeAttempt(attempt); requestStop(attempt.session, attempt.generation, false);
    }

    /**
     * Feeds one probe result to the gate; a probe reported valid still counts as invalid if the
     * network check fails or throws. gate.finish returns 1 for a winner, 2 for an overall failure
     * and -1 to take the timeout path; any other value means the round is still undecided. A stale
     * attempt returns without effect.
     */
    public final void completeProbe(VerificationAttempt attempt, int index, boolean valid) {
        final int result;
        synchronized (CONTROL) {
            if (!validAttemptLocked(attempt)) return;
            boolean networkValid = valid;
            if (networkValid) {
                try {
                    networkValid = validProbeNetwork(attempt);
                } catch (RuntimeException ignored) {
                    networkValid = false;
                }
            }
            result = attempt.gate.finish(index, networkValid, System.nanoTime());
            if (result == 1) {
                // The winner's outcome becomes success only if it is still pending, and the other
                // probes are tagged "winner" so their later failures read as
                // cancelled_after_winner.
                attempt.timings.probes[index].attemptWinner(attempt.probes[index].resources.attemptCount);
                synchronized (attempt.session.transport) {
                    if (attempt.session.transport.targetOutcome[index].equals("pending")) {
                        attempt.session.transport.targetOutcome[index] = "success";
                    }
                }
                for (int other = 0; other < attempt.probes.length; other++) {
                    if (other != index) attempt.probes[other].resources.markCancellation("winner");
                }
                attempt.session.verified = true;
                lastVerifiedProbeLabel = VERIFICATION_LABELS[index]; lastProbeAt = Instant.now().toString();
                probeState = "verified"; lastError = "";
                attempt.session.startup.mark("https_verified");
            } else if (result == 2) {
                recordVerificationFailure(attempt.session, attempt.gate.failureCode(false), "https_failure");
            }
        }
        // Notification and closing happen after CONTROL is released; on failure the service stops
        // for the attempt's generation.
        if (result == 1 || result == 2) {
            changed(); closeAttempt(attempt);
            if (result == 2) requestStop(attempt.session, attempt.generation, false);
        } else if (result == -1) verificationTimedOut(attempt);
    }
    /**
     * Called from both onDestroy and the lifecycle cleanup, and does nothing until both destroyed
     * and cleanupComplete are true. instance and active are cleared only if they still point here,
     * and a second countDown on a released latch has no effect.
     */
    public final void finishStopped(Session session) {
        synchronized (CONTROL) {
            if (!cleanupComplete || !destroyed) return;
            if (instance == this) instance = null;
            if (active == session) active = null;
            if (session != null) session.stopped.countDown();
        }
        changed();
    }
    public static boolean internetVerified() {
        final Session session = active; return session != null && session.running && session.verified && !session.cancelled;
    }
    /**
     * Returns a lease on the first network that passes sessionNetworkAllowed for the verified,
     * owned session, capturing the current generation. Returns null if no session is verified, a
     * stop is queued, no tun name is set or no network qualifies.
     */
    public static IpQueryLease acquireIpQueryLease() {
        synchronized (CONTROL) {
            SsVpnService current = instance;
            Session session = active;
            if (current == null || session == null || current.owned != session || session.cancelled || !session.running
                    || !session.verified || current.stopQueued.get() || current.tunName.isEmpty()) return null;
            ConnectivityManager manager = current.getSystemService(ConnectivityManager.class);
            for (Network network : manager.getAllNetworks()) {
                if (!sessionNetworkAllowed(session, network, manager.getNetworkCapabilities(network),
                        manager.getLinkProperties(network), current.tunName)) continue;
                final IpQueryLease lease = new IpQueryLease(current, session, current.networkGeneration, network);
                if (lease.validLocked()) return lease;
            }
            return null;
        }
    }
    /**
     * Once the runtime exists, its latest grant is returned rather than the original one; any
     * other or cancelled session id gets null.
     */
    public static PaidAccessClient.Grant borrowPaidGrant(long sessionId) {
        synchronized (CONTROL) {
            Session session = active;
            if (session == null || session.id != sessionId || session.cancelled) return null;
            return session.paidRuntime == null ? session.paidGrant : session.paidRuntime.latest;
        }
    }
    /**
     * The profile is returned only while the session is verified and running; requestStop clears
     * it.
     */
    public static String borrowVerifiedProfile(long sessionId) {
        synchronized (CONTROL) {
            Session session = active;
            return session != null && session.id == sessionId && session.running && session.verified
                    && !session.cancelled ? session.memoryProfile : null;
        }
    }
    /**
     * The revocation epoch is bumped even when no session matches. Only an active session whose
     * paid grant has this revision is cancelled, and its waiter is released. The stop allows the
     * same generation because otherwise requestStop would drop the request for an already
     * cancelled target.
     */
    public static void invalidatePaidRevision(String reason, long revision) {
        paidRevocationEpoch.incrementAndGet();
        Session session;
        SsVpnService current;
        synchronized (CONTROL) {
            session = active;
            if (session == null || session.paidGrant == null || session.paidGrant.identity.revision != revision) return;
            session.paidStopReason = reason;
            session.failure = reason;
            session.startup.fail(reason);
            lastError = reason;
            session.cancelled = true;
            session.verified = false;
            session.started.countDown();
            current = instance;
        }
        if (current != null && current.owned == session) current.requestStop(session, 0, true);
    }
    /**
     * Untargeted stop: a null target skips every target check.
     */
    public final void requestStop() {
        requestStop(null, -1, false);
    }

    /**
     * With a target, does nothing unless that session is both active and owned here; without
     * allowSameGeneration it also needs the generation unchanged and the session uncancelled. The
     * current session is marked cancelled and its stop is recorded on every call, but only the
     * first call past stopQueued queues teardown. The stop stage is the paid reason if one is set;
     * the code is start_cancelled only if the session never ran.
     */
    public final void requestStop(Session target, long targetGeneration, boolean allowSameGeneration) {
        VerificationAttempt attempt; Session forcedSession = null;
        synchronized (CONTROL) {
            if (target != null && (active != target || owned != target
                    || (!allowSameGeneration && networkGeneration != targetGeneration)
                    || (!allowSameGeneration && target.cancelled))) return;
            Session current = owned != null ? owned : active;
            if (current != null) {
                current.startup.stop(current.paidStopReason.isEmpty() ? "lifecycle" : current.paidStopReason,
                        current.running ? "" : "start_cancelled");
                current.cancelled = true;
                current.verified = false;
                current.config = null;
                current.memoryProfile = null;
                current.started.countDown();
            }
            if (!"failed".equals(probeState)) probeState = "not_started";
            if (!stopQueued.compareAndSet(false, true)) return;
            lastVerifiedProbeLabel = "";
            attempt = activeAttempt; activeAttempt = null; markAttemptCancelled(attempt);
            if (attempt != null) {
                VerificationRaceGate gate = attempt.gate;
                synchronized (gate) { gate.terminal = true; }
            }
            // After this, deadline timers no longer fire and scheduleVerification refuses new
            // attempts.
            verificationDeadline.shutdownNow();
            forcedSession = current;
        }
        // forcedSession is non-null only for the first call that queued teardown, so the paid
        // runtime is closed once, outside CONTROL.
        if (forcedSession != null && forcedSession.paidRuntime != null) forcedSession.paidRuntime.close();
        changed();
        closeAttempt(attempt);
        // Runs after any queued core start: closes the service and then the server, ignoring each
        // failure; closes the DNS timings, the platform and the tun descriptor; then marks cleanup
        // complete before finishStopped, stopForeground and stopSelf. The shutdown afterwards makes
        // the lifecycle executor accept no further tasks.
        lifecycle.execute(new StartupAction(this, forcedSession, 1));
        lifecycle.shutdown();
    }
    /**
     * Withdrawn VPN permission is recorded with stage onRevoke, and with permission_required if
     * the session never ran.
     */
    @Override public final void onRevoke() { recordStop("onRevoke", "permission_required"); requestStop(); }
    /**
     * requestStop only marks the session if teardown was already queued. finishStopped completes
     * here only if cleanup already finished; otherwise the lifecycle task completes it. The
     * synchronizer is closed only when it has no listeners and no session is running, locking the
     * class before the instance.
     */
    @Override public final void onDestroy() {
        recordStop("lifecycle", "start_cancelled");
        requestStop();
        synchronized (CONTROL) { destroyed = true; }
        finishStopped(owned != null ? owned : active);
        super.onDestroy();
        synchronized (ManagedNodeSynchronizer.class) {
            ManagedNodeSynchronizer current = ManagedNodeSynchronizer.instance;
            if (current != null) synchronized (current) { if (current.listeners.isEmpty() && !isRunning()) current.close(); }
        }
    }

    /**
     * Removing the task normally stops the VPN. It keeps running only for a launcher MAIN intent
     * of this package whose class is marked retired while the other alias is the enabled one: for
     * example, a MainActivity task with MainActivity disabled and LauncherGold enabled returns
     * early. Any lookup failure falls through to the stop.
     */
    @Override public final void onTaskRemoved(Intent intent) {
        if (intent != null && intent.getComponent() != null) {
            ComponentName component = intent.getComponent();
            try {
                PackageManager packageManager = getPackageManager();
                ComponentName mainAlias = new ComponentName(getPackageName(), "com.example.vpnpreview.MainActivity");
                ComponentName goldAlias = new ComponentName(getPackageName(), "com.example.vpnpreview.LauncherGold");
                String packageName = getPackageName();
                String componentPackage = component.getPackageName();
                String className = component.getClassName();
                boolean launcherIntent = "android.intent.action.MAIN".equals(intent.getAction())
                        && intent.hasCategory("android.intent.category.LAUNCHER");
                boolean retired = getSharedPreferences("launcher-icon-v61", MODE_PRIVATE)
                        .getBoolean("retired_alias:" + component.getClassName(), false);
                boolean mainEnabled = LauncherIcons.enabled(packageManager.getComponentEnabledSetting(mainAlias), true);
                boolean goldEnabled = LauncherIcons.enabled(packageManager.getComponentEnabledSetting(goldAlias), false);
                // Removing the task of a retired launcher alias while the other alias is active keeps the VPN running.
                if (launcherIntent && retired && packageName != null && packageName.equals(componentPackage)) {
                    if ("com.example.vpnpreview.MainActivity".equals(className)) {
                        if (!mainEnabled && goldEnabled) return;
                    } else if ("com.example.vpnpreview.LauncherGold".equals(className) && mainEnabled && !goldEnabled) {
                        return;
                    }
                }
            } catch (RuntimeException ignored) {}
        }
        recordStop("onTaskRemoved", "start_cancelled");
        requestStop();
    }

    /**
     * Records the stop stage on the owned session, or the active one if none is owned; the
     * cancellation code is used only if the session never ran.
     */
    public final void recordStop(String stage, String cancelledCode) {
        Session session = owned != null ? owned : active;
        if (session != null) session.startup.stop(stage, session.running ? "" : cancelledCode);
    }

    /**
     * Acts only for the active, owned, uncancelled session. The session is not marked cancelled
     * here, and allowSameGeneration makes requestStop ignore the placeholder generation 0.
     */
    public final void stopPaidSession(Session session, String reason) {
        synchronized (CONTROL) {
            if (active != session || owned != session || session.cancelled) return;
            paidRevocationEpoch.incrementAndGet();
            session.paidStopReason = reason;
            session.failure = reason; session.startup.fail(reason);
            lastError = reason;
        }
        requestStop(session, 0, true);
    }

    /**
     * Every call bumps the generation, which invalidates current attempts and leases and clears
     * the verified state. A null network sets an empty underlying array, and a running session
     * then stops with network_unavailable; a non-null network starts a new verification round.
     */
    public final void underlyingChanged(Network network) {
        Session session;
        synchronized (CONTROL) {
            networkGeneration++; session = owned;
            if (session != null) {
                session.verified = false;
                lastVerifiedProbeLabel = "";
                probeState = "not_started"; lastError = "";
            }
        }
        if (session != null) changed();
        setUnderlyingNetworks(network == null ? new Network[0] : new Network[] {network});
        if (session != null && session.running && network == null) {
            probeState = "failed"; lastError = "network_unavailable";
            lastDiagnostic = "underlying_network:unavailable";
            lastProbeAt = Instant.now().toString(); requestStop();
        }
        if (session != null && session.running && network != null) scheduleVerification();
    }

    /**
     * Incremented whenever paid access is revoked or a paid session is stopped.
     */
    public static final AtomicLong paidRevocationEpoch = new AtomicLong();
    /**
     * Startup ids are always included; session fields appear only while a session is active.
     * running and verified read false once the session is cancelled, and paidRemainingMs is 0 for
     * free sessions.
     */
    public static JSONObject sessionSnapshot() {
        final Session session = active;
        final SafeVpnDiagnostic.Startup startup = latestStartup;
        JSONObject value = new JSONObject();
        try {
            value.put("startupSessionId", startup == null ? 0L : startup.sessionId)
                    .put("startupFailureCode", startup == null ? "" : startup.failureCode);
            if (session == null) return value;
            long remaining = 0L;
            PaidSessionRuntime runtime = session.paidRuntime;
            if (runtime != null) {
                synchronized (runtime) {
                    remaining = runtime.guard.remaining(SystemClock.elapsedRealtime());
                }
            }
            value.put("sessionId", session.id).put("publicNodeId", session.publicNodeId)
                    .put("paidAccess", session.paidGrant != null)
                    .put("paidRemainingMs", remaining)
                    .put("mode", session.mode).put("protocol", session.protocol)
                    .put("running", session.running && !session.cancelled)
                    .put("verified", session.verified && session.running && !session.cancelled);
        } catch (JSONException ignored) {}
        return value;
    }

    /**
     * Known stop reasons pass through unchanged; anything else, including null, maps to
     * user_cancel.
     */
    public static String stopReason(String requested) {
        return "bridge_close".equals(requested) || "candidate_https_failed".equals(requested)
                || "auto_connect_end".equals(requested) || "mode_switch".equals(requested)
                || "mode_switch_cancel".equals(requested) || "tier_upgraded".equals(requested)
                || "paid_membership_expired".equals(requested) ? requested : "user_cancel";
    }

    /**
     * Read under the startup object's monitor. Every phase in STARTUP_PHASES is listed and
     * unreached phases are JSON null, so the key set is always the same.
     */
    public static JSONObject publicStartupSnapshot() {
        SafeVpnDiagnostic.Startup startup = latestStartup;
        if (startup == null) return new JSONObject();
        synchronized (startup) {
            JSONObject result = new JSONObject();
            JSONObject phases = new JSONObject();
            try {
                result.put("sessionId", startup.sessionId).put("phase", startup.phase)
                        .put("stopReason", startup.stopReason).put("firstFailureCode", startup.failureCode)
                        .put("elapsedMs", startup.elapsed());
                for (String phase : PublicVpnState.STARTUP_PHASES) {
                    Long elapsed = startup.phases.get(phase); phases.put(phase, elapsed == null ? JSONObject.NULL : elapsed);
                }
                result.put("phaseElapsedMs", phases);
                result.put("verificationProbeTimings", startup.verificationTimings == null
                        ? new JSONObject() : startup.verificationTimings.snapshot());
            } catch (JSONException ignored) {}
            return result;
        }
    }

    /**
     * Returns an empty array unless probing has failed and some verifier thread is active. Each
     * live thread contributes at most 12 frames, a thread whose capture throws is skipped, and
     * calls within 5_000_000_000 ns of the last dump return the cached array.
     */
    public static JSONArray safeVerificationStacks() {
        if (!"failed".equals(probeState) || verifier.getActiveCount() == 0) return new JSONArray();
        synchronized (verificationThreadLock) {
            final long now = System.nanoTime();
            if (cachedVerificationStacks != null && now - lastVerificationStackNs < 5_000_000_000L)
                return cachedVerificationStacks;
            final JSONArray stacks = new JSONArray();
            for (Thread thread : verificationThreads) {
                if (thread == null || !thread.isAlive()) continue;
                final JSONArray frames = new JSONArray();
                try {
                    final StackTraceElement[] elements = thread.getStackTrace();
                    for (int index = 0; index < Math.min(12, elements.length); index++) {
                        frames.put(new JSONObject()
                                .put("class", elements[index].getClassName())
                                .put("method", elements[index].getMethodName())
                                .put("line", elements[index].getLineNumber()));
                    }
                    stacks.put(new JSONObject()
                            .put("thread", "vpn-https-verify")
                            .put("state", thread.getState().name())
                            .put("frames", frames));
                } catch (JSONException | RuntimeException ignored) {}
            }
            cachedVerificationStacks = stacks;
            lastVerificationStackNs = now;
            return stacks;
        }
    }

    /**
     * Checks the network under CONTROL, then outside the lock binds a throwaway socket to it,
     * counting attempts and recording the errno of a failed bind. Eligibility is checked again
     * afterwards because the attempt or network may have changed while the lock was released.
     */
    public final boolean candidateBindReady(VerificationAttempt attempt, ConnectivityManager manager, Network network) {
        synchronized (CONTROL) {
            if (!validAttemptLocked(attempt) || !attempt.gate.valid(System.nanoTime()) || !sessionNetworkAllowed(
                    attempt.session, network, manager.getNetworkCapabilities(network),
                    manager.getLinkProperties(network), attempt.tun)) return false;
        }
        synchronized (attempt.session.transport) { attempt.session.transport.networkBindReadinessAttempts++; }
        try (Socket socket = new Socket()) { network.bindSocket(socket); }
        catch (IOException exception) {
            final String errno = targetErrno(exception); synchronized (attempt.session.transport) {
                attempt.session.transport.networkBindReadinessLastFailureErrno = errno;
            }
            return false;
        }
        synchronized (CONTROL) {
            return validAttemptLocked(attempt) && attempt.gate.valid(System.nanoTime()) && sessionNetworkAllowed(
                    attempt.session, network, manager.getNetworkCapabilities(network),
                    manager.getLinkProperties(network), attempt.tun);
        }
    }

    /**
     * Creates or updates the low-importance "vpn-status" channel and posts an ongoing notification
     * that opens ShellActivity. On API 34 and above the system-exempted service type is passed
     * explicitly; older versions use the two-argument form.
     */
    public static void showConnectionForeground(Service service, int id, String text) {
        service.getSystemService(android.app.NotificationManager.class).createNotificationChannel(
                new android.app.NotificationChannel("vpn-status", "VPN连接",
                        android.app.NotificationManager.IMPORTANCE_LOW));
        android.app.PendingIntent open = android.app.PendingIntent.getActivity(service, 0,
                new Intent(service, ShellActivity.class),
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.Notification notification = new android.app.Notification.Builder(service, "vpn-status")
                .setSmallIcon(R.drawable.ic_stat_xiaoyao)
                .setContentTitle("示例VPN").setContentText(text).setContentIntent(open).setOngoing(true)
                .setCategory(android.app.Notification.CATEGORY_SERVICE).build();
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            service.startForeground(id, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        }
        else service.startForeground(id, notification);
    }

    /**
     * A network passes only if the baseline was captured, the session is not cancelled, the
     * capabilities report VPN transport, the interface name equals the non-empty expected tun and
     * the handle was not in the baseline. A new VPN network on "tun0" with expectedTun "tun0"
     * passes; an empty expectedTun or a baseline handle fails.
     */
    public static boolean sessionNetworkAllowed(Session session, Network network,
                                                 NetworkCapabilities capabilities, LinkProperties properties,
                                                 String expectedTun) {
        SessionNetworkGate gate = session.networkGate;
        if (gate == null || network == null) return false;
        long handle = network.getNetworkHandle();
        boolean hasVpn = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        boolean providesDefault = properties != null && !expectedTun.isEmpty()
                && expectedTun.equals(properties.getInterfaceName());
        return !session.cancelled && hasVpn && providesDefault && !gate.excluded.contains(handle);
    }

    /**
     * Ties an IP query to one service, session, generation and network, so its result is published
     * only while all of them still hold.
     */
    public static final class IpQueryLease {
        public final Network network;
        public final SsVpnService service; public final Session session; public final long generation;
        public IpQueryLease(SsVpnService service, Session session, long generation, Network network) {
            this.service = service; this.session = session; this.generation = generation; this.network = network;
        }
        /**
         * A RuntimeException from the system lookups is treated as an invalid lease.
         */
        public final boolean valid() {
            synchronized (CONTROL) { try { return validLocked(); } catch (RuntimeException ignored) { return false; } }
        }

        /**
         * publish runs while CONTROL is held, and only if the lease is still valid at that moment;
         * exceptions from publish propagate to the caller.
         */
        public final boolean commit(Runnable publish) {
            synchronized (CONTROL) {
                if (!validLocked()) return false;
                publish.run();
                return true;
            }
        }

        /**
         * Callers hold CONTROL. Besides the session and generation checks, the network's
         * capabilities and interface are read again on every call, so a network that lost VPN
         * transport or changed interface invalidates the lease.
         */
        public final boolean validLocked() {
            if (instance != service || active != session || service.owned != session || session.cancelled
                    || !session.running || !session.verified || service.stopQueued.get()
                    || service.networkGeneration != generation || service.tunName.isEmpty()) return false;
            ConnectivityManager manager = service.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            return sessionNetworkAllowed(session, network, capabilities, properties, service.tunName);
        }
    }
}
