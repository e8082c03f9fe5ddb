/*
 * Runs one boot-time VPN connection per service instance. onStartCommand shows a foreground
 * notification and hands a single task to the worker. That task waits for a non-VPN internet
 * network, then connect tries a paid route when paid trust exists and a valid session is stored,
 * and otherwise starts a free managed node for the selected or resolved country. The static state
 * is shared with the receiver and the worker task: generation supplies attempt numbers, preparing
 * holds the instance while it prepares, and requestedAttempt marks a start the receiver is still
 * waiting on.
 */
package com.example.vpnpreview;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONException;

public final class BootConnectService extends Service {
    /**
     * Its value is the attempt number the receiver puts on each start; onDestroy moves it past
     * every number already handed out.
     */
    public static final AtomicLong generation = new AtomicLong();
    /**
     * Set on the first start and cleared only while it still points at the instance that is
     * clearing it.
     */
    public static final AtomicReference<BootConnectService> preparing =
            new AtomicReference<>();
    // Attempt being connected on the current worker thread.
    public static final ThreadLocal<Long> startingAttempt = new ThreadLocal<>();
    /**
     * -1 means no start is pending.
     */
    public static volatile long requestedAttempt = -1;
    public static volatile long bootSession;
    /**
     * Only the first onStartCommand of an instance starts work; later ones only clear a matching
     * pending mark.
     */
    public boolean started;
    /**
     * A single thread runs the one attempt, and shutdownNow in onDestroy interrupts it.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or extra gives -1, which only matches when nothing is pending and so
        // changes nothing.
        long attempt = intent == null ? -1 : intent.getLongExtra("attempt", -1);
        if (!started) {
            preparing.set(BootConnectService.this);
        }
        // The start the receiver recorded has arrived, so the pending mark is released.
        if (BootConnectService.this.requestedAttempt == attempt) {
            BootConnectService.this.requestedAttempt = -1;
        }
        if (started) return Service.START_NOT_STICKY;
        started = true;
        try {
            SsVpnService.showConnectionForeground(this, 7304, "正在准备开机连接");
            Context context = getApplicationContext();
            // Kind 0 counts the work in ConnectionWork.inFlight and then runs the attempt itself
            // as kind 1.
            worker.execute(new BootConnectService$ConnectTask(this, attempt, context, 0));
            return Service.START_NOT_STICKY;
        } catch (RuntimeException foregroundUnavailable) {
            // This clears preparing only if it holds this instance; when another instance holds
            // it, the compare fails, the second test is false and the loop ends.
            while (!preparing.compareAndSet(this, null)
                    && preparing.get() == this) {}
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        generation.incrementAndGet();
        // The interrupt ends blocking waits in awaitNetwork or connect with InterruptedException.
        worker.shutdownNow();
        while (!preparing.compareAndSet(this, null)
                && preparing.get() == this) {}
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public static void connect(Context context, BooleanSupplier attemptActive)
            throws PaidAccessClient.Failure, ManagedNodeSynchronizer.SyncFailure, IOException,
            URISyntaxException, GeneralSecurityException, InterruptedException, JSONException {
        SingBoxVpnCore core = new SingBoxVpnCore(context);
        // When the core is unavailable, connect returns without connecting and without error.
        if (!core.available) return;
        String policy = context.getSharedPreferences("vpn-routing", Context.MODE_PRIVATE)
                .getString("mode", "fast");
        // An unsupported stored mode falls back to "fast", which is also the default.
        if (!RoutingPolicy.supported(policy)) policy = "fast";
        if (PaidTrust.load(context) != null) {
            boolean signedIn;
            try {
                signedIn = new AccountSessionStore(context).valid() != null;
            } catch (Exception ignored) {
                // An unreadable credential counts as signed out.
                signedIn = false;
            }
            if (signedIn) {
                try {
                    PaidAccessClient.Grant grant = new PaidAccessClient(context).acquire(null);
                    core.startPaidRouted(context, grant, policy,
                            new SsVpnPlatformSupplier(attemptActive, grant, 1));
                    return;
                } catch (PaidAccessClient.Failure failure) {
                    String code = failure.code;
                    if ("MEMBERSHIP_REQUIRED".equals(code)
                            || "MEMBERSHIP_EXPIRED".equals(code)) {
                        // A missing or expired membership clears the paid country and paid lines,
                        // then falls through to the free path below.
                        PaidCountryPref.clear(context);
                        PaidLineDirectory.clearForNonMember(context);
                    } else {
                        // Other paid failures do not fall back to a free line.
                        throw failure;
                    }
                }
            }
        }
        if (!attemptActive.getAsBoolean()) return;
        String selection = NativeVpnBridge.readManagedSelection(context);
        // Only a two-letter uppercase code is used as the requested country: "JP" stays "JP",
        // while "auto" or an empty value becomes "HK".
        String requestedCountry = selection.matches("[A-Z]{2}") ? selection : "HK";
        ManagedNodeSynchronizer synchronizer = ManagedNodeSynchronizer.acquire(context);
        String targetCountry = NativeVpnBridge.resolvedFreeTargetCountry(
                requestedCountry, synchronizer.repository.entry(),
                synchronizer.probeSnapshot());
        // refreshDone starts with no permits and is passed to the listener; the loop below waits
        // on it at most one second at a time.
        Semaphore refreshDone = new Semaphore(0);
        DeferredTask listener = new DeferredTask(refreshDone, 8);
        synchronizer.subscribe(listener);
        try {
            synchronizer.refreshForCountry(targetCountry, false);
            // The free path gives up 60 seconds after the first refresh request.
            long deadline = SystemClock.elapsedRealtime() + 60_000L;
            // Wait until the synchronizer holds a node for the target country.
            while (attemptActive.getAsBoolean()
                    && !SsVpnService.isRunning()) {
                // If the user changes the selection during the wait, this attempt is abandoned.
                if (!selection.equals(NativeVpnBridge.readManagedSelection(context))) return;
                ManagedNodeRepository.Entry current = synchronizer.repository.entry();
                String next = NativeVpnBridge.resolvedFreeTargetCountry(requestedCountry,
                        current, synchronizer.probeSnapshot());
                // The resolved country can change as probe results or the stored entry change, so
                // a refresh is requested again for the new target.
                if (!targetCountry.equals(next)) {
                    synchronizer.refreshForCountry(next, false);
                    targetCountry = next;
                }
                // A connection starts only when the stored entry is for the current target
                // country; otherwise the loop keeps waiting.
                if (current != null && targetCountry.equals(current.countryCode)) {
                    core.startRouted(context, current.protocol, current.profile,
                            policy, current.publicId,
                            new SsVpnPlatformSupplier(attemptActive, current, 2));
                    return;
                }
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0L) return;
                // The acquire result is ignored, so the loop checks the same conditions whether it
                // was woken or timed out.
                refreshDone.tryAcquire(Math.min(remaining, 1000L), TimeUnit.MILLISECONDS);
            }
        } finally {
            // The listener is always removed, including on return, interrupt or exception.
            synchronizer.unsubscribe(listener);
        }
    }

    public static boolean awaitNetwork(Context context,
                                       BooleanSupplier attemptActive)
            throws InterruptedException {
        ConnectivityManager controller = context.getSystemService(ConnectivityManager.class);
        // Requiring NOT_VPN keeps a VPN network, including this app's own, from counting as
        // available.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        Semaphore available = new Semaphore(0);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                available.release();
            }
        };
        controller.registerNetworkCallback(request, callback);
        try {
            long deadline = SystemClock.elapsedRealtime() + 60_000L;
            // Polling in one-second steps notices within about a second when the attempt stops
            // being active, up to a 60-second limit.
            while (attemptActive.getAsBoolean()
                    && SystemClock.elapsedRealtime() < deadline) {
                if (available.tryAcquire(1, TimeUnit.SECONDS)) {
                    // Even after a network appears, true is returned only if the attempt is still
                    // active.
                    return attemptActive.getAsBoolean();
                }
            }
            return false;
        } finally {
            // The callback is always unregistered, including when the wait is interrupted.
            controller.unregisterNetworkCallback(callback);
        }
    }

    public static boolean ownsSession(long session) {
        // Zero never counts as owned, so bootSession's default of 0 matches no session.
        return session != 0 && session == bootSession;
    }
}
