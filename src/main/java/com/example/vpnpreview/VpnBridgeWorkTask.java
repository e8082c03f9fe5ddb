/*
 * Runs one of three jobs chosen by kind, casting the untyped fields per kind. Kind 0 copies the
 * exit IPv4 to the clipboard and confirms it by reading it back, leaving the result in a shared
 * one-element array. Kind 1 probes one paid region's lines over TCP until one succeeds and records
 * the measurement. Any other kind, including 2 from the first constructor, hands a finished
 * account operation to its bridge only if that work is still current.
 */
package com.example.vpnpreview;

import android.content.ClipData;
import android.content.ClipboardManager;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class VpnBridgeWorkTask implements Runnable { public final int kind; public final Object first, second, third, fourth;
    /**
     * This constructor stores the error in third and the result in fourth, the reverse of its
     * parameter order.
     */
    public VpnBridgeWorkTask(NativeAccountBridge bridge, NativeAccountBridge.Work work, JSONObject result, String error) { kind = 2; first = bridge; second = work; fourth = result; third = error; }
    public VpnBridgeWorkTask(Object first, Object second, Object third, Object fourth, int kind) { this.kind = kind; this.first = first; this.second = second; this.third = third; this.fourth = fourth; }
    @Override public void run() { switch (kind) { case 0 -> {
        NativeVpnBridge bridge = (NativeVpnBridge) first; boolean[] confirmed = (boolean[]) second; String expected = (String) third; ClipboardManager clipboard = (ClipboardManager) fourth;
        // Nothing is copied unless the tunnel is up, verified and no mode switch runs;
        // confirmed[0] is then left unchanged.
        if (bridge.closed || bridge.modeSwitch != null || !SsVpnService.isRunning() || !SsVpnService.internetVerified()) { return; }
        IpQueryState query = bridge.ipQuery;
        boolean copied;
        // Holding the query lock keeps ipv4 consistent with the copyError check; a non-empty error
        // means no copy and false.
        synchronized (query) { if (!query.copyError(expected).isEmpty()) { copied = false; } else { String expectedValue = query.ipv4;
            clipboard.setPrimaryClip(ClipData.newPlainText("示例应用出口IPv4", expectedValue));
            ClipData clip = clipboard.getPrimaryClip();
            // Reading the clip back confirms the write; a mismatch throws instead of reporting
            // false.
            if (clip == null || clip.getItemCount() != 1 || !expectedValue.contentEquals(clip.getItemAt(0).getText())) { throw new IllegalStateException("clipboard_not_confirmed"); }
            copied = true; }
        }
        confirmed[0] = copied;
    } case 1 -> {
        ManagedNodeSynchronizer synchronizer = (ManagedNodeSynchronizer) first;
        Map.Entry<String, List<PaidLineList.Line>> region = (Map.Entry<String, List<PaidLineList.Line>>) second;
        ManagedNodeSynchronizer.PaidProbe work = (ManagedNodeSynchronizer.PaidProbe) third;
        PreselectionNetwork.Snapshot current = (PreselectionNetwork.Snapshot) fourth; String regionId = region.getKey();
        // Starts as "failed" with 0, so a region with no eligible line, or no network, is recorded
        // as failed.
        ManagedNodeSynchronizer.ProbeMeasurement measurement = new ManagedNodeSynchronizer.ProbeMeasurement(
                regionId, "failed", 0, Instant.now().toString());
        for (PaidLineList.Line line : region.getValue()) {
            // A superseded probe stops at once and records nothing for this region.
            if (!synchronizer.paidProbeCurrent(work)) { return; }
            long timeMs = System.currentTimeMillis();
            if (!PaidLineDirectory.eligible(line, timeMs)) { continue; }
            if (current.network == null) { continue; }
            measurement = ManagedNodeSynchronizer.measureTcp(current.network, new ManagedNodeSynchronizer.Endpoint(
                    regionId, line.id, line.port, line.server));
            // The first successful line wins and later lines are not tried; if none succeed, the
            // last attempted line's measurement is kept.
            if ("success".equals(measurement.state)) { work.succeededEndpoints.put(regionId, line); break; }
        }
        // Checked again after the slow TCP probes, so a probe cancelled meanwhile does not write
        // readings or notify.
        if (!synchronizer.paidProbeCurrent(work)) { return; }
        work.readings.put(regionId, measurement);
        synchronizer.notifyListeners();
    } default -> {
        NativeAccountBridge bridge = (NativeAccountBridge) first; NativeAccountBridge.Work work = (NativeAccountBridge.Work) second;
        JSONObject result = (JSONObject) fourth; String error = (String) third;
        // Drops the result when a newer work replaced it for this operation or the bridge epoch
        // moved on.
        if (bridge.operations.get(work.operation) != work || work.epoch != bridge.epoch) {
            return;
        }
        // The recovery code is only kept for a resumed bridge in the same recovery epoch.
        if ((!bridge.resumed || work.recoveryEpoch != bridge.recoveryEpoch) && result != null) { result.remove("recoveryCode"); }
        // completed is set before deliver so the bridge sees a finished work.
        work.result = result; work.error = error; work.completed = true; bridge.deliver(work);
    }
    } }
}
