/*
 * Runs one of seven small jobs chosen by the constructor used: each constructor stores a fixed
 * kind code and two kind-specific objects, and run() switches on that code and casts first and
 * second back to the types that constructor took. The jobs are the timing-read deadline, a page
 * state event, an update event, a paid-line retry, a timed worker wrapper, a race cancellation and
 * a UI script.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared runnable for deadline retirement, verification timing, paid-line retry and WebView callback work. */
public final class GoDnsTimingsTask implements Runnable {
  /**
   * Fixed by each constructor, so first and second always hold that constructor's types when run()
   * casts them.
   */
  private final int kind;
  private final Object first;
  private final Object second;

  GoDnsTimingsTask(GoDnsTimings owner, GoDnsTimings.Request request) {
    this.kind = 0;
    this.first = owner;
    this.second = request;
  }

  GoDnsTimingsTask(PaidAccessClient.Identity identity, Context appContext) {
    this.kind = 3;
    this.first = identity;
    this.second = appContext;
  }

  GoDnsTimingsTask(VerificationTimings.Probe probe, Runnable delegate) {
    this.kind = 4;
    this.first = probe;
    this.second = delegate;
  }

  GoDnsTimingsTask(VerificationDnsRace owner, CancellationSignal signal) {
    this.kind = 5;
    this.first = owner;
    this.second = signal;
  }

  GoDnsTimingsTask(NativeUiBridge bridge, String script) {
    this.kind = 6;
    this.first = bridge;
    this.second = script;
  }

  GoDnsTimingsTask(MainActivity activity, String detailJson) {
    this.kind = 1;
    this.first = activity;
    this.second = detailJson;
  }

  GoDnsTimingsTask(NativeUpdateBridge bridge, JSONObject event) {
    this.kind = 2;
    this.first = bridge;
    this.second = event;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> {
        final GoDnsTimings owner = (GoDnsTimings) first;
        final GoDnsTimings.Request request = (GoDnsTimings.Request) second;
        synchronized (owner) {
          // Acts only if the request is still current; a read that already completed or was
          // superseded leaves nothing to retire. Otherwise it drops the request the same way a
          // failed read does, finishing the session for a terminal one.
          if (owner.current == request) {
            owner.current = null;
            owner.known = false;
            final ThreadPoolExecutor reader = owner.executor;
            if (reader != null) reader.remove(request);
            request.cancel();
            if (request.terminal) {
              owner.source = null;
              owner.finished = true;
            }
          }
        }
      }
      case 1 -> {
        final MainActivity activity = (MainActivity) first;
        final String detailJson = (String) second;
        final Runnable idleCheck = activity.launcherIdleCheck;
        final Handler handler = activity.launcherHandler;
        // Skips the work once the activity or its WebView is going away.
        if (activity.webView == null || activity.isDestroyed() || activity.isFinishing()) return;
        if (activity.launcherExit.awaitingIdle()) {
          try {
            // A missing tunnelUp counts as true and unparseable detail skips the check, so only an
            // explicit false re-posts the idle check; removing it first keeps at most one copy
            // pending.
            if (!new JSONObject(detailJson).optBoolean("tunnelUp", true)) {
              handler.removeCallbacks(idleCheck);
              handler.post(idleCheck);
            }
          } catch (JSONException ignored) {
          }
        }
        // detailJson is placed verbatim as the event detail, so it must already be valid JSON.
        activity.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('native-vpn-state',{detail:"
                + detailJson + "}))", null);
      }
      case 2 -> {
        final NativeUpdateBridge bridge = (NativeUpdateBridge) first;
        final JSONObject event = (JSONObject) second;
        if (bridge.closed || bridge.activity.isFinishing() || bridge.activity.isDestroyed()) return;
        // Events wait until the shell is trusted; once it is, the backlog goes out before this
        // event so their order is kept.
        if (!bridge.trustedShell.getAsBoolean()) bridge.queued.add(event);
        else {
          bridge.deliverQueued();
          bridge.dispatch(event);
        }
      }
      case 3 -> {
        final PaidAccessClient.Identity identity = (PaidAccessClient.Identity) first;
        final Context appContext = (Context) second;
        synchronized (PaidAccessClient.class) {
          // Only the retry whose identity revision still equals retryRevision proceeds; any other
          // exits without touching directoryRetry.
          if (PaidAccessClient.retryRevision != identity.revision) return;
          PaidAccessClient.directoryRetry = null;
        }
        // Refreshes only for a still-current identity with no country codes yet, and does so
        // outside the class lock.
        if (identity.current() && PaidLineDirectory.countryCodes(appContext).isEmpty()) {
          new PaidAccessClient(appContext).refreshNow(true);
        }
      }
      case 4 -> {
        final VerificationTimings.Probe probe = (VerificationTimings.Probe) first;
        final Runnable delegate = (Runnable) second;
        probe.mark(VerificationTimings.Phase.run);
        try {
          delegate.run();
        } finally {
          // worker_exit is marked even when the delegate throws.
          probe.mark(VerificationTimings.Phase.worker_exit);
        }
      }
      case 5 -> {
        final VerificationDnsRace race = (VerificationDnsRace) first;
        final CancellationSignal signal = (CancellationSignal) second;
        // Cancels the race first, then the signal.
        race.cancel();
        signal.cancel();
      }
      default -> {
        final NativeUiBridge bridge = (NativeUiBridge) first;
        final String script = (String) second;
        if (bridge.closed || bridge.activity.isFinishing() || bridge.activity.isDestroyed()) return;
        // Scripts arriving while the shell is not trusted are dropped, not queued as in the update
        // branch.
        if (bridge.trustedShell.getAsBoolean()) bridge.evaluate.accept(script);
      }
    }
  }
}
