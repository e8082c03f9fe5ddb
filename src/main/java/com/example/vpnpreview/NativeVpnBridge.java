/*
 * Connects a WebView page to the native VPN service. The page calls the JavascriptInterface
 * methods to connect, disconnect, pick a country, switch routing mode, query the exit IP or test
 * connectivity, and each call returns a JSON status built by buildStatus. Mutable fields are
 * guarded by the bridge's own monitor. Starting, stopping and mode switches run on one background
 * thread, and each result is applied only if the captured generation still matches. The free tier
 * uses the managed-node synchronizer and catalog, and the paid tier uses the paid line directory
 * and paid probes. Core, sync, membership and timer callbacks all end in publish(), which pushes a
 * fresh status to the listener.
 */
package com.example.vpnpreview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge instance is also the lock. Every JavascriptInterface method, timer callback and
 * worker continuation that touches state does so inside synchronized(this). That is why
 * continuations re-check closed and generation after taking the lock.
 */
public final class NativeVpnBridge {

    public final MainActivity activity;
    /**
     * Receives every status string that publish() produces. A null listener turns publish() into a
     * no-op, so no state is ever pushed.
     */
    public final GoDnsTimings.Listener listener;

    public final PublicTestNodes publicNodes = new PublicTestNodes();
    /**
     * Acquired in the constructor through ManagedNodeSynchronizer.acquire. It drives free-tier
     * catalog refreshes, TCP probes of free countries, and the paid probe.
     */
    public final ManagedNodeSynchronizer managedSync;
    /**
     * This is the synchronizer's own repository, so entry() here and
     * managedSync.snapshot().node.entry read the same store.
     */
    public final ManagedNodeRepository managedNodes;
    public final VpnCore core;

    /**
     * Installed as SsVpnService.stateListener in the constructor. Every service state change
     * re-enters onCoreState on the caller's thread.
     */
    public final Runnable coreListener = this::onCoreState;
    /**
     * Subscribed to managedSync in the constructor. PreselectionNetwork is also built with
     * onManagedSync as its callback, so network changes take the same path.
     */
    public final Runnable managedSyncListener = this::onManagedSync;
    /**
     * Holds either "auto" or a country token. rememberManagedSelection writes it to
     * xy_runtime/managed_selection, and readManagedSelection restores it at startup.
     */
    public String managedSelection = "auto";
    /**
     * The tier as of the last handled membership transition. onMembershipStateChanged compares
     * currentTier() with it to detect an upgrade or an expiry, and stores the new tier only when
     * it acts on a change.
     */
    public NodeTierPolicy.Tier lastObservedTier = NodeTierPolicy.Tier.FREE;
    /**
     * Added to AccountMembershipState.LISTENERS in the constructor, so membership changes call
     * onMembershipStateChanged on the UI thread under the bridge lock.
     */
    public final Runnable membershipStateListener = new VpnBridgeCallbackTask(this, 4);

    /**
     * Takes the membership decision for the current session revision at the current
     * elapsedRealtime. Only a decision of 2 maps to PAID, and every other value counts as FREE.
     * elapsedRealtime is used, so wall-clock changes do not move the result.
     */
    public static NodeTierPolicy.Tier currentTier() {
        if (AccountMembershipState.decision(AccountSessionStore.REVISION.get(),
                SystemClock.elapsedRealtime()) == 2) {
            return NodeTierPolicy.Tier.PAID;
        }
        return NodeTierPolicy.Tier.FREE;
    }

    /**
     * Used throughout as the single switch between the paid path and the free path. Because it
     * re-reads the revision each time, two calls in one method can disagree if membership changes
     * in between.
     */
    public static boolean memberEntitled() {
        return currentTier() == NodeTierPolicy.Tier.PAID;
    }

    /** 国家代码的中文展示名；未知代码原样返回，空值按中国香港展示。 */
    public static String countryDisplayName(String code) {
        // Each comparison puts the literal first, so a null code falls through every test without
        // throwing and reaches the final fallback.
        if ("HK".equals(code)) return "中国香港";
        if ("US".equals(code)) return "美国";
        if ("SG".equals(code)) return "新加坡";
        if ("TW".equals(code)) return "中国台湾";
        if ("JP".equals(code)) return "日本";
        if ("KR".equals(code)) return "韩国";
        if ("TH".equals(code)) return "泰国";
        if ("MY".equals(code)) return "马来西亚";
        if ("ID".equals(code)) return "印尼";
        if ("IN".equals(code)) return "印度";
        if ("DE".equals(code)) return "德国";
        if ("VN".equals(code)) return "越南";
        if ("GB".equals(code)) return "英国";
        if ("CA".equals(code)) return "加拿大";
        if ("NL".equals(code)) return "荷兰";
        if ("AU".equals(code)) return "澳大利亚";
        return (code == null || code.isEmpty()) ? "中国香港" : code;
    }

    /**
     * 付费自动：在可用国家中取测速成功且耗时最小者（同速取代码字典序小者）；
     * 无成功测速时优先 HK，否则取字典序最小的国家。
     */
    public static String paidAutoCountry(List<String> countries, JSONArray readings) {
        // Worked example: countries [HK, JP, SG] with successful readings HK 80, JP 45, SG 45. HK
        // becomes best at 80. JP replaces it at 45. SG ties at 45, but "SG" compares after "JP",
        // so JP is returned.
        int bestMs = Integer.MAX_VALUE;
        String best = "";
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.optJSONObject(i);
            if (reading == null || !"success".equals(reading.optString("state"))) {
                continue;
            }
            String code = reading.optString("countryCode");
            // optInt falls back to -1 when elapsedMs is missing, so such a reading is skipped. So
            // is a successful reading for a country the directory no longer lists.
            int ms = reading.optInt("elapsedMs", -1);
            if (ms < 0 || !countries.contains(code)) {
                continue;
            }
            if (ms < bestMs || (ms == bestMs && code.compareTo(best) < 0)) {
                bestMs = ms;
                best = code;
            }
        }
        // best stays empty only when no reading passed the filters. In that case the choice falls
        // back to HK, or to the smallest code.
        if (!best.isEmpty()) {
            return best;
        }
        if (countries.contains("HK")) {
            return "HK";
        }
        // Collections.min picks the lexicographically smallest code, so [SG, JP] yields "JP". An
        // empty list yields "", which connectManaged treats as PAID_NODE_UNAVAILABLE.
        return countries.isEmpty() ? "" : Collections.min(countries);
    }

    /**
     * Builds a country to milliseconds map from the successful readings, for
     * maybeCompleteUpgradePaidReconnect. Codes must be exactly two uppercase letters and latency
     * non-negative. A later reading for the same code overwrites an earlier one.
     */
    public static HashMap<String, Integer> paidLatencyMap(JSONArray readings) {
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < readings.length(); i++) {
            JSONObject reading = readings.optJSONObject(i);
            if (reading == null || !"success".equals(reading.optString("state"))) {
                continue;
            }
            String code = reading.optString("countryCode", "");
            int ms = reading.optInt("elapsedMs", -1);
            if (code.matches("[A-Z]{2}") && ms >= 0) {
                map.put(code, ms);
            }
        }
        return map;
    }

    /**
     * A missing or empty value becomes "auto". "auto" or a two-uppercase-letter code is kept.
     * Anything else, such as "hk" or "HKG", is coerced to "HK". A RuntimeException while reading
     * preferences yields "auto".
     */
    public static String readManagedSelection(Context context) {
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences("xy_runtime", Context.MODE_PRIVATE);
            String value = prefs.getString("managed_selection", null);
            if (value == null || value.isEmpty()) {
                value = "auto";
            }
            return ("auto".equals(value) || value.matches("[A-Z]{2}")) ? value : "HK";
        } catch (RuntimeException ignored) {
            return "auto";
        }
    }

    /**
     * Null on either side gives false. The match is on the entry's country code, not its public
     * id.
     */
    public static boolean entryMatchesCountry(ManagedNodeRepository.Entry entry, String country) {
        return entry != null && country != null && country.equals(entry.countryCode);
    }

    /**
     * A country counts as available only if its catalog status is "available" and it has a primary
     * endpoint.
     */
    public static boolean isAvailableInCatalog(ServerManagedNodeCatalog.Snapshot catalog, String country) {
        if (catalog != null && country != null) {
            ServerManagedNodeCatalog.Country item =
                    catalog.countries.get(country);
            return item != null && "available".equals(item.status) && item.primary != null;
        }
        return false;
    }

    /** 免费自动：测速最快的可用国家；无测速时优先 HK，再取目录中的第一个，目录为空时为 HK。 */
    public static String freeAutoCountry(ManagedNodeRepository.Entry entry,
            ManagedNodeSynchronizer.ProbeSnapshot snapshot) {
        // Only available countries with a primary endpoint become candidates. The country code
        // serves as both id and country.
        ArrayList<AutoLinePicker.Candidate> candidates = new ArrayList<>();
        if (entry != null && entry.catalog != null) {
            for (ServerManagedNodeCatalog.Country country
                    : entry.catalog.countries.values()) {
                if (country == null) continue;
                String countryCode = country.countryCode;
                if (!"available".equals(country.status) || country.primary == null) continue;
                ManagedNodeSynchronizer.ProbeMeasurement measurement =
                        snapshot.byCountry.get(countryCode);
                // Only a successful measurement supplies a latency. A failed or missing one leaves
                // null, so that country can still be a fallback but never the fastest.
                Long latency = measurement != null && "success".equals(measurement.state)
                        ? Long.valueOf(measurement.elapsedMs) : null;
                candidates.add(new AutoLinePicker.Candidate(countryCode, countryCode, latency));
            }
        }
        // Drops candidates whose id, the country code, is null or empty, so neither the fastest
        // search nor the HK fallback can return them.
        ArrayList<AutoLinePicker.Candidate> valid = new ArrayList<>();
        for (AutoLinePicker.Candidate candidate : candidates) {
            if (candidate != null && candidate.id != null && !candidate.id.isEmpty()) {
                valid.add(candidate);
            }
        }
        // The comparison is a strict less-than, so a tie keeps whichever country the catalog
        // iteration met first. For example, HK 60 then JP 60 keeps HK. The paid picker breaks ties
        // by code instead.
        AutoLinePicker.Candidate fastest = null;
        for (AutoLinePicker.Candidate candidate : valid) {
            Long latency = candidate.latencyMs;
            if (latency != null && latency >= 0L
                    && (fastest == null || candidate.latencyMs < fastest.latencyMs)) {
                fastest = candidate;
            }
        }
        AutoLinePicker.Candidate chosen = fastest;
        if (chosen == null) {
            for (AutoLinePicker.Candidate candidate : valid) {
                if ("HK".equals(candidate.country)) {
                    chosen = candidate;
                    break;
                }
            }
            if (chosen == null && !valid.isEmpty()) {
                chosen = valid.get(0);
            }
        }
        // With no usable catalog at all, the free target defaults to "HK".
        return chosen != null ? chosen.country : "HK";
    }

    /**
     * "auto" goes straight to the fastest-country pick. Any other value is validated first: null
     * or a malformed code such as "jp" becomes "HK". The manual country is kept only if the
     * catalog offers it. For example, "JP" missing from the catalog falls back to the automatic
     * pick.
     */
    public static String resolvedFreeTargetCountry(String selection, ManagedNodeRepository.Entry entry,
            ManagedNodeSynchronizer.ProbeSnapshot snapshot) {
        String manual = selection != null && selection.matches("[A-Z]{2}") ? selection : "HK";
        if ("auto".equals(selection)) {
            return freeAutoCountry(entry, snapshot);
        }
        if (isAvailableInCatalog(entry == null ? null : entry.catalog, manual)) {
            return manual;
        }
        return freeAutoCountry(entry, snapshot);
    }

    /**
     * Maps a start exception to a failure code in a fixed order: TLS failure, then a security
     * exception, then any whitelisted IllegalStateException message, which passes through
     * unchanged. After that, a startup failure counts only if the service began a new startup
     * session during this attempt. For example, previous 4 and startup 5 with failure "x" gives
     * "x", while startup still 4 gives core_start_failed.
     */
    public static String managedStartFailure(Throwable failure, long previousSessionId,
            long startupSessionId, String startupFailure) {
        if (failure instanceof SSLException) {
            return "tls_failed";
        }
        if (failure instanceof SecurityException) {
            return "permission_denied";
        }
        if (failure instanceof IllegalStateException) {
            String message = failure.getMessage();
            if ("node_dns_timeout".equals(message) || "node_dns_no_address".equals(message)
                    || "node_dns_network_unavailable".equals(message)
                    || "node_dns_platform_unavailable".equals(message)
                    || "start_cancelled".equals(message) || "routing_rules_unavailable".equals(message)
                    || "mode_unsupported".equals(message) || "permission_required".equals(message)
                    || "permission_denied".equals(message) || "permission_unavailable".equals(message)
                    || "startup_timeout".equals(message) || "paid_authorization_expired".equals(message)
                    || "invalid_profile".equals(message)) {
                return message;
            }
        }
        if (startupSessionId > 0L && startupSessionId != previousSessionId
                && startupFailure != null && !startupFailure.isEmpty()) {
            return startupFailure;
        }
        return "core_start_failed";
    }

    /**
     * Returns a new empty object on every call. buildStatus publishes it as profileLoadDiagnostic.
     */
    public static JSONObject profileLoadSnapshot() {
        return new JSONObject();
    }

    // Connection work runs serially on one background thread; all state changes
    // are made under the bridge lock.
    public final ExecutorService connectionExecutor = Executors.newSingleThreadExecutor();
    /**
     * Routes every start, stop and mode-switch task onto the single connection thread. A stop
     * queued after a start therefore runs only when that start returns. Each task counts in
     * ConnectionWork.inFlight until it has run.
     */
    public final Executor worker = new VpnBridgeConnectionExecutor(this);
    /**
     * Incremented once per live mode switch. The value becomes modeSwitchId, which status reports
     * as a string, and 0 is reported as "".
     */
    public long modeSwitchSequence;
    public boolean notificationPermissionInFlight;
    /**
     * Records which connect attempt asked for the notification permission. -1 means no request is
     * outstanding.
     */
    public long notificationPermissionGeneration = -1L;
    /**
     * Non-null for the whole of a live mode switch, which makes busy() true. Callbacks compare it
     * by identity with the operation they captured, so a superseded or finished switch cannot be
     * completed twice.
     */
    public volatile ModeSwitchOperation modeSwitch;
    /**
     * Fires 45 seconds after a switch starts and finishes it as mode_switch_timeout if the same
     * operation is still current. finishModeSwitch and disconnect cancel it.
     */
    public ScheduledFuture<?> modeSwitchDeadline;
    public long modeSwitchId;
    public String modeSwitchTarget = "";
    /**
     * Moves through preparing, stopping, starting and verifying during a switch, then rests at
     * idle, failed or cancelled.
     */
    public String modeSwitchState = "idle";
    /**
     * Set only for switches that carry a game selection. getGameRouting shows it while the saved
     * selection differs from the applied one or a switch is running.
     */
    public String gameRoutingError = "";
    /**
     * A separate thread, so an IP lookup never waits behind connection work on the connection
     * executor.
     */
    public final ExecutorService ipWorker = Executors.newSingleThreadExecutor();
    public final IpQueryState ipQuery = new IpQueryState();
    /**
     * The service lease taken for the current IP request. Cleared whenever the VPN stops being
     * verified, a switch starts or the lease becomes invalid.
     */
    public SsVpnService.IpQueryLease ipLease;
    /**
     * A separate thread for the HTTPS egress probe, independent of both the connection and IP
     * workers.
     */
    public final ExecutorService connectivityWorker = Executors.newSingleThreadExecutor();
    public final ConnectivityQueryState connectivityQuery = new ConnectivityQueryState();
    public SsVpnService.IpQueryLease connectivityLease;
    /**
     * config, protocol and profileId describe the managed profile loaded for the next connect.
     * They are cleared whenever the free target country changes or a start fails.
     */
    public JSONObject config;
    public String protocol = "";
    /**
     * Starts as not_configured with error core_missing. The constructor switches to idle or
     * tunnel_up with no error only when the core reports itself available.
     */
    public String state = "not_configured";
    public String error = "core_missing";
    /**
     * Volatile so worker threads can see a closed bridge without taking the lock. Nearly every
     * entry point returns early or refuses work once it is set.
     */
    public volatile boolean closed;
    /**
     * Bumped by each connect attempt, each stop, each forced stop of a mode switch, and each saved
     * game selection while idle. Asynchronous work captures the value and discards its result if
     * the counter has moved.
     */
    public volatile long generation;
    /**
     * Incremented by every publish(). Together with the timing generation and session id it forms
     * the triple the page must echo back to acknowledge a connected UI.
     */
    public long publicationSequence;
    /**
     * Holds the generation whose VPN consent request is open, and -1 when none is.
     * onPermissionResult resets it before checking anything else.
     */
    public long permissionGeneration = -1L;
    public boolean permissionInFlight;
    /**
     * True while a free connect waits for a profile or for probes. onManagedSync completes or
     * keeps waiting, and disconnect clears it.
     */
    public boolean pendingManagedConnect;
    /**
     * The service session id attributed to this bridge's latest attempt. buildStatus uses it to
     * decide whether the core's verification error belongs to the current attempt.
     */
    public long observedSessionId;
    /**
     * Set by connect() and mode switches, and cleared by disconnect. Reported as part of
     * connectionAttempted and used to keep an error visible after a failed requested connect.
     */
    public boolean connectionRequested;
    public ConnectAttemptTiming connectTiming;
    public String profileId = "";
    public String bridgeFailure = "";
    /**
     * The routing mode for the next start. It is restored from vpn-routing/mode at construction,
     * with anything unsupported replaced by "fast".
     */
    public String requestedMode = "fast";
    public final String autoCandidateSelectionReason = "tcp_only";
    public final NodeHealthStore nodeHealth = new NodeHealthStore(PublicTestNodes.IDS.clone());
    /**
     * Preselection changes re-enter onCoreState, which settles state and republishes.
     */
    public final TcpNodePreselection preselection = new TcpNodePreselection(this::onCoreState);
    public final PublicNodeSelectionStore nodeSelection;
    public final PreselectionNetwork preselectionNetwork;
    public final ManualProfilePreparation<?> manualProfiles = new ManualProfilePreparation<>();
    public final DeferredHistoryWrites historyWrites = new DeferredHistoryWrites();

    public final ScheduledExecutorService autoConnectTimer =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Both this flag and homeVisible must be true before a timing acknowledgement is accepted in
     * validTimingAck.
     */
    public boolean hostVisible;
    public boolean homeVisible;
    public final LeaseRefreshScheduler leaseRefresh = new LeaseRefreshScheduler();
    /**
     * A cached copy of managedSync.loading(), refreshed at each sync decision. setRoutingMode and
     * managedSelectionIntentAllowed read it without asking the synchronizer again.
     */
    public boolean managedLoading;
    /**
     * A 3.5 second timer bounding how long a free auto connect waits for country probes.
     */
    public ScheduledFuture<?> freeProbeWaitDeadline;
    /**
     * Once the probe wait has timed out, this makes needsFreeAutoProbe false, so the connect
     * proceeds with partial measurements. cancelFreeProbeWait resets it.
     */
    public boolean freeProbeWaitTimedOut;
    /**
     * Set when a paid connect has passed its checks. startManaged consumes it after permission and
     * starts the paid core instead of a free profile.
     */
    public boolean pendingPaidConnect;
    /**
     * Asks for a paid connect once the current free session or attempt has ended. It is completed
     * by maybeCompleteUpgradePaidReconnect.
     */
    public boolean pendingUpgradePaidReconnect;
    /**
     * Asks for a free reconnect after a paid session was stopped because membership expired. The
     * disconnect completion runs connect() for it.
     */
    public boolean pendingExpiryFreeReconnect;
    /**
     * Asks for a reconnect after a country_switch stop, so a new country takes effect on a running
     * VPN.
     */
    public boolean pendingManagedSwitchConnect;
    /**
     * Bounds the paid-upgrade wait for a line list or probe to 3.5 seconds. After that
     * maybeCompleteUpgradePaidReconnect runs with waitExpired true.
     */
    public ScheduledFuture<?> upgradeReconnectDeadline;
    /**
     * The single pending wake-up just after the paid deadline. Each call to
     * scheduleMembershipExpiryTimer replaces it.
     */
    public ScheduledFuture<?> membershipExpiryDeadline;
    /**
     * Set whenever the bridge asks for a paid line refresh, and cleared when the user cancels auto
     * selection or the account is not a member.
     */
    public boolean paidRefreshRequested;

    /**
     * Reports the package id, version name, debuggable flag and version code. The code uses the
     * long form on API 28 and later and the int field before that. Any failure, such as the
     * package lookup throwing, yields just {"available":false}.
     */
    @JavascriptInterface
    public String getAppInfo() {
        JSONObject info = new JSONObject();
        try {
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            long versionCode = Build.VERSION.SDK_INT >= 28
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            boolean debuggable =
                    (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            info.put("available", true)
                    .put("packageId", packageName)
                    .put("versionName", packageInfo.versionName)
                    .put("versionCode", versionCode)
                    .put("debuggable", debuggable);
        } catch (Exception ignored) {
            try {
                info = new JSONObject().put("available", false);
            } catch (JSONException ignoredJson) {
            }
        }
        return info.toString();
    }

    /**
     * Reads boot_connect/enabled, which is false when the key was never written.
     */
    @JavascriptInterface
    public boolean getBootConnectEnabled() {
        return activity.getSharedPreferences("boot_connect", Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }

    /**
     * The read, the write and the possible rollback all happen under the BootConnectReceiver class
     * monitor, so any code locking that monitor sees them as one step. commit() writes
     * synchronously, so its result shows whether the value was stored.
     */
    @JavascriptInterface
    public String setBootConnectEnabled(boolean enabled) {
        synchronized (BootConnectReceiver.class) {
            SharedPreferences prefs =
                    activity.getSharedPreferences("boot_connect", Context.MODE_PRIVATE);
            boolean previous = prefs.getBoolean("enabled", false);
            if (prefs.edit().putBoolean("enabled", enabled).commit()) {
                // Turning the feature off performs the same BootConnectService reset as a user
                // disconnect: the generation is bumped and bootSession cleared.
                if (!enabled) {
                    synchronized (BootConnectService.class) {
                        BootConnectService.generation.incrementAndGet();
                        BootConnectService.bootSession = 0L;
                    }
                }
                // When enabling while VPN consent is still missing, prepare returns an intent, and
                // the page is told permission_required instead of saved.
                return enabled && VpnService.prepare(activity) != null
                        ? "permission_required" : "saved";
            }
            // Restore the previous value when the write was not committed.
            prefs.edit().putBoolean("enabled", previous).commit();
        }
        // Reached only when the first commit failed. The rollback attempt's own result is not
        // checked.
        return "save_failed";
    }

    /**
     * applied is true only when the saved selection equals the one the running core uses. The
     * error field is empty while they match and no switch is running. Otherwise it shows
     * gameRoutingError. Any exception, including a failed load, returns a fixed invalid payload.
     */
    @JavascriptInterface
    public synchronized String getGameRouting() {
        try {
            GameRoutingSelection selection = GameRoutingSelection.load(activity);
            GameRoutingSelection applied = ((SingBoxVpnCore) core).appliedGameSelection();
            boolean applying = modeSwitch != null && modeSwitch.gameSelection != null;
            JSONObject payload = new JSONObject()
                    .put("saved", true)
                    .put("selection", selection.json())
                    .put("applying", applying)
                    .put("applied", selection.sameAs(applied))
                    .put("error", selection.sameAs(applied) && !applying ? "" : gameRoutingError);
            if (applied != null) {
                payload.put("appliedSelection", applied.json());
            }
            return payload.toString();
        } catch (Exception ignored) {
            return "{\"saved\":false,\"error\":\"game_selection_invalid\"}";
        }
    }

    @JavascriptInterface
    public synchronized String setGameRouting(String selectionJson) {
        try {
            // Any in-flight permission, pending connect, busy state, failed stop or disconnect
            // makes a new selection refuse with game_selection_busy, before parsing starts.
            if (closed || permissionInFlight || pendingManagedConnect || busy()
                    || "stop_failed".equals(error) || "disconnecting".equals(state)) {
                throw new IllegalStateException("game_selection_busy");
            }
            GameRoutingSelection selection = GameRoutingSelection.parse(selectionJson);
            selection.validate(activity);
            // With no running VPN the selection is only saved. A positive session id without a
            // running service means a session is still starting or stopping, so saving is refused
            // then.
            if (!SsVpnService.isRunning()) {
                if (SsVpnService.sessionSnapshot().optLong("sessionId", 0L) > 0L) {
                    throw new IllegalStateException("game_selection_busy");
                }
                selection.save(activity);
                gameRoutingError = "";
                // Bumping the generation discards pending asynchronous results.
                // invalidateManualPreparation drops a prepared public test profile, so the next
                // connect uses the new selection.
                generation++;
                invalidateManualPreparation();
                return getGameRouting();
            }
            JSONObject snapshot = SsVpnService.sessionSnapshot();
            // A live change needs every one of these: game mode both applied and requested, a
            // verified internet check, a real session id, VPN consent still granted, and an
            // activity that is not finishing. Any missing condition refuses the change as busy.
            if (!"game".equals(((SingBoxVpnCore) core).appliedMode())
                    || !"game".equals(requestedMode)
                    || !SsVpnService.internetVerified()
                    || snapshot.optLong("sessionId", 0L) <= 0L
                    || VpnService.prepare(activity) != null
                    || activity.isFinishing() || activity.isDestroyed()) {
                throw new IllegalStateException("game_selection_busy");
            }
            String nodeId = snapshot.optString("publicNodeId", "");
            long paidEpoch = SsVpnService.paidRevocationEpoch.get();
            PaidAccessClient.Grant borrowed;
            // A paid session must still hold a current grant whose lease profile hash starts with
            // the live node id, checked on its first 12 characters. The grant's revision must
            // still decide as paid (2). A free session instead needs a usable managed lease for
            // the same node id.
            if (snapshot.optBoolean("paidAccess", false)) {
                borrowed = SsVpnService.borrowPaidGrant(snapshot.getLong("sessionId"));
                if (borrowed == null || !borrowed.current()
                        || !borrowed.lease.profileHash.substring(0, 12).equals(nodeId)
                        || AccountMembershipState.decision(borrowed.identity.revision,
                        SystemClock.elapsedRealtime()) != 2) {
                    throw new IllegalStateException("game_selection_busy");
                }
            } else {
                if (!gameLeaseValid(nodeId)) {
                    throw new IllegalStateException("game_selection_busy");
                }
                borrowed = null;
            }
            GameRoutingSelection applied = ((SingBoxVpnCore) core).appliedGameSelection();
            if (applied == null) {
                throw new IllegalStateException("game_selection_busy");
            }
            // The selection is saved before any switch is attempted, so it survives even if the
            // live switch later fails. An identical selection returns without starting a switch.
            selection.save(activity);
            gameRoutingError = "";
            if (selection.sameAs(applied)) {
                return getGameRouting();
            }
            long id = ++modeSwitchSequence;
            // Unlike setRoutingMode, this does not bump the generation. The operation records the
            // current one, and executeModeSwitch bumps it just before restarting.
            ModeSwitchOperation operation = new ModeSwitchOperation(id, generation,
                    preselectionNetwork.snapshot.epoch, snapshot.optLong("sessionId", 0L),
                    "game", monotonicMillis(), selection, nodeId);
            // A paid switch records the grant's revision, lease deadline, session expiry and
            // revocation epoch. modeSwitchValid rejects the switch once any of them no longer
            // holds.
            if (borrowed != null) {
                operation.paidRevision = borrowed.identity.revision;
                operation.paidLeaseDeadline = borrowed.lease.deadline;
                operation.paidSessionExpiry = borrowed.identity.session.expiresAtMs;
                operation.paidRevocationEpoch = paidEpoch;
            }
            modeSwitch = operation;
            modeSwitchId = id;
            modeSwitchTarget = "game";
            modeSwitchState = "preparing";
            // Pending IP and connectivity queries belong to the session being replaced, so they
            // are cancelled before the switch is published.
            cancelIpQuery();
            cancelConnectivity();
            publish();
            try {
                // The timeout finishes the switch only if this operation is still the current one,
                // and forces a stop only if the old session was already stopped.
                modeSwitchDeadline = autoConnectTimer.schedule(() -> {
                    synchronized (this) {
                        if (modeSwitch == operation) {
                            finishModeSwitch(operation, "mode_switch_timeout", operation.stopped);
                        }
                    }
                }, 45000L, TimeUnit.MILLISECONDS);
                worker.execute(() -> executeModeSwitch(operation));
            } catch (RuntimeException ignored) {
                finishModeSwitch(operation, "mode_precheck_failed", false);
            }
            return getGameRouting();
        } catch (Exception e) {
            try {
                // Only messages in the game_selection_ family listed in the pattern reach the
                // page. For example, game_selection_busy passes through, while an unrelated
                // exception message becomes game_selection_invalid.
                String reason = e.getMessage();
                return new JSONObject().put("saved", false)
                        .put("error", reason != null
                                && reason.matches("game_selection_(invalid|empty|self_excluded"
                                + "|uninstalled|shared_uid|save_failed|busy)")
                                ? reason : "game_selection_invalid")
                        .toString();
            } catch (Exception ignored) {
                return "{\"saved\":false}";
            }
        }
    }

    /**
     * Construction order matters. The synchronizer, repository, core and selection store are
     * assigned first. Then the persisted routing mode and managed selection are read and the tier
     * is fixed. The preselection network is created before the listeners that read it are
     * registered.
     */
    public NativeVpnBridge(MainActivity activity, VpnCore core, GoDnsTimings.Listener listener) {
        this.activity = activity;
        managedSync = ManagedNodeSynchronizer.acquire(activity);
        managedNodes = managedSync.repository;
        this.core = core;
        this.listener = listener;
        nodeSelection = new PublicNodeSelectionStore(activity);
        new PersistentHealthWiring.SuccessMask();
        try {
            activity.getApplicationContext()
                    .getSharedPreferences("vpn_health_candidate", Context.MODE_PRIVATE);
        } catch (RuntimeException ignored) {
        }
        RecentRouteHints.Storage routeHintStorage;
        try {
            routeHintStorage = new RouteHintStorage(activity);
        } catch (RuntimeException ignored) {
            // Preferences unavailable: continue with an empty hint store.
            routeHintStorage = new RecentRouteHints.Storage() {
                @Override
                public String read() {
                    return "";
                }
            };
        }
        new RecentRouteHints(historyWrites.hints(routeHintStorage), PublicTestNodes.IDS.clone());
        // An unsupported stored mode falls back to "fast" without rewriting the preference.
        String persistedMode = activity.getSharedPreferences("vpn-routing", Context.MODE_PRIVATE)
                .getString("mode", "fast");
        requestedMode = RoutingPolicy.supported(persistedMode)
                ? persistedMode : "fast";
        managedSelection = readManagedSelection(activity);
        lastObservedTier = currentTier();
        // A paid account starts with free sync paused. A free account retargets the synchronizer
        // to the resolved country, but only if it is open, not paused for paid, and currently
        // aimed at a different country.
        if (lastObservedTier == NodeTierPolicy.Tier.PAID) {
            managedSync.pauseForPaid();
        } else {
            String targetCountry = resolvedFreeTargetCountry(managedSelection,
                    managedNodes.entry(), managedSync.probeSnapshot());
            synchronized (managedSync) {
                if (!managedSync.closed && !managedSync.suppressedForPaid
                        && targetCountry.matches("[A-Z]{2}")
                        && !targetCountry.equals(managedSync.targetCountry)) {
                    // Changing the target, cancelling the in-flight request and refreshing happen
                    // under the synchronizer's monitor, so no refresh for the old country can
                    // start between them.
                    managedSync.targetCountry = targetCountry;
                    managedSync.cancelInFlightLocked();
                    managedSync.refresh();
                }
            }
        }
        preselectionNetwork = new PreselectionNetwork(activity.getApplicationContext(),
                this::onManagedSync);
        // Only an available core changes the initial not_configured/core_missing state, to
        // tunnel_up if the service is already running, otherwise idle.
        if (((SingBoxVpnCore) core).available) {
            state = SsVpnService.isRunning() ? "tunnel_up" : "idle";
            error = "";
        }
        // Adopts a session that was already running, so buildStatus attributes that session's
        // verification errors to this bridge.
        if (SsVpnService.isRunning()) {
            observedSessionId = SsVpnService.sessionSnapshot().optLong("sessionId", 0L);
        }
        // The core and sync listeners are registered only after the fields they read are assigned.
        SsVpnService.stateListener.set(coreListener);
        managedSync.subscribe(managedSyncListener);
        if (membershipStateListener != null) {
            // addIfAbsent keeps the same listener from being registered twice.
            AccountMembershipState.LISTENERS.addIfAbsent(membershipStateListener);
        }
        scheduleMembershipExpiryTimer();
        // Replaces the paid list-change hook. The hook hops to the UI thread, then takes the
        // bridge lock. While the bridge is open and the account is still entitled it clears a
        // stale PAID_POOL_EMPTY, re-probes paid lines, completes a waiting upgrade reconnect and
        // republishes.
        PaidAccessClient.onListChanged = new NativeVpnBridge$PaidLinesRefresh(this, activity, 1);
        // A paid account at startup: request the line list, and re-run the tier
        // transition when the running session is not a paid one.
        if (lastObservedTier == NodeTierPolicy.Tier.PAID) {
            PaidAccessClient.requestRefresh(activity, false);
            if (SsVpnService.isRunning()
                    && !SsVpnService.sessionSnapshot().optBoolean("paidAccess", false)) {
                // Marking the last tier FREE makes the posted onMembershipStateChanged see a FREE
                // to PAID transition. It then stops the running free session with tier_upgraded
                // and queues a paid reconnect. Posting delays this until after the constructor
                // returns.
                lastObservedTier = NodeTierPolicy.Tier.FREE;
                this.activity.runOnUiThread(new VpnBridgeCallbackTask(this, 6));
            }
        }
    }

    /**
     * The page echoes the timing id, publication sequence and session id from a status it
     * rendered. Only when all three still match and the attempt is verified is UI_ACK recorded,
     * once. An ackSequence of -1 means no acknowledgement has been taken yet.
     */
    @JavascriptInterface
    public synchronized boolean acknowledgeConnectedUi(String generationValue,
                                                       String sequenceValue, String sessionValue) {
        boolean acknowledged = false;
        if (validTimingAck(generationValue, sequenceValue, sessionValue)) {
            ConnectAttemptTiming timing = connectTiming;
            long sequence = publicationSequence;
            long now = monotonicMillis();
            synchronized (timing) {
                if ("verified".equals(timing.outcome) && timing.ackSequence == -1L) {
                    timing.ackSequence = sequence;
                    timing.mark(ConnectAttemptTiming.Event.UI_ACK, now);
                    acknowledged = true;
                }
            }
        }
        return acknowledged;
    }

    /**
     * A snapshot without diagnostics. Building it can itself change state through
     * settleManagedTerminal and reconcileManagedSnapshot.
     */
    @JavascriptInterface
    public synchronized String getStatus() {
        return buildStatus(false);
    }

    public final synchronized long browserCommandGeneration() {
        return generation;
    }

    /**
     * True only while a VPN consent request is open for exactly this command's generation and
     * nothing newer has bumped the generation.
     */
    public final synchronized boolean browserPermissionCurrent(long commandGeneration) {
        return !closed && permissionInFlight && permissionGeneration == commandGeneration
                && generation == commandGeneration;
    }

    /**
     * Callers hold the bridge lock. The method may change state before reading it, and many keys
     * written early are overwritten later by applyManagedStatus.
     */
    public final String buildStatus(boolean diagnostics) {
        // Taken before any work, so ACK_STATUS_BUILD_BEGIN measures the whole build when the
        // status is dispatched as an acknowledgement.
        long ackStart = monotonicMillis();
        ConnectAttemptTiming timingSnapshot = connectTiming;
        // A stale tunnel_up left after the service stopped is downgraded to disconnected before
        // anything is reported.
        if ("tunnel_up".equals(state) && !SsVpnService.isRunning()) {
            state = "disconnected";
        }
        // Settling first can turn a stopped or failed session of the current attempt into an
        // error. Reconciling can adopt the cached managed entry as the idle profile, so the status
        // reflects both.
        settleManagedTerminal();
        ManagedNodeSynchronizer.Snapshot managedSnapshot = managedSync.snapshot();
        reconcileManagedSnapshot(managedSnapshot.node.entry);
        try {
            JSONObject snapshot = core.sessionSnapshot();
            boolean running = snapshot.optBoolean("running", false);
            String liveNodeId = snapshot.optString("publicNodeId", "");
            JSONObject status = new JSONObject();
            status.put("schemaVersion", 1);
            // Paid access and remaining time come from the session snapshot and read as false and
            // 0 when the core is not running.
            status.put("paidAccess", running && snapshot.optBoolean("paidAccess", false))
                    .put("paidRemainingMs", running
                            ? snapshot.optLong("paidRemainingMs", 0L) : 0L);
            boolean paidMember = memberEntitled();
            // The pool counts as empty when the directory says so or lists no countries. Paid
            // options and measurements are then left empty.
            boolean paidPoolEmpty = paidMember
                    && (PaidLineDirectory.isPoolEmpty(activity)
                    || PaidLineDirectory.countryCodes(activity).isEmpty());
            JSONArray paidCountryOptions = new JSONArray();
            List<String> paidCountries = paidMember && !paidPoolEmpty
                    ? PaidLineDirectory.countryCodes(activity) : Collections.emptyList();
            for (String countryCode : paidCountries) {
                paidCountryOptions.put(countryCode);
            }
            status.put("paidCountryOptions", paidCountryOptions);
            JSONArray paidMeasurements = paidMember && !paidPoolEmpty
                    ? currentPaidReadings() : new JSONArray();
            status.put("paidMeasurements", paidMeasurements);
            status.put("paidLinesReady",
                    paidMember && !paidPoolEmpty && PaidLineDirectory.hasList(activity));
            status.put("paidPoolEmpty", paidPoolEmpty);
            status.put("paidRouteEligible", paidMember);
            String preferredPaidCountry = "";
            if (paidMember && !paidPoolEmpty) {
                preferredPaidCountry = PaidCountryPref.country(activity);
                // While idle with auto selection, or with no manual paid country, the preferred
                // country is recomputed from the current readings. For example, readings HK 90 and
                // JP 40 show JP even if the saved preference is HK.
                if (!running && !permissionInFlight && !busy()
                        && (AutoLinePicker.isAuto(managedSelection)
                        || PaidCountryPref.manualCountry(activity).isEmpty())) {
                    preferredPaidCountry =
                            paidAutoCountry(paidCountries, paidMeasurements);
                }
            }
            status.put("preferredPaidCountry", preferredPaidCountry);
            status.put("preferFreeLine", false);
            status.put("state", state);
            long snapshotSession = startupSessionId(snapshot);
            // The session belongs to the current attempt if the boot-connect service owns it, or
            // if its id equals the one this bridge observed. Either makes the core's verification
            // error authoritative.
            boolean bootOwned = BootConnectService.ownsSession(snapshotSession);
            boolean currentAttempt = bootOwned
                    || (snapshotSession != 0L && snapshotSession == observedSessionId);
            ConnectAttemptTiming currentTiming = connectTiming;
            boolean timingCandidate = currentTiming != null
                    && currentTiming.generation == generation;
            boolean sessionUiCandidate =
                    connectionRequested || timingCandidate || currentAttempt || running;
            status.put("connectionAttempted", sessionUiCandidate);
            // Error precedence: the verification error of the current attempt, then the boot
            // startup failure code, then any non-empty bridge error. For example, error
            // "mode_busy" wins over verificationError "dns". During a mode switch the error is
            // always reported empty.
            String authoritativeError = currentAttempt
                    ? core.verificationError() : "";
            if (bootOwned && authoritativeError.isEmpty()) {
                authoritativeError = snapshot.optString("startupFailureCode", "");
            }
            if (modeSwitch == null) {
                authoritativeError = error.isEmpty() ? authoritativeError : error;
            } else {
                authoritativeError = "";
            }
            status.put("error", authoritativeError);
            SingBoxVpnCore singBox = (SingBoxVpnCore) core;
            status.put("coreAvailable", singBox.available);
            // configured requires an available core and either a running session or a loaded
            // config whose protocol the core supports.
            status.put("configured", singBox.available && (running
                    || config != null && Arrays.asList(singBox.supportedProtocols()).contains(protocol)));
            status.put("profileLoaded", running || config != null);
            status.put("runtimeConfigured", running);
            status.put("liveSessionId", running
                    ? Long.toString(snapshot.optLong("sessionId", 0L)) : "");
            status.put("protocol", running ? snapshot.optString("protocol", protocol) : protocol);
            status.put("protocols", new JSONArray(Arrays.asList(singBox.supportedProtocols())));
            status.put("acceptedProfileProtocols",
                    new JSONArray(Arrays.asList("shadowsocks", "trojan")));
            status.put("tunnelUp", SsVpnService.isRunning());
            // Both keys come from the same check: a running, internet-verified service with no
            // mode switch in progress.
            status.put("connected", currentConnectionVerified());
            status.put("internetVerified", currentConnectionVerified());
            status.put("permissionInFlight", permissionInFlight);
            status.put("trafficScope", "device_vpn");
            status.put("profileId", running ? liveNodeId : profileId);
            String activePublicNodeId = running && PublicTestNodes.allowed(liveNodeId)
                    ? liveNodeId : "";
            status.put("activePublicNodeId", activePublicNodeId);
            // This value and the auto-selection keys below are provisional. applyManagedStatus
            // rewrites them for both the paid and the free tier.
            status.put("selectionMode", !"auto".equals(nodeSelection.preferredId)
                    ? "manual" : "auto");
            status.put("nodeHealthScope", "vpn_startup_https");
            status.put("autoCandidateSelectionReason", autoCandidateSelectionReason);
            status.put("autoRetryAfterMs", JSONObject.NULL);
            // Diagnostics list node health for the current network epoch and mode, with failure
            // counters and timestamps reported as fixed zeros and nulls.
            if (diagnostics) {
                JSONArray health = new JSONArray();
                long networkEpoch = preselectionNetwork == null
                        ? -1L : preselectionNetwork.snapshot.epoch;
                for (Object entry : nodeHealth.snapshot(
                        networkEpoch, requestedMode, monotonicMillis())) {
                    NodeHealthStore.Snapshot item = (NodeHealthStore.Snapshot) entry;
                    health.put(new JSONObject().put("id", item.id)
                            .put("mode", item.mode)
                            .put("state", item.state)
                            .put("failureCount", 0)
                            .put("retryAfterMs", 0L)
                            .put("observedAt", JSONObject.NULL)
                            .put("failureCode", JSONObject.NULL));
                }
                status.put("nodeHealth", health);
            }
            status.put("requestedMode", requestedMode);
            status.put("appliedMode", singBox.appliedMode());
            status.put("modeSwitchState", modeSwitchState);
            status.put("modeSwitchTarget", modeSwitchTarget);
            long currentModeSwitchId = modeSwitchId;
            status.put("modeSwitchId", currentModeSwitchId == 0L
                    ? "" : Long.toString(currentModeSwitchId));
            status.put("liveModeSwitchSupported", true);
            status.put("supportedModes", new JSONArray(Arrays.asList("fast", "global", "game")));
            status.put("modeCapabilities", new JSONObject()
                    .put("fast", true)
                    .put("global", true)
                    .put("game", true));
            TcpNodePreselection.Snapshot tcpPreselection = preselection.snapshot();
            PreselectionNetwork.Snapshot networkSnapshot = preselectionNetwork == null
                    ? null : preselectionNetwork.snapshot;
            if (preselectionNetwork != null) {
                status.put("underlyingNetworkAvailable",
                        preselectionNetwork.underlyingNetworkAvailable());
            }
            // Any existing network snapshot triggers preselection.ready() as a side effect of
            // building status.
            if (networkSnapshot != null) {
                preselection.ready();
            }
            status.put("autoSelectionKind", "tcp_preselection");
            status.put("autoSelectionReady", false);
            // A "selected" TCP preselection is reported as failed with preselection_expired, and
            // autoSelectionReady is always false at this point.
            status.put("autoSelectionState", "selected".equals(tcpPreselection.state)
                    ? "failed" : tcpPreselection.state);
            status.put("autoSelectionError", "selected".equals(tcpPreselection.state)
                    ? "preselection_expired" : "");
            status.put("autoSelectedPublicNodeId", "");
            status.put("autoCandidatePublicNodeId", "");
            status.put("autoSelectionCompleted", tcpPreselection.measurements.size());
            status.put("autoSelectionScanning", false);
            status.put("autoSelectionCompletedCount", tcpPreselection.completed);
            status.put("autoSelectionTotal", PublicTestNodes.IDS.clone().length);
            JSONArray measurements = new JSONArray();
            for (Object item : tcpPreselection.measurements) {
                TcpNodePreselection.Measurement measurement = (TcpNodePreselection.Measurement) item;
                measurements.put(measurement.json());
            }
            status.put("autoMeasurements", measurements);
            status.put("lastPreselectedPublicNodeId",
                    nodeSelection.lastWinnerId());
            status.put("lastPreselectionObservedAt",
                    nodeSelection.lastWinnerAt.isEmpty()
                            ? JSONObject.NULL : nodeSelection.lastWinnerAt);
            status.put("winnerPersistenceState",
                    nodeSelection.winnerPersistenceState());
            status.put("preferredPublicNodeId", nodeSelection.preferredId());
            status.put("preferredPublicNodeName", nodeSelection.preferredName());
            status.put("selectionPersistenceState",
                    nodeSelection.persistenceState());
            status.put("selectionPersistenceError",
                    nodeSelection.persistenceError());
            // Every public test node is listed with fixed verification metadata. The latency is
            // null, and the entries report the shadowsocks protocol and public_trial tier.
            JSONArray publicOptions = new JSONArray();
            for (String id : PublicTestNodes.IDS.clone()) {
                PublicTestNodes.Metadata metadata =
                        PublicTestNodes.metadata(id);
                publicOptions.put(new JSONObject()
                        .put("id", id)
                        .put("name", PublicTestNodes.displayName(id))
                        .put("sourceId", metadata.sourceId)
                        .put("protocol", "shadowsocks")
                        .put("tier", "public_trial")
                        .put("sourceCountryLabel", metadata.sourceCountryLabel == null
                                ? JSONObject.NULL : metadata.sourceCountryLabel)
                        .put("verifiedExitCountry", metadata.verifiedExitCountry)
                        .put("verifiedAtUtc", metadata.verifiedAtUtc)
                        .put("httpsVerified", true)
                        .put("exitChanged", true)
                        .put("status", "https_success")
                        .put("verificationScope", "desktop_isolated_https")
                        .put("regionEvidence", "geoip_exit_inference")
                        .put("serverPhysicalCountry", JSONObject.NULL)
                        .put("ieplVerified", false)
                        .put("latencyMs", JSONObject.NULL));
            }
            status.put("publicNodeOptions", publicOptions);
            // Must run after the provisional keys above, because it overwrites them for the tier
            // in use.
            applyManagedStatus(status, managedSnapshot);
            status.put("autoConnectAttempt", 0);
            status.put("autoConnectMaxAttempts", 1);
            status.put("autoConnectState", "idle");
            status.put("autoBackupState", "idle");
            JSONObject startup = diagnostics ? singBox.startupDiagnostic() : null;
            if (diagnostics) {
                status.put("startupDiagnostic", startup);
            }
            status.put("connectTimingId", connectTiming == null
                    ? "" : Long.toString(connectTiming.generation));
            status.put("connectTimingSequence", Long.toString(publicationSequence));
            // Diagnostics take the session id from the startup diagnostic, and normal builds from
            // the session snapshot. The id is reported only if the timing record belongs to that
            // session.
            long timingSessionId = diagnostics
                    ? startup.optLong("sessionId", 0L) : startupSessionId(snapshot);
            status.put("connectTimingSessionId", connectTiming != null
                    && connectTiming.sessionMatches(timingSessionId)
                    ? Long.toString(timingSessionId) : "");
            if (diagnostics) {
                status.put("connectTiming", timingSnapshot(startup));
            }
            status.put("profileLoadDiagnostic", profileLoadSnapshot());
            if (diagnostics) {
                status.put("manualProfilePreparation", manualPreparationSnapshot());
            }
            // Failure code precedence: the bridge's own failure, then the service's last
            // diagnostic, then the core's load failure.
            String failureCode = bridgeFailure.isEmpty()
                    ? (SsVpnService.lastDiagnostic.isEmpty()
                    ? singBox.loadFailure : SsVpnService.lastDiagnostic)
                    : bridgeFailure;
            status.put("lastFailureCode", failureCode);
            if (diagnostics) {
                String detail = SsVpnService.lastDiagnostic.isEmpty()
                        ? singBox.loadFailure : SsVpnService.lastDiagnostic;
                status.put("lastFailureDetail", detail == null ? "" : detail);
            }
            status.put("verificationObservedAt", singBox.verificationObservedAt());
            status.put("verificationState", singBox.verificationState());
            // Only a normal build of a verified status whose three ack fields would validate
            // counts as dispatched. Its build begin and end marks bracket the JSON serialization.
            boolean dispatched = !diagnostics
                    && timingSnapshot != null && timingSnapshot == connectTiming
                    && "verified".equals(timingSnapshot.outcome())
                    && validTimingAck(
                    status.optString("connectTimingId", ""),
                    status.optString("connectTimingSequence", ""),
                    status.optString("connectTimingSessionId", ""))
                    && status.optBoolean("connected", false);
            if (dispatched) {
                timingSnapshot.mark(ConnectAttemptTiming.Event.ACK_STATUS_BUILD_BEGIN, ackStart);
            }
            String json = status.toString();
            if (dispatched) {
                timingSnapshot.mark(ConnectAttemptTiming.Event.ACK_STATUS_BUILD_END,
                        monotonicMillis());
            }
            return json;
        } catch (JSONException e) {
            // JSONObject.put only throws for invalid numbers or null keys, so any JSONException
            // here is surfaced as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A paid member may only pick "auto". That resets the paid country to HK and the selection to
     * auto, and a running session is reconnected through a country_switch stop. Busy or permission
     * states return the status unchanged.
     */
    @JavascriptInterface
    public synchronized String loadPublicTestNode(String id) {
        if (closed) {
            return fail("bridge_closed");
        }
        if (memberEntitled()) {
            // Paid members can only choose the automatic selection here.
            if (!"auto".equals(id)) {
                return fail("PAID_ACCOUNT_FREE_FORBIDDEN");
            }
            if (permissionInFlight || "connecting".equals(state)
                    || "disconnecting".equals(state)
                    || "requesting_permission".equals(state)) {
                return getStatus();
            }
            synchronized (PaidCountryPref.class) {
                PaidCountryPref.remember(activity, "HK");
            }
            rememberManagedSelection("auto");
            error = "";
            if (SsVpnService.isRunning()) {
                pendingManagedSwitchConnect = true;
                return disconnect("country_switch");
            }
            pendingManagedSwitchConnect = false;
            managedSync.probePaid(preselectionNetwork.snapshot, false);
            publish();
            return getStatus();
        }
        ManagedNodeSynchronizer.Snapshot snapshot = managedSync.snapshot();
        ManagedNodeRepository.Entry currentNode = snapshot.node.entry;
        // If the running, verified managed session already serves the requested country or node,
        // only the selection is recorded, with no reconnect.
        if (managedSelectionIntentAllowed(id, currentNode, snapshot.selectionIntentIdle)) {
            pendingManagedSwitchConnect = false;
            PaidCountryPref.clearPreferFree(activity);
            // A node id equal to the current entry's public id is stored as its country code. For
            // example, id "n1" on a JP entry stores "JP", and anything else is stored as given.
            String token = "auto".equals(id)
                    ? "auto" : currentNode != null && currentNode.publicId.equals(id)
                    ? currentNode.countryCode : id;
            rememberManagedSelection(token);
            publish();
            return getStatus();
        }
        if (permissionInFlight || "connecting".equals(state)
                || "disconnecting".equals(state)
                || "requesting_permission".equals(state)) {
            return getStatus();
        }
        String cachedTarget;
        if ("auto".equals(id)) {
            cachedTarget = "auto";
            PaidCountryPref.clearPreferFree(activity);
        } else if (currentNode != null && currentNode.publicId.equals(id)) {
            // A node id is stored as its country code.
            cachedTarget = currentNode.countryCode;
            PaidCountryPref.clearPreferFree(activity);
        } else if (id == null || !id.matches("[A-Z]{2}")
                || (currentNode != null && !isAvailableInCatalog(currentNode.catalog, id))) {
            return fail("managed_country_unsupported");
        } else {
            cachedTarget = id;
            PaidCountryPref.clearPreferFree(activity);
        }
        rememberManagedSelection(cachedTarget);
        error = "";
        // A running VPN is stopped with country_switch. The disconnect completion then calls
        // connect() because pendingManagedSwitchConnect survives that reason.
        if (SsVpnService.isRunning()) {
            pendingManagedSwitchConnect = true;
            return disconnect("country_switch");
        }
        pendingManagedSwitchConnect = false;
        // "auto" compares as HK here only to decide whether the loaded profile must be dropped.
        // The real auto target is resolved next.
        String targetCountry = cachedTarget.matches("[A-Z]{2}") ? cachedTarget : "HK";
        // A profile for a different country is discarded. An idle or failed state returns to
        // not_configured, so nothing starts with the old country's profile.
        if (currentNode == null || !targetCountry.equals(currentNode.countryCode)) {
            config = null;
            profileId = "";
            protocol = "";
            if ("idle".equals(state) || "error".equals(state)) {
                state = "not_configured";
            }
        }
        ManagedNodeSynchronizer.ProbeSnapshot probeSnapshot = managedSync.probeSnapshot();
        // First retarget the synchronizer to the resolved country. Then refreshManaged(false)
        // either adopts a matching entry or waits for the sync.
        managedSync.refreshForCountry(
                resolvedFreeTargetCountry(managedSelection, currentNode, probeSnapshot), false);
        refreshManaged(false);
        return getStatus();
    }

    /**
     * Always reports managed_import_unsupported through fail(), which also puts the bridge into
     * the error state.
     */
    @JavascriptInterface
    public synchronized String importProfile(String text) {
        // Manual profile import is not supported; only managed nodes are used.
        return fail("managed_import_unsupported");
    }

    @JavascriptInterface
    public synchronized String connect() {
        // Set before validation, so even a rejected game selection makes status report an
        // attempted connection.
        connectionRequested = true;
        if (!validGameSelection(requestedMode)) {
            return getStatus();
        }
        // Recovery path: a connect stuck at managed_sync_waiting with the synchronizer idle forces
        // a fresh refresh for the resolved country before trying again.
        if (!closed && pendingManagedConnect && "managed_sync_waiting".equals(error)
                && !managedSync.loading() && !permissionInFlight && !SsVpnService.isRunning()) {
            managedSync.refreshForCountry(
                    resolvedFreeTargetCountry(managedSelection, managedNodes.entry(),
                            managedSync.probeSnapshot()), true);
            managedLoading = managedSync.loading();
            publish();
        }
        return connectManaged();
    }

    /**
     * A user stop also resets the boot-connect generation and session, the same reset as disabling
     * boot connect.
     */
    @JavascriptInterface
    public synchronized String disconnect() {
        synchronized (BootConnectService.class) {
            BootConnectService.generation.incrementAndGet();
            BootConnectService.bootSession = 0L;
        }
        return disconnect("user_cancel");
    }

    /**
     * Stops both the paid probe and the free probe. Bumping probeGen moves the free probe
     * generation on. The probing flag is cleared, and listeners notified, only when it was
     * actually set.
     */
    @JavascriptInterface
    public synchronized String cancelAutoSelection() {
        paidRefreshRequested = false;
        managedSync.cancelPaidProbe();
        managedSync.probeGen.incrementAndGet();
        if (managedSync.probing) {
            managedSync.probing = false;
            managedSync.notifyListeners();
        }
        publish();
        return getStatus();
    }

    /**
     * Non-forcing: a paid member gets free sync paused and a paid probe, plus a list request only
     * if no list exists. A free account only probes if the synchronizer thinks it needs to.
     */
    @JavascriptInterface
    public synchronized String prepareAutoSelection() {
        if (closed) {
            return fail("bridge_closed");
        }
        if (memberEntitled()) {
            managedSync.pauseForPaid();
            managedSync.probePaid(preselectionNetwork.snapshot, false);
            if (!PaidLineDirectory.hasList(activity)) {
                PaidAccessClient.requestRefresh(activity, false);
            }
        } else {
            managedSync.triggerProbeIfNeeded();
        }
        return getStatus();
    }

    /**
     * A forced test. An existing error is kept only while the state is error. Paid members force a
     * line refresh when the list is missing or empty, then force a paid probe.
     */
    @JavascriptInterface
    public synchronized String testAutoSelection() {
        if (closed) {
            return fail("bridge_closed");
        }
        if (!"error".equals(state)) {
            error = "";
        }
        if (memberEntitled()) {
            managedSync.pauseForPaid();
            if (!PaidLineDirectory.hasList(activity) || PaidLineDirectory.isPoolEmpty(activity)) {
                // Without a usable line list, force a refresh.
                paidRefreshRequested = true;
                PaidAccessClient.requestRefresh(activity, true);
            }
            managedSync.probePaid(preselectionNetwork.snapshot, true);
            publish();
            return getStatus();
        }
        // The free path cancels any paid probe and loads a catalog first if none is cached,
        // because the probe measures catalog countries.
        managedSync.cancelPaidProbe();
        if (managedNodes.entry() == null) {
            managedSync.refreshForCountry(
                    resolvedFreeTargetCountry(managedSelection, managedNodes.entry(),
                            managedSync.probeSnapshot()), true);
            managedLoading = managedSync.loading();
        }
        managedSync.triggerProbe(true);
        publish();
        return getStatus();
    }

    /**
     * For a non-member this clears cached paid lines instead of refreshing. Members refresh with
     * force when no list exists or the pool is empty.
     */
    @JavascriptInterface
    public synchronized String refreshPaidLines() {
        if (closed) {
            return fail("bridge_closed");
        }
        if (!memberEntitled()) {
            paidRefreshRequested = false;
            managedSync.cancelPaidProbe();
            PaidLineDirectory.clearForNonMember(activity);
            return getStatus();
        }
        paidRefreshRequested = true;
        managedSync.probePaid(preselectionNetwork.snapshot, false);
        PaidAccessClient.requestRefresh(activity,
                !PaidLineDirectory.hasList(activity) || PaidLineDirectory.isPoolEmpty(activity));
        return getStatus();
    }

    /**
     * Busy or permission states leave everything unchanged. Non-members get MEMBERSHIP_EXPIRED or
     * MEMBERSHIP_REQUIRED depending on whether the current revision is expired. An empty pool also
     * triggers a refresh before failing.
     */
    @JavascriptInterface
    public synchronized String selectPaidCountry(String country) {
        if (closed) {
            return fail("bridge_closed");
        }
        if (permissionInFlight || busy()) {
            return getStatus();
        }
        if (!memberEntitled()) {
            return fail(AccountMembershipState.isExpired(AccountSessionStore.REVISION.get(),
                    SystemClock.elapsedRealtime()) ? "MEMBERSHIP_EXPIRED" : "MEMBERSHIP_REQUIRED");
        }
        if (PaidLineDirectory.isPoolEmpty(activity)
                || PaidLineDirectory.countryCodes(activity).isEmpty()) {
            PaidAccessClient.requestRefresh(activity, false);
            return fail("PAID_POOL_EMPTY");
        }
        List<String> countries = PaidLineDirectory.countryCodes(activity);
        if (country == null || !country.matches("[A-Z]{2}") || !countries.contains(country)) {
            return fail("managed_country_unsupported");
        }
        // The manual paid country and the managed selection are both updated. A running session is
        // then stopped with country_switch and reconnected on completion.
        PaidCountryPref.rememberManual(activity, country);
        rememberManagedSelection(country);
        error = "";
        if (SsVpnService.isRunning()) {
            pendingManagedSwitchConnect = true;
            return disconnect("country_switch");
        }
        publish();
        return getStatus();
    }

    @JavascriptInterface
    public synchronized void setHomePageVisible(boolean visible) {
        // Repeated calls with the same value do nothing. Hiding the home page cancels lease
        // maintenance. Visibility is also required for timing acknowledgements.
        if (closed || homeVisible == visible) {
            return;
        }
        homeVisible = visible;
        if (!visible) {
            cancelLeaseMaintenance(false);
        }
    }

    /**
     * The checks run in a fixed order, and each early exit publishes its error. First a free sync
     * in progress. Then a running free session without a usable lease. Then an invalid game
     * selection. Then an unsupported mode. Then busy or unverified.
     */
    @JavascriptInterface
    public synchronized String setRoutingMode(String mode) {
        if (closed) {
            return fail("bridge_closed");
        }
        boolean running = SsVpnService.isRunning();
        JSONObject live = running ? SsVpnService.sessionSnapshot() : null;
        boolean paidSession = live != null && live.optBoolean("paidAccess", false);
        if (!paidSession && managedLoading) {
            error = "mode_busy";
            publish();
            return getStatus();
        }
        if (SsVpnService.isRunning() && !paidSession && managedNodes.entry() == null) {
            // Distinguishes an expired cached lease, reported as managed_lease_expired, from other
            // missing-entry causes, which report the repository's own error.
            error = managedNodes.current != null
                    && !managedNodes.current.usable(System.currentTimeMillis())
                    ? "managed_lease_expired" : managedNodes.error;
            publish();
            return getStatus();
        }
        if (SsVpnService.isRunning() && !validGameSelection(mode)) {
            return getStatus();
        }
        // An unsupported mode is rejected before any busy or session checks.
        if (!RoutingPolicy.supported(mode)) {
            error = "mode_unsupported";
            publish();
            return getStatus();
        }
        if (permissionInFlight || busy()
                || (SsVpnService.isRunning() && !SsVpnService.internetVerified())) {
            error = "mode_busy";
            publish();
            return getStatus();
        }
        if (SsVpnService.isRunning()) {
            // Asking for the mode already applied only clears the error.
            if (mode.equals(((SingBoxVpnCore) core).appliedMode())) {
                error = "";
                publish();
                return getStatus();
            }
            PaidAccessClient.Grant borrowed = null;
            long paidEpoch = SsVpnService.paidRevocationEpoch.get();
            // A paid session must still hold a current grant whose revision decides as paid (2).
            // Otherwise the switch is refused as mode_busy.
            if (paidSession) {
                borrowed = SsVpnService.borrowPaidGrant(live.optLong("sessionId", 0L));
                if (borrowed == null || !borrowed.current()
                        || AccountMembershipState.decision(borrowed.identity.revision,
                        SystemClock.elapsedRealtime()) != 2) {
                    error = "mode_busy";
                    publish();
                    return getStatus();
                }
            }
            long id = ++modeSwitchSequence;
            // The generation is bumped here, so pending connect or stop continuations are
            // discarded. modeSwitchValid then requires the generation to stay at this value until
            // the restart.
            ModeSwitchOperation operation = new ModeSwitchOperation(id, ++generation,
                    preselectionNetwork.snapshot.epoch, live.optLong("sessionId", 0L),
                    mode, monotonicMillis(), null, "");
            if (borrowed != null) {
                operation.paidRevision = borrowed.identity.revision;
                operation.paidLeaseDeadline = borrowed.lease.deadline;
                operation.paidSessionExpiry = borrowed.identity.session.expiresAtMs;
                operation.paidRevocationEpoch = paidEpoch;
            }
            invalidateManualPreparation();
            modeSwitch = operation;
            modeSwitchId = id;
            modeSwitchTarget = mode;
            modeSwitchState = "preparing";
            error = "";
            cancelIpQuery();
            cancelConnectivity();
            publish();
            // The same 45 second timeout as a game switch. It fires only if this operation is
            // still current, and forces a stop only after the old session was stopped.
            modeSwitchDeadline = autoConnectTimer.schedule(() -> {
                synchronized (this) {
                    if (modeSwitch == operation) {
                        finishModeSwitch(operation, "mode_switch_timeout", operation.stopped);
                    }
                }
            }, 45000L, TimeUnit.MILLISECONDS);
            worker.execute(() -> executeModeSwitch(operation));
            return getStatus();
        }
        boolean changed = !mode.equals(requestedMode);
        // With no VPN running, the mode is persisted first. If the commit fails, requestedMode
        // keeps its old value and the call fails with mode_persistence_failed.
        if (!activity.getSharedPreferences("vpn-routing", Context.MODE_PRIVATE)
                .edit().putString("mode", mode).commit()) {
            return fail("mode_persistence_failed");
        }
        requestedMode = mode;
        observedSessionId = 0L;
        error = "";
        modeSwitchState = "idle";
        publish();
        // Only a real change invalidates prepared profiles and lease maintenance, and re-runs the
        // idle auto refresh.
        if (changed) {
            invalidateManualPreparation();
            cancelLeaseMaintenance(false);
            synchronized (leaseRefresh) {
            }
            refreshIdleAutoPreselection();
        }
        return getStatus();
    }

    /**
     * Any previous request is cancelled first. A lease is taken only while a verified VPN runs
     * with no mode switch. The lookup runs on ipWorker, and its result is applied through the
     * lease's commit, which checks it is still valid, with the request id captured here.
     */
    @JavascriptInterface
    public synchronized String queryIp() {
        ipQuery.cancel(0L);
        SsVpnService.IpQueryLease candidate = null;
        ipLease = null;
        if (!closed && modeSwitch == null
                && SsVpnService.isRunning() && SsVpnService.internetVerified()) {
            try {
                candidate = SsVpnService.acquireIpQueryLease();
            } catch (RuntimeException ignored) {
            }
        }
        long requestId = ipQuery.begin(candidate != null);
        ipLease = candidate;
        if (candidate != null) {
            ipWorker.execute(new NativeVpnBridge$IpQueryRunnable(this, candidate, requestId, 1));
        }
        return getIpQueryStatus();
    }

    @JavascriptInterface
    public synchronized String getIpQueryStatus() {
        invalidateIpQuery();
        if ("unavailable".equals(ipQuery.snapshot().state) && availableDiagnosticLease() != null) {
            ipQuery.restoreIdleIfUnavailable();
        }
        IpQueryState.Snapshot snapshot = ipQuery.snapshot();
        try {
            JSONObject result = new JSONObject();
            result.put("schemaVersion", 1);
            result.put("requestId", Long.toString(snapshot.requestId));
            result.put("state", snapshot.state);
            result.put("scope", "device_vpn");
            result.put("trafficScope", "device_vpn");
            result.put("networkScope", "vpn");
            result.put("observedAt", snapshot.observedAt == null
                    ? JSONObject.NULL : snapshot.observedAt);
            result.put("ipv4", snapshot.ipv4 == null
                    ? JSONObject.NULL : snapshot.ipv4);
            result.put("error", snapshot.error == null ? "" : snapshot.error);
            result.put("ipv6", JSONObject.NULL);
            result.put("location", JSONObject.NULL);
            result.put("isp", JSONObject.NULL);
            result.put("asn", JSONObject.NULL);
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ipQuery.copyError decides first whether requestId names the current, finished request, and
     * only an empty result continues. Its IPv4 address is written to the clipboard inside
     * ipLease.commit, checked again under the query lock, and read back. The one-element array lets
     * the task report back. A refused commit gives vpn_unavailable, a commit that copied nothing
     * gives ip_not_ready, and a clip that does not read back gives copy_failed.
     */
    @JavascriptInterface
    public synchronized String copyCurrentIp(String requestId) {
        invalidateIpQuery();
        String requestError = ipQuery.copyError(requestId);
        boolean[] copied = new boolean[]{false};
        if (requestError.isEmpty()) {
            if (closed || !SsVpnService.isRunning() || !SsVpnService.internetVerified()
                    || ipLease == null || !ipLease.valid()) {
                requestError = "vpn_unavailable";
            } else {
                try {
                    ClipboardManager clipboard =
                            activity.getSystemService(ClipboardManager.class);
                    if (clipboard == null) {
                        requestError = "clipboard_unavailable";
                    } else if (!ipLease.commit(
                            new VpnBridgeWorkTask(this, copied, requestId, clipboard, 0))) {
                        requestError = "vpn_unavailable";
                    } else if (!copied[0]) {
                        requestError = "ip_not_ready";
                    }
                } catch (RuntimeException ignored) {
                    requestError = "copy_failed";
                }
            }
        }
        try {
            JSONObject result = new JSONObject();
            result.put("schemaVersion", 1);
            result.put("requestId", Long.toString(ipQuery.snapshot().requestId));
            result.put("copied", copied[0]);
            result.put("error", requestError);
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Also reached from setGameRouting, setRoutingMode and disconnect, so every session change
     * clears the IP result and its lease.
     */
    @JavascriptInterface
    public synchronized String cancelIpQuery() {
        ipQuery.cancel(0L);
        ipLease = null;
        return getIpQueryStatus();
    }

    /**
     * The latency is reset and the request started under the gate's monitor. The timed HTTPS read
     * runs on connectivityWorker and is committed through the lease with its elapsed time. Locks
     * are taken bridge first, then gate.
     */
    @JavascriptInterface
    public synchronized String testConnectivity() {
        connectivityQuery.cancel(0L);
        SsVpnService.IpQueryLease candidate = availableDiagnosticLease();
        connectivityLease = candidate;
        long requestId;
        synchronized (connectivityQuery.gate) {
            connectivityQuery.elapsedMs = null;
            requestId = connectivityQuery.gate.begin(candidate != null);
        }
        if (candidate != null) {
            connectivityWorker.execute(new NativeVpnBridge$IpQueryRunnable(this, candidate, requestId, 0));
        }
        return getConnectivityStatus();
    }

    /**
     * Mirrors getIpQueryStatus: drop a stale lease, reset unavailable to idle when a lease is
     * obtainable, then format the snapshot.
     */
    @JavascriptInterface
    public synchronized String getConnectivityStatus() {
        invalidateConnectivity();
        if ("unavailable".equals(connectivityQuery.snapshot().state)
                && availableDiagnosticLease() != null) {
            synchronized (connectivityQuery.gate) {
                connectivityQuery.gate.restoreIdleIfUnavailable();
            }
        }
        return ConnectivityDiagnostic.format(connectivityQuery.snapshot());
    }

    @JavascriptInterface
    public synchronized String cancelConnectivity() {
        connectivityQuery.cancel(0L);
        connectivityLease = null;
        return getConnectivityStatus();
    }

    /**
     * Returns null when closed, not running, not verified, or when acquisition throws.
     */
    public final SsVpnService.IpQueryLease availableDiagnosticLease() {
        if (!closed && SsVpnService.isRunning() && SsVpnService.internetVerified()) {
            try {
                return SsVpnService.acquireIpQueryLease();
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Does nothing without a held lease. Otherwise the request is cancelled and the lease dropped
     * as soon as any condition fails, including an exception from the validity check.
     */
    public final void invalidateIpQuery() {
        if (ipLease != null) {
            try {
                if (closed || modeSwitch != null || !SsVpnService.isRunning()
                        || !SsVpnService.internetVerified() || !ipLease.valid()) {
                    ipQuery.cancel(0L);
                    ipLease = null;
                }
            } catch (RuntimeException ignored) {
                ipQuery.cancel(0L);
                ipLease = null;
            }
        }
    }

    /**
     * The same rule as invalidateIpQuery, applied to the connectivity query and its lease.
     */
    public final void invalidateConnectivity() {
        if (connectivityLease != null) {
            try {
                if (closed || modeSwitch != null || !SsVpnService.isRunning()
                        || !SsVpnService.internetVerified() || !connectivityLease.valid()) {
                    connectivityQuery.cancel(0L);
                    connectivityLease = null;
                }
            } catch (RuntimeException ignored) {
                connectivityQuery.cancel(0L);
                connectivityLease = null;
            }
        }
    }

    public final void cancelLeaseMaintenance(boolean stale) {
        if (stale) {
            synchronized (leaseRefresh) {
            }
        } else {
            synchronized (leaseRefresh) {
            }
        }
    }

    /**
     * Besides cancelling the pending timer, resetting the timed-out flag makes the next auto
     * connect wait for probes again. cancel(false) does not interrupt a callback already running,
     * and that callback re-checks the generation.
     */
    public final void cancelFreeProbeWait() {
        freeProbeWaitTimedOut = false;
        ScheduledFuture<?> deadline = freeProbeWaitDeadline;
        if (deadline != null) {
            deadline.cancel(false);
            freeProbeWaitDeadline = null;
        }
    }

    /**
     * Covers both an active mode switch and every transitional state. Many commands answer with
     * the unchanged status while this is true.
     */
    public final boolean busy() {
        return modeSwitch != null
                || "preselecting".equals(state) || "auto_matching".equals(state)
                || "connecting".equals(state)
                || "disconnecting".equals(state)
                || "requesting_permission".equals(state)
                || "loading_profile".equals(state);
    }

    /**
     * Also counts a running VPN, an outstanding notification request and every pending reconnect
     * flag. It is true whenever any connection work is queued, in flight or alive.
     */
    public final synchronized boolean hasActiveConnectionWork() {
        return ConnectionWork.inFlight.get() != 0 || busy() || permissionInFlight
                || notificationPermissionInFlight || pendingManagedConnect || pendingPaidConnect
                || pendingManagedSwitchConnect || pendingExpiryFreeReconnect
                || pendingUpgradePaidReconnect || SsVpnService.isRunning();
    }

    /**
     * During a switch, an invalid operation finishes with a reason. The reason is a timeout if its
     * deadline passed, network_changed if the network epoch moved, and otherwise a cancellation.
     * Once the restarted session id is known, verification completes the switch. A start error or
     * a stopped session fails it with a forced stop.
     */
    public final synchronized void onCoreState() {
        if (closed) {
            return;
        }
        ModeSwitchOperation operation = modeSwitch;
        if (operation != null) {
            if (!modeSwitchValid(operation)) {
                finishModeSwitch(operation,
                        monotonicMillis() >= operation.deadline ? "mode_switch_timeout"
                                : preselectionNetwork.snapshot.epoch != operation.networkEpoch
                                ? "network_changed" : "mode_switch_cancelled",
                        operation.stopped);
                return;
            }
            if (operation.sessionId != 0L && operation.sessionId == SsVpnService.sessionSnapshot()
                    .optLong("sessionId", 0L)) {
                if (SsVpnService.internetVerified()) {
                    finishModeSwitch(operation, "", false);
                    return;
                }
                String startError = SsVpnService.lastError;
                if (!startError.isEmpty()) {
                    finishModeSwitch(operation, startError, true);
                    return;
                }
                if (!SsVpnService.isRunning()) {
                    finishModeSwitch(operation, "mode_session_stopped", true);
                    return;
                }
            }
            publish();
            return;
        }
        // Without a switch, a core change may settle the current attempt into an error before
        // being published.
        settleManagedTerminal();
        publish();
    }

    /**
     * Paid members skip free sync handling. They may complete a pending upgrade reconnect. While
     * idle with a non-auto selection and no manual paid country, they remember the fastest paid
     * country.
     */
    public final synchronized void onManagedSync() {
        if (closed) {
            return;
        }
        if (memberEntitled()) {
            // Paid members: free sync only keeps the paid country preference current.
            managedLoading = false;
            if (pendingUpgradePaidReconnect && maybeCompleteUpgradePaidReconnect(false)) {
                return;
            }
            if (!SsVpnService.isRunning() && !permissionInFlight && !busy()
                    && !"auto".equals(managedSelection)
                    && PaidCountryPref.manualCountry(activity).isEmpty()
                    && !PaidLineDirectory.isPoolEmpty(activity)) {
                try {
                    List<String> countries = PaidLineDirectory.countryCodes(activity);
                    JSONArray readings = currentPaidReadings();
                    PaidLineDirectory.hasList(activity);
                    String pick = paidAutoCountry(countries, readings);
                    if (!pick.isEmpty()) {
                        PaidCountryPref.remember(activity, pick);
                    }
                } catch (JSONException ignored) {
                }
            }
            publish();
            return;
        }
        managedLoading = managedSync.loading();
        ManagedNodeRepository.Entry currentNode = managedNodes.entry();
        ManagedNodeSynchronizer.ProbeSnapshot probeSnapshot = managedSync.probeSnapshot();
        String selectedCountry = resolvedFreeTargetCountry(
                managedSelection, currentNode, probeSnapshot);
        // A pending auto connect must wait when several available countries remain unmeasured.
        // While waiting, the target is never treated as present.
        boolean mustWaitForProbe = pendingManagedConnect
                && needsFreeAutoProbe(currentNode, probeSnapshot);
        boolean targetPresent = !mustWaitForProbe
                && entryMatchesCountry(currentNode, selectedCountry);
        if (pendingManagedConnect && !SsVpnService.isRunning() && !permissionInFlight) {
            if (mustWaitForProbe) {
                // Probing starts only if no scan is running. A single 3.5 second timer is armed
                // per wait. It is keyed to the generation, so a newer attempt ignores it, and on
                // expiry it sets freeProbeWaitTimedOut and re-runs this method.
                if (!probeSnapshot.scanning) {
                    managedSync.triggerProbeIfNeeded();
                }
                if (freeProbeWaitDeadline == null && !closed) {
                    long waitGeneration = generation;
                    freeProbeWaitDeadline = autoConnectTimer.schedule(() -> {
                        synchronized (this) {
                            if (closed || generation != waitGeneration || !pendingManagedConnect) {
                                return;
                            }
                            freeProbeWaitDeadline = null;
                            freeProbeWaitTimedOut = true;
                            onManagedSync();
                        }
                    }, 3500L, TimeUnit.MILLISECONDS);
                }
                state = "loading_profile";
                error = "";
                publish();
                return;
            }
            // The profile for the target has arrived. The probe wait is cancelled and the state
            // reset from loading_profile. refreshManaged(true) then loads the profile and moves to
            // connecting.
            if (targetPresent) {
                cancelFreeProbeWait();
                pendingManagedConnect = false;
                state = "idle";
                refreshManaged(true);
                return;
            }
            // The synchronizer is retargeted only when a catalog entry exists and the synchronizer
            // is aimed at another country. The connect then stays at managed_sync_waiting.
            if (currentNode != null) {
                String syncTarget;
                synchronized (managedSync) {
                    syncTarget = managedSync.targetCountry;
                }
                if (!selectedCountry.equals(syncTarget)) {
                    // Retarget the synchronizer when it holds another country.
                    managedSync.refreshForCountry(selectedCountry, false);
                    managedLoading = managedSync.loading();
                }
            }
            state = "loading_profile";
            error = "managed_sync_waiting";
            publish();
            return;
        }
        // While idle in auto mode after probes finish, the synchronizer is moved to the newly
        // fastest country if it differs, so the next connect finds that profile cached.
        if (!pendingManagedConnect && !SsVpnService.isRunning() && !permissionInFlight
                && !busy() && currentNode != null && !probeSnapshot.scanning
                && "auto".equals(managedSelection) && !targetPresent) {
            String syncTarget;
            synchronized (managedSync) {
                syncTarget = managedSync.targetCountry;
            }
            if (!selectedCountry.equals(syncTarget)) {
                managedSync.refreshForCountry(selectedCountry, false);
                managedLoading = managedSync.loading();
                publish();
                return;
            }
        }
        // When the bridge is idle and not_configured and the target entry has arrived, it is
        // adopted as the loaded profile without connecting.
        boolean adoptTarget = !pendingManagedConnect
                && !SsVpnService.isRunning() && !permissionInFlight
                && "not_configured".equals(state) && targetPresent;
        if (adoptTarget) {
            refreshManaged(false);
            return;
        }
        publish();
    }

    /**
     * Called from buildStatus under the lock. It adopts the matching free entry as the idle
     * profile but does not publish, because the caller is already building the status.
     */
    public final void reconcileManagedSnapshot(ManagedNodeRepository.Entry currentNode) {
        if (memberEntitled()) {
            return;
        }
        ManagedNodeSynchronizer.ProbeSnapshot probeSnapshot = managedSync.probeSnapshot();
        String selectedCountry = resolvedFreeTargetCountry(
                managedSelection, currentNode, probeSnapshot);
        boolean targetPresent = entryMatchesCountry(currentNode, selectedCountry);
        if (!pendingManagedConnect && !SsVpnService.isRunning() && !permissionInFlight
                && "not_configured".equals(state) && targetPresent) {
            config = currentNode.profile;
            profileId = currentNode.publicId;
            protocol = currentNode.protocol;
            state = "idle";
            error = "";
        }
    }

    /**
     * Refused when closed, already connecting, busy or running. A fresh generation and timing
     * record start only after those checks. Paid members are checked for trust, lines and a
     * country before permission. Free accounts go through refreshManaged(true).
     */
    public final synchronized String connectManaged() {
        if (closed) {
            return fail("bridge_closed");
        }
        if (pendingManagedConnect || permissionInFlight || busy() || SsVpnService.isRunning()) {
            return getStatus();
        }
        if (!((SingBoxVpnCore) core).available) {
            return fail("core_missing");
        }
        generation++;
        connectTiming = new ConnectAttemptTiming(generation, monotonicMillis());
        boolean auto = "auto".equals(managedSelection);
        if (memberEntitled()) {
            boolean trusted = PaidTrust.load(activity) != null;
            if (!trusted) {
                return fail("PAID_TRUST_UNCONFIGURED");
            }
            boolean linesReady = !PaidLineDirectory.isPoolEmpty(activity)
                    && !PaidLineDirectory.countryCodes(activity).isEmpty();
            // With no paid lines, the connect becomes a pending upgrade reconnect that completes
            // when the refreshed list arrives. The call itself still reports PAID_POOL_EMPTY.
            if (!linesReady) {
                pendingUpgradePaidReconnect = true;
                paidRefreshRequested = true;
                PaidAccessClient.requestRefresh(activity, false);
                return fail("PAID_POOL_EMPTY");
            }
            if (auto) {
                try {
                    List<String> countries = PaidLineDirectory.countryCodes(activity);
                    JSONArray readings = currentPaidReadings();
                    PaidLineDirectory.hasList(activity);
                    String pick = paidAutoCountry(countries, readings);
                    if (pick.isEmpty()) {
                        return fail("PAID_NODE_UNAVAILABLE");
                    }
                    PaidCountryPref.remember(activity, pick);
                } catch (JSONException e) {
                    return fail("PAID_NODE_UNAVAILABLE");
                }
            } else if (!PaidLineDirectory.countryCodes(activity).contains(PaidCountryPref.country(activity))) {
                return fail("PAID_NODE_UNAVAILABLE");
            }
            pendingPaidConnect = true;
            final long connectGeneration = generation;
            state = "connecting";
            error = "";
            publish();
            // Permission handling touches the activity, so it runs on the UI thread with the
            // generation captured here. A newer command in the meantime makes prepare return
            // without acting.
            activity.runOnUiThread(() -> prepare(connectGeneration));
            return getStatus();
        }
        bridgeFailure = "";
        observedSessionId = 0L;
        refreshManaged(true);
        return getStatus();
    }

    /**
     * Stale generations are ignored. A pending paid upgrade takes priority over a normal start.
     */
    public final synchronized void continueAfterPermission(long permittedGeneration) {
        if (closed || permittedGeneration != generation) {
            return;
        }
        ConnectAttemptTiming timing = connectTiming;
        if (timing != null && timing.generation == permittedGeneration) {
            timing.mark(ConnectAttemptTiming.Event.PERMISSION_RESULT, monotonicMillis());
        }
        if (pendingUpgradePaidReconnect) {
            state = "idle";
            maybeCompleteUpgradePaidReconnect(false);
            return;
        }
        startManaged(permittedGeneration);
    }

    /**
     * The in-flight flags are reset before any other check, so a closed bridge or stale result
     * cannot leave permission stuck. A stale result only republishes. A refusal drops any upgrade
     * reconnect and fails with permission_denied.
     */
    public final synchronized void onPermissionResult(int resultCode) {
        long requestGeneration = permissionGeneration;
        permissionGeneration = -1L;
        permissionInFlight = false;
        if (closed) {
            return;
        }
        if (requestGeneration != generation) {
            publish();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            cancelUpgradePaidReconnect();
            fail("permission_denied");
            return;
        }
        continueAfterPermission(requestGeneration);
    }

    /**
     * On API 33 and later, the notification permission is asked once per install. The asked flag
     * is committed before the request, so the request is not repeated. After a successful request
     * this method returns without starting VPN consent. If the request throws, consent follows
     * immediately.
     */
    public final synchronized void prepare(long attemptGeneration) {
        if (closed || attemptGeneration != generation) {
            return;
        }
        ConnectAttemptTiming timing = connectTiming;
        if (timing != null && timing.generation == attemptGeneration) {
            timing.mark(ConnectAttemptTiming.Event.PERMISSION_CHECK, monotonicMillis());
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            fail("permission_unavailable");
            return;
        }
        // The notification permission is requested once, before VPN consent.
        boolean askNotifications = Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                && !activity.getSharedPreferences("xy_runtime", Context.MODE_PRIVATE)
                .getBoolean("post_notifications_asked", false);
        if (askNotifications) {
            notificationPermissionInFlight = true;
            notificationPermissionGeneration = attemptGeneration;
            activity.getSharedPreferences("xy_runtime", Context.MODE_PRIVATE).edit()
                    .putBoolean("post_notifications_asked", true).commit();
            try {
                activity.requestPermissions(
                        new String[]{"android.permission.POST_NOTIFICATIONS"}, 7303);
            } catch (RuntimeException e) {
                notificationPermissionInFlight = false;
                notificationPermissionGeneration = -1L;
                prepareVpnConsent(attemptGeneration);
            }
            return;
        }
        prepareVpnConsent(attemptGeneration);
    }

    /**
     * Not synchronized itself. Its only caller already holds the bridge lock. A null intent means
     * consent is already granted, so the start continues directly. Otherwise the consent activity
     * is started with request code 7301, and the generation recorded here is checked by
     * onPermissionResult.
     */
    public final void prepareVpnConsent(long attemptGeneration) {
        try {
            Intent intent = VpnService.prepare(activity);
            if (intent == null) {
                continueAfterPermission(attemptGeneration);
                return;
            }
            permissionGeneration = attemptGeneration;
            permissionInFlight = true;
            state = "requesting_permission";
            publish();
            activity.startActivityForResult(intent, 7301);
        } catch (RuntimeException e) {
            permissionGeneration = -1L;
            permissionInFlight = false;
            fail("permission_unavailable");
        }
    }

    /**
     * Example: in auto mode with three available countries of which two are measured and no
     * timeout, the method returns true. With one available country, or all three measured, it
     * returns false. A manual selection never waits.
     */
    public final boolean needsFreeAutoProbe(ManagedNodeRepository.Entry entry,
            ManagedNodeSynchronizer.ProbeSnapshot snapshot) {
        if (entry == null || entry.catalog == null) {
            return false;
        }
        int available = 0;
        int measured = 0;
        for (ServerManagedNodeCatalog.Country country
                : entry.catalog.countries.values()) {
            if (country != null && "available".equals(country.status) && country.primary != null) {
                available++;
                if (snapshot.byCountry.containsKey(country.countryCode)) {
                    measured++;
                }
            }
        }
        return "auto".equals(managedSelection) && available > 1 && measured < available
                && !freeProbeWaitTimedOut;
    }

    /**
     * Paid members only pause free sync. A refresh without connecting is suppressed while a
     * connect is pending, or after a requested connect failed, so its error stays visible. A
     * running VPN only republishes.
     */
    public final synchronized void refreshManaged(boolean connectAfter) {
        if (closed) {
            return;
        }
        if (memberEntitled()) {
            managedSync.pauseForPaid();
            publish();
            return;
        }
        if (!connectAfter && (pendingManagedConnect
                || connectionRequested && "error".equals(state))) {
            publish();
            return;
        }
        ManagedNodeRepository.Entry entry = managedNodes.entry();
        ManagedNodeSynchronizer.ProbeSnapshot probeSnapshot = managedSync.probeSnapshot();
        String selectedCountry = resolvedFreeTargetCountry(
                managedSelection, entry, probeSnapshot);
        boolean mustWaitForProbe = connectAfter && needsFreeAutoProbe(entry, probeSnapshot);
        boolean targetPresent = !mustWaitForProbe
                && entryMatchesCountry(entry, selectedCountry);
        managedLoading = managedSync.loading();
        if (SsVpnService.isRunning()) {
            publish();
            return;
        }
        // Waiting for probes clears any loaded profile, marks the connect pending and shows
        // loading_profile. It uses the same generation-keyed 3.5 second timer as onManagedSync.
        if (mustWaitForProbe) {
            config = null;
            profileId = "";
            protocol = "";
            pendingManagedConnect = true;
            state = "loading_profile";
            error = "";
            if (!probeSnapshot.scanning) {
                managedSync.triggerProbeIfNeeded();
            }
            if (freeProbeWaitDeadline == null && !closed) {
                long waitGeneration = generation;
                freeProbeWaitDeadline = autoConnectTimer.schedule(() -> {
                    synchronized (this) {
                        if (closed || generation != waitGeneration || !pendingManagedConnect) {
                            return;
                        }
                        freeProbeWaitDeadline = null;
                        freeProbeWaitTimedOut = true;
                        onManagedSync();
                    }
                }, 3500L, TimeUnit.MILLISECONDS);
            }
            publish();
            return;
        }
        // A missing target clears the profile and asks the synchronizer for that country. A
        // connect keeps waiting as managed_sync_waiting, while a plain refresh returns to
        // not_configured.
        if (!targetPresent) {
            config = null;
            profileId = "";
            protocol = "";
            if (connectAfter) {
                pendingManagedConnect = true;
                state = "loading_profile";
                error = "managed_sync_waiting";
            } else {
                state = "not_configured";
                error = "";
            }
            managedSync.refreshForCountry(selectedCountry, false);
            managedLoading = managedSync.loading();
            publish();
            return;
        }
        cancelFreeProbeWait();
        config = entry.profile;
        profileId = entry.publicId;
        protocol = entry.protocol;
        // A ready profile is loaded. A connect moves to connecting and asks for permission on the
        // UI thread. A refresh only clears a not_configured or error state back to idle.
        if (connectAfter) {
            long connectGeneration = generation;
            state = "connecting";
            error = "";
            publish();
            activity.runOnUiThread(() -> prepare(connectGeneration));
        } else {
            if ("not_configured".equals(state) || "error".equals(state)) {
                state = "idle";
                error = "";
            }
            publish();
        }
    }

    /**
     * Paid starts run on the worker. The paid country preference is read when the task runs, and
     * the routing mode is fixed now. Results apply only if the generation is unchanged. A success
     * sets tunnel_up and lets onCoreState settle verification. A failure reports the mapped code.
     */
    public final synchronized void startManaged(long startGeneration) {
        if (closed || generation != startGeneration) {
            return;
        }
        if (pendingPaidConnect) {
            pendingPaidConnect = false;
            String modeAtPrepare = requestedMode;
            worker.execute(new VpnBridgeRunTask(this, startGeneration, modeAtPrepare, 0));
            return;
        }
        // A member reaching here without a queued paid connect, for example after an upgrade
        // during permission, is redirected into the paid reconnect path.
        if (memberEntitled()) {
            pendingUpgradePaidReconnect = true;
            state = "idle";
            error = "";
            maybeCompleteUpgradePaidReconnect(false);
            return;
        }
        ManagedNodeRepository.Entry entry = managedNodes.entry();
        ManagedNodeSynchronizer.ProbeSnapshot probeSnapshot = managedSync.probeSnapshot();
        // A free start requires the cached entry to match the resolved target country. Without an
        // entry, the lease-expiry or repository error is reported. With a stale entry,
        // managed_sync_waiting is reported.
        if (!entryMatchesCountry(entry,
                resolvedFreeTargetCountry(managedSelection, entry, probeSnapshot))) {
            String finalErrorCode;
            if (entry == null) {
                finalErrorCode = managedNodes.current != null
                        && !managedNodes.current.usable(System.currentTimeMillis())
                        ? "managed_lease_expired" : managedNodes.error;
            } else {
                finalErrorCode = "managed_sync_waiting";
            }
            fail(finalErrorCode);
            return;
        }
        if (!Arrays.asList(core.supportedProtocols()).contains(entry.protocol)) {
            fail("unsupported_protocol");
            return;
        }
        String modeAtStart = requestedMode;
        ConnectAttemptTiming currentTiming = connectTiming;
        // Registers the entry as a timing candidate before the state change is published, so the
        // candidate's phases start at this moment.
        int ordinal = currentTiming == null ? 0
                : currentTiming.beginCandidate(entry.publicId, monotonicMillis());
        config = entry.profile;
        profileId = entry.publicId;
        protocol = entry.protocol;
        state = "connecting";
        error = "";
        publish();

        // The entry and mode are captured, so the start uses exactly the profile validated above
        // even if the repository changes meanwhile.
        worker.execute(new NativeVpnBridge$ManagedStartRunnable(this, currentTiming, ordinal,
                entry, modeAtStart, startGeneration));
    }

    /**
     * Callers hold the bridge lock. Shared cleanup comes first: pending connects, the probe wait,
     * unrelated reconnects, timing and queries. Then any running mode switch is cancelled. Then
     * the start that has not finished is cancelled and the stop is queued on the worker under a
     * new generation.
     */
    public final String disconnect(String reason) {
        // A stop always drops any queued reconnect that does not belong to it.
        pendingManagedConnect = false;
        cancelFreeProbeWait();
        retainReconnectForStop(reason);
        connectionRequested = false;
        observedSessionId = 0L;
        if (connectTiming != null) {
            JSONObject diagnostic = core.startupDiagnostic();
            connectTiming.retainSessionDiagnostic(
                    candidateTimingDiagnostic(diagnostic).toString(),
                    diagnostic.optLong("sessionId", 0L));
            connectTiming.finish(true, monotonicMillis());
        }
        // Lease maintenance is kept only for a plain user stop of a healthy, verified, idle
        // tunnel. Every other stop cancels it as stale.
        boolean retainLease = "user_cancel".equals(reason)
                && !closed
                && "tunnel_up".equals(state)
                && SsVpnService.isRunning()
                && SsVpnService.internetVerified()
                && !permissionInFlight
                && modeSwitch == null
                && !busy()
                && !"testing".equals(preselection.snapshot().state);
        cancelLeaseMaintenance(!retainLease);
        invalidateManualPreparation();
        // An active switch is ended here without finishModeSwitch. Its timeout is cancelled, the
        // core session is cancelled, and a game switch records mode_switch_cancelled.
        ModeSwitchOperation operation = modeSwitch;
        if (operation != null) {
            if (operation.gameSelection != null) {
                gameRoutingError = "mode_switch_cancelled";
            }
            operation.ended = true;
            modeSwitch = null;
            modeSwitchState = "cancelled";
            ScheduledFuture<?> deadline = modeSwitchDeadline;
            if (deadline != null) {
                deadline.cancel(false);
            }
            ((SingBoxVpnCore) core).cancelSession();
        }
        cancelIpQuery();
        cancelConnectivity();
        // A repeated stop while already disconnecting only returns the status, so no second stop
        // task is queued.
        if (closed || "disconnecting".equals(state)) {
            return getStatus();
        }
        pendingPaidConnect = false;
        if ("testing".equals(preselection.snapshot().state)) {
            synchronized (preselection) {
            }
        }
        // The new generation discards continuations of any earlier start. The stop completion
        // below runs only if no later command bumps it again.
        long stopGeneration = ++generation;
        // Cancel a session that is still starting.
        synchronized (SsVpnService.CONTROL) {
            SsVpnService.Session active = SsVpnService.active;
            if (active != null && !active.running) {
                active.startup.stop(SsVpnService.stopReason(reason), "start_cancelled");
                active.cancelled = true;
                active.verified = false;
                active.started.countDown();
            }
        }
        state = "disconnecting";
        error = "";
        publish();
        // After a successful stop, at most one reconnect runs, in this order: a country switch,
        // then a paid upgrade, then a free reconnect after expiry. A failed stop shows stop_failed
        // and leaves every pending reconnect untouched.
        worker.execute(() -> {
            boolean stopped;
            try {
                core.stop(reason);
                stopped = true;
            } catch (Exception | LinkageError e) {
                stopped = false;
            }
            synchronized (this) {
                if (closed || generation != stopGeneration) {
                    return;
                }
                if (!stopped) {
                    state = "error";
                    error = "stop_failed";
                    publish();
                    return;
                }
                state = "disconnected";
                error = "";
                if (pendingManagedSwitchConnect) {
                    pendingManagedSwitchConnect = false;
                    connect();
                    return;
                }
                if (pendingUpgradePaidReconnect && maybeCompleteUpgradePaidReconnect(false)) {
                    return;
                }
                if (pendingExpiryFreeReconnect) {
                    pendingExpiryFreeReconnect = false;
                    connect();
                    return;
                }
                publish();
            }
        });
        return getStatus();
    }

    /**
     * Each pending reconnect survives only the stop reason that created it. For example,
     * "country_switch" keeps the switch reconnect but clears the expiry and upgrade reconnects.
     */
    public final void retainReconnectForStop(String reason) {
        if (!"country_switch".equals(reason)) {
            pendingManagedSwitchConnect = false;
        }
        if (!"paid_membership_expired".equals(reason)) {
            pendingExpiryFreeReconnect = false;
        }
        if (!"tier_upgraded".equals(reason)) {
            cancelUpgradePaidReconnect();
        }
    }

    /**
     * When no VPN runs, a prepared public test node profile is dropped, so the next connect
     * resolves its profile again.
     */
    public final void invalidateManualPreparation() {
        synchronized (manualProfiles) {
        }
        if (!SsVpnService.isRunning() && PublicTestNodes.allowed(profileId)) {
            config = null;
            profileId = "";
        }
    }

    public final JSONObject manualPreparationSnapshot() {
        JSONObject snapshot = new JSONObject();
        synchronized (manualProfiles) {
        }
        return snapshot;
    }

    /**
     * Marks the current timing as failed, sets the error state and publishes. It returns the fresh
     * status so callers can return it directly.
     */
    public final String fail(String failureCode) {
        ConnectAttemptTiming timing = connectTiming;
        if (timing != null) {
            timing.finish(false, monotonicMillis());
        }
        state = "error";
        error = failureCode;
        publish();
        return getStatus();
    }

    /**
     * The sequence increments before any timing checks, so acknowledgement checks use the new
     * value. A running timing record for the current verified session is promoted to verified,
     * with a candidate verdict mark on the last candidate. The listener then receives the same
     * JSON getStatus returns.
     */
    public final void publish() {
        if (closed || listener == null) {
            return;
        }
        publicationSequence++;
        if (connectTiming != null
                && connectTiming.generation == generation
                && currentConnectionVerified()) {
            long timingSession = startupSessionId();
            if (!"verified".equals(connectTiming.outcome())
                    && connectTiming.sessionMatches(timingSession)) {
                JSONObject diagnostic = core.startupDiagnostic();
                if (diagnostic.optLong("sessionId", 0L) == timingSession) {
                    connectTiming.retainSessionDiagnostic(
                            candidateTimingDiagnostic(diagnostic).toString(),
                            timingSession);
                }
            }
            ConnectAttemptTiming timing = connectTiming;
            long now = monotonicMillis();
            synchronized (timing) {
                if ("running".equals(timing.outcome) && timing.sessionMatches(timingSession)) {
                    timing.outcome = "verified";
                    ConnectAttemptTiming.Event event = ConnectAttemptTiming.Event.CANDIDATE_VERDICT;
                    timing.mark(event, now);
                    if (!timing.candidates.isEmpty()) {
                        timing.candidateMark(timing.candidates.size(), event, now);
                    }
                }
            }
            if ("verified".equals(connectTiming.outcome())
                    && connectTiming.sessionMatches(timingSession)) {
                connectTiming.mark(ConnectAttemptTiming.Event.NATIVE_VERIFIED_PUBLISH,
                        monotonicMillis());
            }
        }
        // Must follow the sequence increment. Otherwise the eligibility mark would validate
        // against the previous publication.
        markUiAckEligible();
        String status = getStatus();
        listener.onState(status);
    }

    /**
     * Derived from System.nanoTime, so it never jumps with wall-clock changes. For example,
     * 5,000,000,000 ns reads as 5000 ms.
     */
    public static long monotonicMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public final long startupSessionId() {
        return startupSessionId(SsVpnService.sessionSnapshot());
    }

    /**
     * Prefers the startup session id and falls back to the running session id, then to 0 when
     * neither is present.
     */
    public static long startupSessionId(JSONObject snapshot) {
        return snapshot.optLong("startupSessionId",
                snapshot.optLong("sessionId", 0L));
    }

    /**
     * Round-trips through text to get an independent copy before removing
     * verificationWorkerStacks. Any parse failure yields an empty object.
     */
    public static JSONObject candidateTimingDiagnostic(JSONObject diagnostic) {
        try {
            JSONObject copy = new JSONObject(diagnostic.toString());
            copy.remove("verificationWorkerStacks");
            return copy;
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * The single definition of connected used by status, timing and query code. A mode switch
     * always makes it false.
     */
    public final boolean currentConnectionVerified() {
        return modeSwitch == null
                && SsVpnService.isRunning() && SsVpnService.internetVerified();
    }

    /**
     * Settles the current attempt only when no switch is running, the timing record belongs to
     * this generation and is still accepting, and the session is its own. A verified or
     * still-running session is left alone. A stop without a code becomes vpn_session_stopped. It
     * does not publish, and its callers do.
     */
    public final void settleManagedTerminal() {
        if (closed || modeSwitch != null) {
            return;
        }
        ConnectAttemptTiming timing = connectTiming;
        if (timing == null || timing.generation != generation || !connectTiming.accepting()
                || "disconnecting".equals(state) || permissionInFlight) {
            return;
        }
        JSONObject session = SsVpnService.sessionSnapshot();
        long sessionId = startupSessionId(session);
        if (!connectTiming.sessionMatches(sessionId)) {
            return;
        }
        String failure = SsVpnService.lastError;
        if (failure.isEmpty()) {
            failure = session.optString("startupFailureCode", "");
        }
        if (SsVpnService.internetVerified() && SsVpnService.isRunning() && failure.isEmpty()) {
            return;
        }
        if (failure.isEmpty() && SsVpnService.isRunning()) {
            return;
        }
        if (failure.isEmpty()) {
            failure = "vpn_session_stopped";
        }
        JSONObject diagnostic = core.startupDiagnostic();
        if (diagnostic.optLong("sessionId", 0L) == sessionId) {
            connectTiming.retainSessionDiagnostic(
                    candidateTimingDiagnostic(diagnostic).toString(), sessionId);
        }
        connectTiming.finish(false, monotonicMillis());
        state = "error";
        error = failure;
        bridgeFailure = failure;
        observedSessionId = sessionId;
    }

    /**
     * Marks UI_ACK_ELIGIBLE whenever the current publication could be acknowledged, using the live
     * session id in place of a value sent by the page.
     */
    public final void markUiAckEligible() {
        if (connectTiming == null || !"verified".equals(connectTiming.outcome())) {
            return;
        }
        long session = SsVpnService.sessionSnapshot().optLong("sessionId", 0L);
        if (validTimingAck(Long.toString(connectTiming.generation),
                Long.toString(publicationSequence), Long.toString(session))) {
            connectTiming.mark(ConnectAttemptTiming.Event.UI_ACK_ELIGIBLE,
                    monotonicMillis());
        }
    }

    /**
     * Example: timing generation 7, publication 42 and session 19 accept only "7", "42" and "19",
     * and only while both visibility flags are set and the connection is verified.
     */
    public final boolean validTimingAck(String generationText, String sequenceText,
                                        String sessionText) {
        if (closed || !hostVisible || !homeVisible
                || connectTiming == null || connectTiming.generation != generation
                || !connectTiming.accepting() || !currentConnectionVerified()
                || modeSwitch != null) {
            return false;
        }
        long session = SsVpnService.sessionSnapshot().optLong("sessionId", 0L);
        return Long.toString(connectTiming.generation).equals(generationText)
                && Long.toString(publicationSequence).equals(sequenceText)
                && Long.toString(session).equals(sessionText)
                && connectTiming.sessionMatches(session);
    }

    /**
     * Fields shared with other threads are copied under the timing record's own monitor before
     * being serialized. A candidate uses the live startup diagnostic when it belongs to the same
     * positive session id, and otherwise the JSON retained for it.
     */
    public final JSONObject timingSnapshot(JSONObject startupDiagnostic) throws JSONException {
        if (connectTiming == null) {
            return new JSONObject();
        }
        markUiAckEligible();
        JSONObject timing = new JSONObject().put("clock", "device_nano_time_ms")
                .put("attemptId", Long.toString(connectTiming.generation))
                .put("generation", connectTiming.generation)
                .put("startedMonotonicMs", connectTiming.startedMonotonicMs)
                .put("outcome", connectTiming.outcome())
                .put("publicationSequence", publicationSequence);
        ConnectAttemptTiming current = connectTiming;
        long ackSequence;
        synchronized (current) {
            ackSequence = current.ackSequence;
        }
        timing.put("uiAckSequence", ackSequence);
        long dispatchSequence;
        synchronized (current) {
            dispatchSequence = current.dispatchSequence;
        }
        timing.put("mainDispatchSequence", dispatchSequence);
        JSONObject phases = new JSONObject();
        Map<Object, Object> phaseCopy;
        synchronized (current) {
            phaseCopy = new LinkedHashMap<Object, Object>((Map<?, ?>) current.phases);
        }
        for (Map.Entry<Object, Object> entry : phaseCopy.entrySet()) {
            phases.put((String) entry.getKey(), entry.getValue());
        }
        timing.put("phaseElapsedMs", phases);
        synchronized (current) {
        }
        // Reported as fixed zeros with best-effort durability. No write counters are read here.
        timing.put("historyWrites", new JSONObject().put("clock", "device_nano_time_ms")
                .put("durability", "best_effort_async")
                .put("queued", 0).put("began", 0).put("completed", 0).put("failed", 0)
                .put("unconfirmed", 0).put("dropped", 0).put("lastDurationMs", 0L));
        JSONArray candidates = new JSONArray();
        for (Object item : connectTiming.candidates()) {
            ConnectAttemptTiming.Candidate candidate = (ConnectAttemptTiming.Candidate) item;
            JSONObject candidatePhases = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) candidate.phases).entrySet()) {
                candidatePhases.put((String) entry.getKey(), entry.getValue());
            }
            long startupSession = startupDiagnostic.optLong("sessionId", 0L);
            JSONObject diagnostic = startupSession == candidate.sessionId && candidate.sessionId > 0L
                    ? candidateTimingDiagnostic(startupDiagnostic)
                    : new JSONObject(candidate.startupJson);
            candidates.put(new JSONObject().put("ordinal", candidate.ordinal)
                    .put("publicId", candidate.publicId)
                    .put("sessionId", candidate.sessionId)
                    .put("phaseElapsedMs", candidatePhases)
                    .put("startupDiagnostic", diagnostic));
        }
        return timing.put("candidates", candidates);
    }

    /**
     * Returns true when it handled the pending upgrade: it waited, failed or started a connect. It
     * returns false when its preconditions block it, so the caller can continue. Before the 3.5
     * second deadline it waits for a missing list or missing probe readings. Once waitExpired is
     * true it decides with whatever data exists.
     */
    public final boolean maybeCompleteUpgradePaidReconnect(boolean waitExpired) {
        if (closed || !pendingUpgradePaidReconnect || SsVpnService.isRunning() || permissionInFlight
                || "disconnecting".equals(state)) {
            return false;
        }
        if (!memberEntitled()) {
            abandonUpgradePaidReconnect();
            publish();
            return true;
        }
        if (PaidLineDirectory.isPoolEmpty(activity)
                || PaidLineDirectory.countryCodes(activity).isEmpty()) {
            paidRefreshRequested = true;
            PaidAccessClient.requestRefresh(activity, false);
            fail("PAID_POOL_EMPTY");
            return true;
        }
        boolean hasList = PaidLineDirectory.hasList(activity);
        List<String> countries = PaidLineDirectory.countryCodes(activity);
        if (hasList && countries.isEmpty()) {
            paidRefreshRequested = true;
            PaidAccessClient.requestRefresh(activity, false);
            fail("PAID_POOL_EMPTY");
            return true;
        }
        if (!hasList && !waitExpired) {
            // Wait for the line list, bounded by the reconnect deadline.
            paidRefreshRequested = true;
            PaidAccessClient.requestRefresh(activity, false);
            state = "connecting";
            error = "";
            if (upgradeReconnectDeadline == null && !closed) {
                final long waitGeneration = generation;
                upgradeReconnectDeadline = autoConnectTimer.schedule(() -> {
                    synchronized (this) {
                        if (closed || waitGeneration != generation || !pendingUpgradePaidReconnect) {
                            return;
                        }
                        upgradeReconnectDeadline = null;
                        maybeCompleteUpgradePaidReconnect(true);
                    }
                }, 3500L, TimeUnit.MILLISECONDS);
            }
            publish();
            return true;
        }
        boolean auto = "auto".equals(managedSelection);
        String manual = auto ? "" : PaidCountryPref.manualCountry(activity);
        // Example: auto selection with a list of three countries and only two readings, deadline
        // not expired. The method probes again and keeps waiting, instead of choosing from
        // incomplete data.
        if ((manual.isEmpty() || !countries.contains(manual)) && hasList
                && countries.size() > 1 && !waitExpired) {
            int readingCount = 0;
            try {
                readingCount = currentPaidReadings().length();
            } catch (JSONException ignored) {
            }
            if (managedSync.paidProbing() || readingCount < countries.size()) {
                // Wait for the paid probe, bounded by the reconnect deadline.
                managedSync.probePaid(preselectionNetwork.snapshot, false);
                state = "connecting";
                error = "";
                if (upgradeReconnectDeadline == null && !closed) {
                    final long waitGeneration = generation;
                    upgradeReconnectDeadline = autoConnectTimer.schedule(() -> {
                        synchronized (this) {
                            if (closed || waitGeneration != generation || !pendingUpgradePaidReconnect) {
                                return;
                            }
                            upgradeReconnectDeadline = null;
                            maybeCompleteUpgradePaidReconnect(true);
                        }
                    }, 3500L, TimeUnit.MILLISECONDS);
                }
                publish();
                return true;
            }
        }
        // Selection order: a valid manual country in the pool, then the lowest latency, with ties
        // broken by code, then HK, then the smallest code.
        cancelUpgradePaidReconnect();
        Map<String, Integer> latencies = Collections.emptyMap();
        try {
            latencies = paidLatencyMap(currentPaidReadings());
        } catch (JSONException ignored) {
        }
        NodeTierPolicy.Action action;
        if (PaidLineDirectory.isPoolEmpty(activity)) {
            action = new NodeTierPolicy.Action("", "PAID_POOL_EMPTY", false);
        } else {
            List<String> pool = countries == null ? Collections.<String>emptyList() : countries;
            if (pool.isEmpty()) {
                action = new NodeTierPolicy.Action("", "PAID_POOL_EMPTY", false);
            } else if (!auto && manual.matches("[A-Z]{2}") && pool.contains(manual)) {
                action = new NodeTierPolicy.Action(manual, "", true);
            } else {
                String fastest = "";
                if (!pool.isEmpty() && latencies != null && !latencies.isEmpty()) {
                    int bestMs = Integer.MAX_VALUE;
                    for (String code : pool) {
                        if (code == null) {
                            continue;
                        }
                        Integer ms = latencies.get(code);
                        if (ms != null && ms >= 0
                                && (ms < bestMs || ms == bestMs && code.compareTo(fastest) < 0)) {
                            bestMs = ms;
                            fastest = code;
                        }
                    }
                }
                if (!fastest.isEmpty()) {
                    action = new NodeTierPolicy.Action(fastest, "", true);
                } else if (pool.contains("HK")) {
                    action = new NodeTierPolicy.Action("HK", "", true);
                } else if (pool.isEmpty()) {
                    action = new NodeTierPolicy.Action("", "PAID_POOL_EMPTY", false);
                } else {
                    action = new NodeTierPolicy.Action(Collections.min(pool), "", true);
                }
            }
        }
        if (!action.allowed) {
            fail(action.error.isEmpty() ? "PAID_POOL_EMPTY" : action.error);
            return true;
        }
        // Only a manual choice is persisted. Auto selection stays "auto", so later picks are still
        // recomputed.
        if (!auto) {
            PaidCountryPref.remember(activity, action.country);
            rememberManagedSelection(action.country);
        }
        state = "idle";
        error = "";
        // State is reset to idle first, because connectManaged refuses while busy. It then takes
        // the paid path since the account is entitled.
        connectManaged();
        return true;
    }

    /**
     * Re-arms the expiry timer, then derives the transition. With an unchanged tier, a running
     * session of the other tier still counts as a change. The resulting plan clears paid caches,
     * resets preferences or selection, pauses or resumes free sync, and may stop the running
     * session with a reason that queues the matching reconnect.
     */
    public final void onMembershipStateChanged() {
        if (closed) {
            return;
        }
        scheduleMembershipExpiryTimer();
        NodeTierPolicy.Tier newTier = currentTier();
        JSONObject session = SsVpnService.sessionSnapshot();
        boolean running = SsVpnService.isRunning();
        boolean paidSession = running && session.optBoolean("paidAccess", false);
        NodeTierPolicy.Tier oldTier = lastObservedTier;
        if (newTier == oldTier) {
            // With an unchanged tier, a running session of the other tier still
            // counts as a transition.
            if (newTier == NodeTierPolicy.Tier.PAID && running && !paidSession
                    && !"disconnecting".equals(state)) {
                oldTier = NodeTierPolicy.Tier.FREE;
            } else if (newTier == NodeTierPolicy.Tier.FREE && running && paidSession
                    && !"disconnecting".equals(state)) {
                oldTier = NodeTierPolicy.Tier.PAID;
            } else {
                if (newTier == NodeTierPolicy.Tier.PAID) {
                    managedSync.pauseForPaid();
                    if (PaidLineDirectory.hasList(activity)) {
                        managedSync.probePaid(preselectionNetwork.snapshot, false);
                    }
                }
                publish();
                return;
            }
        }
        lastObservedTier = newTier;
        // Upgrading while a free connect is still in progress abandons that connect and queues a
        // paid one. During a permission prompt the reconnect is only marked, and
        // continueAfterPermission later routes it.
        boolean upgradeWhileConnecting = oldTier == NodeTierPolicy.Tier.FREE
                && newTier == NodeTierPolicy.Tier.PAID
                && connectionRequested && !running && !"disconnecting".equals(state)
                && (pendingManagedConnect || permissionInFlight || "connecting".equals(state)
                || "requesting_permission".equals(state));
        boolean auto = "auto".equals(managedSelection);
        NodeTierPolicy.TransitionPlan plan;
        if (oldTier != null && oldTier != newTier) {
            if (newTier == NodeTierPolicy.Tier.FREE) {
                boolean stopPaid = running && paidSession;
                plan = new NodeTierPolicy.TransitionPlan(true, true, false, true, true, stopPaid,
                        stopPaid && auto, false, stopPaid ? "paid_membership_expired" : "");
            } else {
                boolean stopFree = running && !paidSession;
                plan = new NodeTierPolicy.TransitionPlan(false, true, true, false, false, stopFree,
                        false, stopFree, stopFree ? "tier_upgraded" : "");
            }
        } else {
            plan = new NodeTierPolicy.TransitionPlan(false, false, false, false, false, false,
                    false, false, "");
        }
        cancelFreeProbeWait();
        if (plan.clearPaidCache) {
            paidRefreshRequested = false;
            abandonUpgradePaidReconnect();
            managedSync.cancelPaidProbe();
            PaidLineDirectory.clearForNonMember(activity);
        }
        if (plan.clearFreePref) {
            if (newTier == NodeTierPolicy.Tier.FREE) {
                PaidCountryPref.clear(activity);
            } else {
                PaidCountryPref.clearPreferFree(activity);
            }
        }
        if (plan.resetSelectionToAuto) {
            rememberManagedSelection("auto");
        }
        if (plan.pauseFreeSync) {
            if (pendingManagedConnect && !running
                    && "loading_profile".equals(state)) {
                state = "idle";
                error = "";
            }
            pendingManagedConnect = false;
            pendingExpiryFreeReconnect = false;
            managedSync.pauseForPaid();
            paidRefreshRequested = true;
            PaidAccessClient.requestRefresh(activity, true);
            if (PaidLineDirectory.hasList(activity)) {
                managedSync.probePaid(preselectionNetwork.snapshot, false);
            }
        }
        if (plan.resumeFreeSync) {
            pendingPaidConnect = false;
            cancelUpgradePaidReconnect();
            // Resuming free sync unpauses the synchronizer and aims it at the resolved country.
            // Only a synchronizer that had been paused gets its state and failure count reset and
            // a fresh refresh.
            String targetCountry = resolvedFreeTargetCountry(
                    managedSelection, managedNodes.entry(), managedSync.probeSnapshot());
            synchronized (managedSync) {
                if (!managedSync.closed) {
                    boolean wasSuppressed = managedSync.suppressedForPaid;
                    managedSync.suppressedForPaid = false;
                    if (targetCountry.matches("[A-Z]{2}")) {
                        managedSync.targetCountry = targetCountry;
                    }
                    if (wasSuppressed) {
                        managedSync.state = "starting";
                        managedSync.error = "";
                        managedSync.failures = 0;
                        managedSync.refresh();
                    }
                }
            }
        }
        if (upgradeWhileConnecting) {
            pendingUpgradePaidReconnect = true;
            if (!permissionInFlight && !notificationPermissionInFlight) {
                disconnect("tier_upgraded");
                return;
            }
            publish();
            return;
        }
        // After a failed stop with no connect requested, a stop that would queue a paid reconnect
        // is skipped. The failure then stays visible instead of being retried.
        boolean stopFailedIdle = "stop_failed".equals(error) && !connectionRequested;
        if (plan.disconnectRunning && !"disconnecting".equals(state)) {
            if (!plan.reconnectPaidAfterStop || !stopFailedIdle) {
                pendingExpiryFreeReconnect = plan.reconnectFreeAfterStop;
                pendingUpgradePaidReconnect = plan.reconnectPaidAfterStop;
                disconnect(plan.stopReason);
                return;
            }
        }
        publish();
    }

    // Wakes once shortly after the paid deadline so expiry is handled without polling.
    public final void scheduleMembershipExpiryTimer() {
        // The previous timer is always cancelled first, so at most one expiry wake-up is pending.
        ScheduledFuture<?> previous = membershipExpiryDeadline;
        if (previous != null) {
            previous.cancel(false);
            membershipExpiryDeadline = null;
        }
        if (closed) return;
        long revision = AccountSessionStore.REVISION.get();
        long now = SystemClock.elapsedRealtime();
        AccountMembershipState.Snapshot membership = AccountMembershipState.value;
        long remaining = 0L;
        // A remaining time is computed only when the cached membership belongs to the current
        // revision, is active and is not yet past its deadline. A Long.MAX_VALUE deadline means no
        // expiry, so no timer is set.
        if (membership != null && membership.revision == revision && membership.active
                && now < membership.paidDeadline) {
            remaining = membership.paidDeadline == Long.MAX_VALUE
                    ? Long.MAX_VALUE : membership.paidDeadline - now;
        }
        if (remaining <= 0L || remaining == Long.MAX_VALUE) return;
        // The extra 25 ms lets the callback see the deadline as passed, and the min keeps the
        // addition from overflowing. For example, 60000 ms remaining schedules at 60025 ms.
        long delay = Math.min(remaining, Long.MAX_VALUE - 50L) + 25L;
        membershipExpiryDeadline = autoConnectTimer.schedule(
                new VpnBridgeCallbackTask(this, 7), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Besides cancelling, it drops the request to connect. It returns a connecting state or a
     * PAID_POOL_EMPTY error to disconnected, so no phantom attempt is shown.
     */
    public final void abandonUpgradePaidReconnect() {
        if (pendingUpgradePaidReconnect) {
            cancelUpgradePaidReconnect();
            connectionRequested = false;
            if ("connecting".equals(state) || "PAID_POOL_EMPTY".equals(error)) {
                state = "disconnected";
                error = "";
            }
        }
    }

    /**
     * Cancelling the timer with false lets a callback already running finish, but that callback
     * returns because the pending flag is now false.
     */
    public final void cancelUpgradePaidReconnect() {
        pendingUpgradePaidReconnect = false;
        if (upgradeReconnectDeadline != null) {
            upgradeReconnectDeadline.cancel(false);
            upgradeReconnectDeadline = null;
        }
    }

    /**
     * Null or empty becomes "auto". The in-memory value changes even if the preference write
     * throws. Values are stored unvalidated, and readManagedSelection coerces them on the next
     * start, so "hk" is read back as "HK".
     */
    public final void rememberManagedSelection(String selection) {
        managedSelection = selection == null || selection.isEmpty()
                || "auto".equals(selection) ? "auto" : selection;
        try {
            activity.getSharedPreferences("xy_runtime", Context.MODE_PRIVATE).edit()
                    .putString("managed_selection", managedSelection).commit();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Readings are returned only when the paid probe matches the current account revision, paid
     * list version and network epoch, and paid probing is still allowed. A country whose succeeded
     * line is no longer eligible is omitted. elapsedMs appears only on successes.
     */
    public final JSONArray currentPaidReadings() throws JSONException {
        if (preselectionNetwork == null) {
            return new JSONArray();
        }
        long epoch = preselectionNetwork.snapshot.epoch;
        JSONArray readings = new JSONArray();
        ManagedNodeSynchronizer.PaidProbe paidProbe = managedSync.paidProbe;
        if (paidProbe != null && paidProbe.matches(AccountSessionStore.REVISION.get(),
                PaidLineDirectory.version(managedSync.context), epoch)
                && ManagedNodeSynchronizer.paidProbeAllowed(paidProbe.revision)) {
            for (ManagedNodeSynchronizer.ProbeMeasurement measurement
                    : paidProbe.readings.values()) {
                PaidLineList.Line line =
                        paidProbe.succeededEndpoints.get(measurement.countryCode);
                if (line != null && !PaidLineDirectory.eligible(line, System.currentTimeMillis())) {
                    continue;
                }
                JSONObject reading = new JSONObject()
                        .put("countryCode", measurement.countryCode)
                        .put("state", measurement.state)
                        .put("observedAt", measurement.observedAt)
                        .put("measurementScope", "current_network_tcp");
                if ("success".equals(measurement.state)) {
                    reading.put("elapsedMs", measurement.elapsedMs);
                }
                readings.put(reading);
            }
        }
        return readings;
    }

    /**
     * Paid members get a status describing the paid pool. It is ready when the pool is non-empty,
     * trust is loaded and countries exist, and scanning while the paid probe runs. Free accounts
     * get catalog-based options, measurements and a single-winner selection state.
     */
    public final void applyManagedStatus(
            JSONObject status, ManagedNodeSynchronizer.Snapshot managedSnapshot) throws JSONException {
        String sync = managedSnapshot.syncJson;
        ManagedNodeRepository.ReadSnapshot managed = managedSnapshot.node;
        if (memberEntitled()) {
            boolean paidPoolEmpty = PaidLineDirectory.isPoolEmpty(activity)
                    || PaidLineDirectory.countryCodes(activity).isEmpty();
            List<String> countries = paidPoolEmpty ? Collections.<String>emptyList()
                    : PaidLineDirectory.countryCodes(activity);
            if (!paidPoolEmpty) {
                PaidLineDirectory.hasList(activity);
            }
            JSONArray measurements = paidPoolEmpty ? new JSONArray() : currentPaidReadings();
            String selectedCountry = status.optString("preferredPaidCountry", "");
            boolean paidPoolReady = !paidPoolEmpty && PaidTrust.load(activity) != null
                    && !countries.isEmpty();
            boolean paidProbing = !paidPoolEmpty && managedSync.paidProbing();
            if (!SsVpnService.isRunning()) {
                status.put("configured", paidPoolReady)
                        .put("profileLoaded", paidPoolReady);
            }
            status.put("managedSelectionIntentAllowed", false)
                    .put("managedSync", new JSONObject(sync))
                    .put("managedNode", new JSONObject().put("enabled", false).put("leaseUsable", false))
                    .put("selectionMode", !"auto".equals(managedSelection) ? "manual" : "auto")
                    .put("autoSelectionKind", "paid_tier_pool")
                    .put("autoSelectionReady", paidPoolReady)
                    .put("autoSelectionState", paidProbing ? "testing" : paidPoolReady ? "selected" : "failed")
                    .put("autoSelectionError", paidPoolEmpty ? "PAID_POOL_EMPTY"
                            : paidPoolReady ? "" : "PAID_NODE_UNAVAILABLE")
                    .put("autoSelectedPublicNodeId", "")
                    .put("autoCandidatePublicNodeId", "")
                    .put("autoSelectionScanning", paidProbing)
                    .put("autoSelectionTotal", countries.size())
                    .put("autoSelectionCompleted", measurements.length())
                    .put("autoSelectionCompletedCount", measurements.length())
                    .put("autoMeasurements", new JSONArray())
                    .put("preferredPublicNodeId", "")
                    .put("preferredPublicNodeName", selectedCountry.isEmpty() ? "" : countryDisplayName(selectedCountry))
                    .put("activePublicNodeId", SsVpnService.isRunning()
                            ? SsVpnService.sessionSnapshot().optString("publicNodeId", "") : "")
                    .put("autoCandidateSelectionReason", "paid_tier_pool")
                    .put("autoConnectMaxAttempts", 1)
                    .put("lastPreselectedPublicNodeId", "")
                    .put("lastPreselectionObservedAt", JSONObject.NULL)
                    .put("winnerPersistenceState", "not_used")
                    .put("selectionPersistenceState", "paid_tier")
                    .put("selectionPersistenceError", "")
                    .put("publicNodeOptions", new JSONArray());
            return;
        }
        ManagedNodeRepository.Entry currentEntry = managed.entry;
        ManagedNodeSynchronizer.ProbeSnapshot probeSnapshot = managedSync.probeSnapshot();
        int attempted = probeSnapshot.completed;
        boolean probing = probeSnapshot.scanning;
        String targetCountry = resolvedFreeTargetCountry(
                managedSelection, currentEntry, probeSnapshot);
        boolean exactTargetPresent = entryMatchesCountry(currentEntry, targetCountry);
        // The candidate is the cached entry's public id when it matches the target, the country
        // code when the catalog offers the target, and empty otherwise.
        String candidateId = exactTargetPresent ? currentEntry.publicId
                : currentEntry != null && isAvailableInCatalog(currentEntry.catalog, targetCountry)
                ? targetCountry : "";
        boolean hasMeasurements = false;
        boolean hasSuccess = false;
        if (currentEntry != null && currentEntry.catalog != null) {
            for (ServerManagedNodeCatalog.Country country
                    : currentEntry.catalog.countries.values()) {
                if (country == null || !"available".equals(country.status)
                        || country.primary == null) continue;
                ManagedNodeSynchronizer.ProbeMeasurement measurement =
                        probeSnapshot.byCountry.get(country.countryCode);
                if (measurement != null) {
                    if ("success".equals(measurement.state) && measurement.elapsedMs >= 0) {
                        hasSuccess = true;
                    }
                    hasMeasurements = true;
                }
            }
        }
        boolean targetInCatalog = exactTargetPresent
                || currentEntry != null && isAvailableInCatalog(currentEntry.catalog, targetCountry);
        // Free state: testing while scanning. Otherwise it is selected if any available country
        // measured successfully, the target entry is cached, or the target is in the catalog and
        // nothing was measured. For example, measured countries that all failed give failed.
        String autoState = probing ? "testing"
                : hasSuccess || exactTargetPresent || targetInCatalog && !hasMeasurements
                ? "selected" : "failed";
        if (!SsVpnService.isRunning() && !exactTargetPresent) {
            status.put("configured", false).put("profileLoaded", false);
        }
        status.put("managedSelectionIntentAllowed", managedSelectionIntentAllowed(
                "auto", currentEntry, managedSnapshot.selectionIntentIdle));
        JSONObject publicNode = new JSONObject(managed.publicJson);
        if (!exactTargetPresent && !SsVpnService.isRunning()) {
            publicNode.put("leaseUsable", false);
        }
        status.put("managedSync", new JSONObject(sync))
                .put("managedNode", publicNode)
                .put("selectionMode", "auto".equals(managedSelection) ? "auto" : "manual")
                .put("autoSelectionKind", "server_managed_single_winner")
                .put("autoSelectionReady", exactTargetPresent || hasSuccess)
                .put("autoSelectionState", autoState)
                .put("autoSelectionError", "failed".equals(autoState) ? managed.error : "")
                .put("autoSelectedPublicNodeId", exactTargetPresent
                        && targetCountry.equals(currentEntry.countryCode)
                        ? currentEntry.publicId : "")
                .put("autoCandidatePublicNodeId", candidateId)
                .put("autoSelectionScanning", probing);
        JSONArray managedOptions = new JSONArray();
        JSONArray managedMeasurements = new JSONArray();
        if (currentEntry != null && currentEntry.catalog != null) {
            for (ServerManagedNodeCatalog.Country country
                    : currentEntry.catalog.countries.values()) {
                if (country == null) continue;
                ServerManagedNodeCatalog.Primary primary = country.primary;
                String countryCode = country.countryCode;
                if (!"available".equals(country.status)) continue;
                if (primary == null) continue;
                // Only the cached entry's own country is listed under its public id. Other
                // countries are listed under their code, which loadPublicTestNode accepts as a
                // selection.
                String publicId = countryCode.equals(currentEntry.countryCode)
                        ? currentEntry.publicId : countryCode;
                ManagedNodeSynchronizer.ProbeMeasurement measurement =
                        probeSnapshot.byCountry.get(countryCode);
                Object latency = measurement != null
                        && "success".equals(measurement.state)
                        ? Integer.valueOf(measurement.elapsedMs) : JSONObject.NULL;
                managedOptions.put(new JSONObject()
                        .put("id", publicId)
                        .put("name", countryDisplayName(countryCode))
                        .put("protocol", primary.protocol)
                        .put("sourceCountryLabel", countryCode)
                        .put("verifiedExitCountry", countryCode)
                        .put("status", "server_verified")
                        .put("verificationScope", "server_observation_only")
                        .put("verifiedAtUtc", Instant.ofEpochMilli(primary.verifiedAt).toString())
                        .put("httpsVerified", false)
                        .put("ieplVerified", false)
                        .put("latencyMs", latency));
                if (measurement != null) {
                    JSONObject item = new JSONObject()
                            .put("id", publicId)
                            .put("state", measurement.state)
                            .put("observedAt", measurement.observedAt)
                            .put("measurementScope", "current_network_tcp");
                    if ("success".equals(measurement.state)) {
                        item.put("elapsedMs", measurement.elapsedMs);
                    }
                    managedMeasurements.put(item);
                }
                // In auto mode the option for the resolved target overwrites
                // autoSelectedPublicNodeId, even when its profile is not cached yet.
                if ("auto".equals(managedSelection)
                        && targetCountry.equals(countryCode)) {
                    status.put("autoSelectedPublicNodeId", publicId);
                }
            }
        }
        // The total never drops below 1. Completed counts come from probe attempts while scanning
        // or while the target is missing, and otherwise equal the option count.
        status.put("autoSelectionTotal", Math.max(1, managedOptions.length()))
                .put("autoSelectionCompleted", probing || !exactTargetPresent
                        ? attempted : managedOptions.length())
                .put("autoSelectionCompletedCount", probing || !exactTargetPresent
                        ? attempted : managedOptions.length())
                .put("autoMeasurements", managedMeasurements)
                .put("preferredPublicNodeId", candidateId)
                .put("preferredPublicNodeName", countryDisplayName(targetCountry))
                .put("activePublicNodeId", SsVpnService.isRunning()
                        ? SsVpnService.sessionSnapshot().optString("publicNodeId", "") : "")
                .put("autoCandidateSelectionReason", "server_managed")
                .put("autoConnectMaxAttempts", 1)
                .put("lastPreselectedPublicNodeId", "")
                .put("lastPreselectionObservedAt", JSONObject.NULL)
                .put("winnerPersistenceState", "not_used")
                .put("selectionPersistenceState", "managed_lease")
                .put("selectionPersistenceError", "");
        status.put("publicNodeOptions", managedOptions);
    }

    /**
     * Whether a country selection can be taken over by the running, verified
     * managed session without reconnecting.
     */
    public final boolean managedSelectionIntentAllowed(String selection,
            ManagedNodeRepository.Entry entry, boolean selectionIntentIdle) {
        // Paid auto selection is never taken over. The live session counts only if it is running,
        // verified, on the same node and protocol, and its verified profile text equals the
        // entry's. The snapshot is read again after borrowing that profile, so a session replaced
        // in between fails. Example: a JP entry with id "n7" accepts "JP" or "n7". "auto" is
        // accepted only for an HK entry.
        if ("auto".equals(selection) && memberEntitled()) {
            return false;
        }
        boolean bridgeClosed = closed;
        boolean permissionPending = permissionInFlight;
        boolean bridgeBusy = busy();
        boolean verifiedLease = false;
        if (selectionIntentIdle && !managedSync.closed && !managedSync.loading
                && currentConnectionVerified() && entry != null) {
            String publicId = entry.publicId;
            String entryProtocol = entry.protocol;
            String profile = entry.profile.toString();
            if (((SingBoxVpnCore) core).available && publicId != null && !publicId.isEmpty()
                    && profile != null) {
                JSONObject session = SsVpnService.sessionSnapshot();
                long sessionId = session.optLong("sessionId", 0L);
                if (sessionId > 0L && session.optBoolean("running", false)
                        && session.optBoolean("verified", false)
                        && publicId.equals(session.optString("publicNodeId", ""))
                        && entryProtocol.equals(session.optString("protocol", ""))) {
                    String verifiedProfile = SsVpnService.borrowVerifiedProfile(sessionId);
                    if (verifiedProfile != null && profile.equals(verifiedProfile)) {
                        JSONObject recheck = SsVpnService.sessionSnapshot();
                        verifiedLease = sessionId == recheck.optLong("sessionId", 0L)
                                && recheck.optBoolean("running", false)
                                && recheck.optBoolean("verified", false)
                                && publicId.equals(recheck.optString("publicNodeId", ""))
                                && entryProtocol.equals(recheck.optString("protocol", ""));
                    }
                }
            }
        }
        boolean syncPending = pendingManagedConnect || managedLoading;
        String entryCountry = entry == null ? "" : entry.countryCode;
        String entryId = entry == null ? "" : entry.publicId;
        String liveNodeId = SsVpnService.sessionSnapshot().optString("publicNodeId", "");
        return !bridgeClosed && !permissionPending && !bridgeBusy && verifiedLease && !syncPending
                && "tunnel_up".equals(state) && "".equals(error) && entry != null
                && !entryCountry.isEmpty() && entryId != null && !entryId.isEmpty()
                && entryId.equals(liveNodeId)
                && ("auto".equals(selection) && "HK".equals(entryCountry)
                || entryCountry.equals(selection) || entryId.equals(selection));
    }

    /**
     * Runs only for auto selection while idle, not switching and not testing.
     * refreshManaged(false) then adopts or fetches the target profile. Re-entering the bridge lock
     * is allowed because Java monitors are reentrant.
     */
    public final void refreshIdleAutoPreselection() {
        if (closed
                || !"auto".equals(nodeSelection.preferredId)
                || SsVpnService.isRunning()
                || permissionInFlight
                || modeSwitch != null
                || busy()
                || "testing".equals(preselection.snapshot().state)) {
            return;
        }
        synchronized (preselection) {
        }
        synchronized (this) {
            refreshManaged(false);
        }
    }

    // --- Bridge-owned mode switching -------------------------------------

    public final boolean validGameSelection(String mode) {
        // Non-game modes always pass. A failed validation sets a filtered game_selection_ error
        // and publishes it, and the caller then returns status unchanged.
        if (!"game".equals(mode)) {
            return true;
        }
        try {
            GameRoutingSelection.load(activity).validate(activity);
            return true;
        } catch (Exception e) {
            String message = e.getMessage();
            error = message == null
                    || !message.matches("game_selection_(invalid|empty|self_excluded|uninstalled|shared_uid|save_failed|busy)")
                    ? "game_selection_invalid" : message;
            publish();
            return false;
        }
    }

    /**
     * A free game switch needs a cached, currently usable entry for the very node the session
     * runs, with no sync in progress.
     */
    public final boolean gameLeaseValid(String nodeId) {
        ManagedNodeRepository.Entry entry = managedNodes.entry();
        return !managedLoading && entry != null
                && entry.usable(System.currentTimeMillis())
                && entry.publicId.equals(nodeId);
    }

    /**
     * A non-negative paidRevision marks an operation from a paid session. It stays valid only
     * while revision, revocation epoch, paid decision, lease deadline and session expiry all still
     * hold. Every switch also needs to be current and not ended, the generation unchanged, the
     * same network epoch and an unexpired deadline. Game switches additionally need VPN consent.
     */
    public final boolean modeSwitchValid(ModeSwitchOperation operation) {
        if (operation.paidRevision >= 0L) {
            long now = SystemClock.elapsedRealtime();
            if (operation.paidRevision != AccountSessionStore.REVISION.get()
                    || operation.paidRevocationEpoch != SsVpnService.paidRevocationEpoch.get()
                    || AccountMembershipState.decision(operation.paidRevision, now) != 2
                    || now >= operation.paidLeaseDeadline
                    || System.currentTimeMillis() >= operation.paidSessionExpiry) {
                return false;
            }
        } else if (managedNodes.entry() == null
                || operation.gameSelection != null
                && !gameLeaseValid(operation.sourcePublicNodeId)) {
            return false;
        }
        return (operation.gameSelection == null || VpnService.prepare(activity) == null)
                && modeSwitch == operation
                && !closed
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && !operation.ended
                && generation == (operation.restartGeneration == 0L
                ? operation.generation : operation.restartGeneration)
                && preselectionNetwork.snapshot.epoch == operation.networkEpoch
                && monotonicMillis() < operation.deadline;
    }

    /**
     * The identity guard makes late timers and continuations of an older switch do nothing. A game
     * switch failing without a forced stop clears the error when its source session is still
     * running, verified and consented. A forced stop bumps the generation, cancels the session and
     * stops the core on the worker.
     */
    public final void finishModeSwitch(ModeSwitchOperation operation, String failureCode, boolean forceStop) {
        if (modeSwitch != operation) {
            return;
        }
        if (operation.gameSelection != null) {
            gameRoutingError = failureCode;
        }
        operation.ended = true;
        modeSwitch = null;
        ScheduledFuture<?> deadline = modeSwitchDeadline;
        if (deadline != null) {
            deadline.cancel(false);
        }
        modeSwitchState = failureCode.isEmpty() ? "idle" : "failed";
        error = failureCode;
        if (operation.gameSelection != null && !forceStop) {
            // A failed game switch leaves the source session usable.
            if (SsVpnService.isRunning() && SsVpnService.internetVerified()
                    && SsVpnService.sessionSnapshot().optLong("sessionId", 0L)
                    == operation.sourceSessionId
                    && VpnService.prepare(activity) == null) {
                error = "";
            }
        }
        if (forceStop) {
            generation++;
            ((SingBoxVpnCore) core).cancelSession();
            state = "error";
            worker.execute(new VpnBridgeCallbackTask(this, 0));
        } else {
            state = SsVpnService.isRunning() ? "tunnel_up" : "disconnected";
        }
        publish();
    }

    /**
     * Runs on the connection worker. Routing is prepared outside the lock, then validated. The old
     * session is stopped and validity re-checked, then the prepared routing is started and
     * validity checked once more. A new running session leads to verifying, and onCoreState
     * completes the switch when it is verified. The prepared routing is cleared on every exit.
     */
    public final void executeModeSwitch(ModeSwitchOperation operation) {
        VpnCore.PreparedRouting prepared = null;
        try {
            prepared = core.prepareModeSwitch(activity.getApplicationContext(),
                    operation.target, operation.gameSelection);
            synchronized (this) {
                if (!modeSwitchValid(operation)) {
                    if (modeSwitch == operation) {
                        finishModeSwitch(operation, "mode_switch_cancelled", false);
                    }
                    return;
                }
                // The prepared routing must come from the same session the switch began on, and
                // that session must still be live and verified. Otherwise nothing is stopped.
                if (prepared.sourceSessionId != operation.sourceSessionId
                        || SsVpnService.sessionSnapshot().optLong("sessionId", 0L)
                        != operation.sourceSessionId
                        || !SsVpnService.internetVerified()) {
                    finishModeSwitch(operation, "mode_session_changed", false);
                    return;
                }
                if (operation.gameSelection != null) {
                    // A paid game switch may only reuse the session's own paid grant for the same
                    // node. A mismatch throws and maps to mode_precheck_failed before anything is
                    // stopped.
                    if (operation.paidRevision >= 0L) {
                        // Only the session's own paid authorization may be reused.
                        if (prepared.paidGrant == null || !prepared.paidGrant.current()
                                || prepared.paidGrant.identity.revision
                                != operation.paidRevision
                                || !operation.sourcePublicNodeId.equals(
                                prepared.nodeId)) {
                            throw new IllegalStateException("paid_authorization_expired");
                        }
                    }
                    if (!operation.gameSelection.sameAs(prepared.gameSelection)) {
                        throw new IllegalStateException("game_selection_invalid");
                    }
                    operation.gameSelection.validate(activity);
                    if (!modeSwitchValid(operation)) {
                        finishModeSwitch(operation, "mode_switch_cancelled", false);
                        return;
                    }
                    // A game switch bumps the generation only now. modeSwitchValid then accepts
                    // just this restart generation.
                    operation.restartGeneration = ++generation;
                    invalidateManualPreparation();
                }
                // Only routing-mode switches persist the mode. Game switches already saved their
                // selection in setGameRouting.
                if (operation.gameSelection == null && !activity.getSharedPreferences(
                        "vpn-routing", Context.MODE_PRIVATE).edit()
                        .putString("mode", operation.target).commit()) {
                    finishModeSwitch(operation, "mode_persistence_failed", false);
                    return;
                }
                requestedMode = operation.target;
                // The current session is stopped and restarted with the prepared routing.
                operation.stopped = true;
                modeSwitchState = "stopping";
                state = "connecting";
                connectionRequested = true;
                observedSessionId = 0L;
                error = "";
                publish();
            }
            core.stop("mode_switch");
            synchronized (this) {
                if (!modeSwitchValid(operation)) {
                    if (modeSwitch == operation) {
                        finishModeSwitch(operation, "mode_switch_cancelled", true);
                    }
                    return;
                }
                modeSwitchState = "starting";
                publish();
            }
            core.startPrepared(activity.getApplicationContext(), prepared,
                    new SsVpnPlatformSupplier(this, operation, 3));
            synchronized (this) {
                if (!modeSwitchValid(operation)) {
                    if (modeSwitch == operation) {
                        finishModeSwitch(operation, "mode_switch_cancelled", true);
                    }
                    return;
                }
                // The restart counts only if a non-zero session id different from the source is
                // running. Anything else fails the switch as mode_start_failed with a forced stop.
                operation.sessionId = SsVpnService.sessionSnapshot()
                        .optLong("sessionId", 0L);
                observedSessionId = operation.sessionId;
                if (operation.sessionId != 0L
                        && operation.sessionId != operation.sourceSessionId
                        && SsVpnService.isRunning()) {
                    modeSwitchState = "verifying";
                    state = "tunnel_up";
                    error = "";
                    publish();
                    onCoreState();
                    return;
                }
                finishModeSwitch(operation, "mode_start_failed", true);
            }
        } catch (Exception | LinkageError failure) {
            synchronized (this) {
                if (modeSwitch == operation) {
                    // Failure codes depend on progress. Before stopping it is
                    // mode_precheck_failed. While stopping it is stop_failed. While starting it is
                    // mode_start_failed, or permission_required when the latest startup reported
                    // that code.
                    String failureCode = "mode_precheck_failed";
                    if (operation.stopped) {
                        failureCode = "stopping".equals(modeSwitchState)
                                ? "stop_failed" : "mode_start_failed";
                        SafeVpnDiagnostic.Startup latestStartup = SsVpnService.latestStartup;
                        String startupFailureCode =
                                latestStartup == null ? "" : latestStartup.failureCode;
                        if ("permission_required".equals(startupFailureCode)) {
                            failureCode = "permission_required";
                        }
                    }
                    finishModeSwitch(operation, failureCode,
                            operation.stopped);
                }
            }
        } finally {
            if (prepared != null) {
                prepared.clear();
            }
        }
    }

    /**
     * Reads stored route hints from the v1 key of vpn-route-hints. The empty string is returned
     * when nothing was stored.
     */
    public static final class RouteHintStorage implements RecentRouteHints.Storage {
        public final SharedPreferences preferences;

        public RouteHintStorage(MainActivity activity) {
            preferences = activity.getSharedPreferences("vpn-route-hints", Context.MODE_PRIVATE);
        }

        @Override
        public final String read() {
            return preferences.getString("v1", "");
        }
    }
}
