/*
 * Runnable for four jobs picked by its constructor: kind 0 sends a bookmark to the page, kind 1
 * runs one TCP probe for ManagedNodeSynchronizer, kind 2 starts a membership operation on the
 * bridge's worker, and kind 3 delivers that operation's outcome on the UI thread. Kind 2 builds
 * the kind-3 task itself, so each operation it submits reports back through one.
 */
package com.example.vpnpreview;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    public final int kind;
    /**
     * The general fields are reused per kind: kind 2 keeps the operation name in extra and the
     * request body in other, while kind 3 keeps the Work in other, the error in text and the
     * result in extra.
     */
    public final Object target;
    public final Object other;
    public final Object extra;
    public final long epoch;
    public final String text;

    public MainActivityTask(MainActivity activity, BrowserControlSession session, long epoch, String title, String url) {
        this.kind = 0;
        this.target = activity;
        this.other = session;
        this.epoch = epoch;
        this.text = title;
        this.extra = url;
    }

    public MainActivityTask(ManagedNodeSynchronizer synchronizer, long epoch, android.net.Network network, ManagedNodeSynchronizer.Endpoint endpoint, String key) {
        this.kind = 1;
        this.target = synchronizer;
        this.epoch = epoch;
        this.other = network;
        this.extra = endpoint;
        this.text = key;
    }

    public MainActivityTask(NativeMembershipBridge bridge, NativeMembershipBridge.Work work, String error, long accountRevision, org.json.JSONObject result) {
        this.kind = 3;
        this.target = bridge;
        this.other = work;
        this.text = error;
        this.epoch = accountRevision;
        this.extra = result;
    }

    public MainActivityTask(NativeMembershipBridge bridge, String id, String operation, org.json.JSONObject body, long accountRevision) {
        this.kind = 2;
        this.target = bridge;
        this.text = id;
        this.extra = operation;
        this.other = body;
        this.epoch = accountRevision;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) target;
                BrowserControlSession session = (BrowserControlSession) other;
                long epoch = this.epoch;
                String title = this.text;
                String url = (String) extra;
                if (!activity.inlineShellReady()
                        || !session.bookmarkCurrent(activity, epoch, android.os.SystemClock.elapsedRealtime())) {
                    return;
                }
                String receipt;
                try {
                    receipt = new JSONObject().put("title", title).put("url", url).toString();
                } catch (org.json.JSONException e) {
                    session.completeBookmark(activity, epoch, android.os.SystemClock.elapsedRealtime(),
                            false, "invalid_bookmark");
                    return;
                }
                // The receipt is embedded as a quoted JavaScript string, with U+2028 and U+2029
                // also escaped since they can break a string literal; if add throws, the page
                // still returns a module_unavailable receipt.
                String script = "(()=>{try{return JSON.stringify(window.XiaoyaoBrowserBookmarks.add("
                        + JSONObject.quote(receipt).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
                        + "))}catch(e){return JSON.stringify({ok:false,error:'module_unavailable'})}})()";
                activity.webView.evaluateJavascript(script, new JsResultCallback(activity, session, epoch, 1));
            }
            case 1 -> {
                ManagedNodeSynchronizer synchronizer = (ManagedNodeSynchronizer) target;
                long epoch = this.epoch;
                android.net.Network network = (android.net.Network) other;
                ManagedNodeSynchronizer.Endpoint endpoint = (ManagedNodeSynchronizer.Endpoint) extra;
                String key = this.text;
                // The closed flag and probe generation are checked both before and after the
                // blocking measureTcp call, so a result from a superseded probe round is never
                // stored or announced.
                if (!synchronizer.closed && synchronizer.probeGen.get() == epoch) {
                    ManagedNodeSynchronizer.ProbeMeasurement result = ManagedNodeSynchronizer.measureTcp(network, endpoint);
                    if (!synchronizer.closed && synchronizer.probeGen.get() == epoch) {
                        synchronizer.probeResults.put(key, result);
                        synchronizer.notifyListeners();
                    }
                }
            }
            case 2 -> {
                NativeMembershipBridge bridge = (NativeMembershipBridge) target;
                String id = this.text;
                String operation = (String) extra;
                org.json.JSONObject body = (org.json.JSONObject) other;
                long epoch = this.epoch;
                java.util.HashMap<String, NativeMembershipBridge.Work> active = bridge.operations;
                java.util.AbstractCollection<String> ids = bridge.seen;
                // Ids already seen are dropped, making a resent request with the same id a no-op.
                if (!bridge.live() || ids.contains(id)) {
                    return;
                }
                if (epoch != AccountSessionStore.REVISION.get()) {
                    bridge.publish(id, "membership_account_changed", null);
                    return;
                }
                ids.add(id);
                // The id is recorded before the busy check, so a request refused as busy is
                // ignored if resent with the same id; the set keeps at most 128 ids by evicting
                // the first one its iterator yields.
                if (ids.size() > 128) ids.remove(ids.iterator().next());
                // At most one Work per operation name and four in total; for example, a fifth
                // distinct operation is refused with membership_busy.
                if (active.containsKey(operation) || active.size() >= 4) {
                    bridge.publish(id, "membership_busy", null);
                    return;
                }
                NativeMembershipBridge.Work work = new NativeMembershipBridge.Work(
                        id, operation, bridge.epoch, epoch, new MembershipApiClient(bridge.activity));
                // Every operation except skin_set adds to PAYMENT_REQUESTS; skin_set instead sets
                // its payment reservation to false.
                if ("skin_set".equals(operation)) work.paymentReservation.set(false);
                else AccountIdentityLock.PAYMENT_REQUESTS.incrementAndGet();
                active.put(operation, work);
                try {
                    // perform runs on the worker thread; a client failure keeps its code, other
                    // exception types are mapped to an error code, and the outcome is posted back
                    // as a kind-3 task through runOnUiThread, wrapped by busy.
                    work.future = bridge.worker.submit(() -> {
                        String error = null; org.json.JSONObject result = null;
                        try { result = work.client.perform(epoch, id, operation, body); }
                        catch (MembershipApiClient.Failure e) { error = e.code; }
                        catch (IllegalArgumentException e) { error = "membership_invalid_request"; }
                        catch (Throwable e) { error = "membership_unavailable"; }
                        MainActivityTask callback = new MainActivityTask(bridge, work, error, epoch, result);
                        bridge.activity.runOnUiThread(bridge.activity.busy(callback));
                    });
                } catch (java.util.concurrent.RejectedExecutionException e) {
                    // When the worker refuses the job, releasePayment is called and the operation
                    // slot freed before reporting busy.
                    work.releasePayment(); active.remove(operation);
                    bridge.publish(id, "membership_busy", null);
                }
            }
            default -> {
                NativeMembershipBridge bridge = (NativeMembershipBridge) target;
                NativeMembershipBridge.Work work = (NativeMembershipBridge.Work) other;
                String error = this.text;
                long epoch = this.epoch;
                org.json.JSONObject result = (org.json.JSONObject) this.extra;
                java.util.HashMap<String, NativeMembershipBridge.Work> active = bridge.operations;
                String operation = work.operation, id = work.id;
                // A result whose Work no longer owns the operation slot is ignored; otherwise the
                // slot is freed even when the bridge is no longer live.
                if (active.get(operation) != work) return;
                active.remove(operation);
                // Results from an older bridge epoch are dropped without being published.
                if (!bridge.live() || work.epoch != bridge.epoch) return;
                // The page is told of an invalid session only while the account revision is still
                // the one captured at submission.
                if ("membership_account_session_invalid".equals(error)
                        && epoch == AccountSessionStore.REVISION.get()) bridge.evaluate.accept(
                        "window.XiaoyaoAccount&&window.XiaoyaoAccount.onNativeSessionInvalid&&"
                        + "window.XiaoyaoAccount.onNativeSessionInvalid();");
                // Published as membership_account_changed when a success arrives after the
                // revision moved since the Work was created, or an invalid session arrives after
                // it moved since submission.
                if ((error == null && work.accountRevision != AccountSessionStore.REVISION.get())
                        || ("membership_account_session_invalid".equals(error)
                        && epoch != AccountSessionStore.REVISION.get()))
                    bridge.publish(id, "membership_account_changed", null);
                else bridge.publish(id, error, result);
            }
        }
    }
}
