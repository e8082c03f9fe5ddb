/*
 * Keeps at most one failure record per node id in private SharedPreferences, spreading each record
 * over five keys named "node.<id>.<field>". read rebuilds a record only when all five keys are
 * present. write schedules removal of stale and excess records of other nodes in the same editor
 * that stores the new record, so one commit applies both. If the preferences could not be opened
 * or a preference call throws, read returns null, write returns false and remove does nothing.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AndroidPersistentFailureStorage implements PersistentFailureHistory.Storage {
    private static final String PREFS = "vpn_health_candidate";
    private static final int MAX_RECORDS = 128;
    private final SharedPreferences preferences;

    /**
     * If the store cannot be opened, preferences stays null, and every method below checks for
     * that first instead of throwing.
     */
    AndroidPersistentFailureStorage(Context context) {
        SharedPreferences value = null;
        if (context != null) {
            try { value = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
            catch (RuntimeException ignored) {}
        }
        preferences = value;
    }

    private String key(String id, String name) { return "node." + id + "." + name; }

    @Override public PersistentFailureHistory.Stored read(String nodeId) {
        if (preferences == null) return null;
        try {
            String boot = preferences.getString(key(nodeId, "boot"), null);
            String network = preferences.getString(key(nodeId, "network"), null);
            String mode = preferences.getString(key(nodeId, "mode"), null);
            String code = preferences.getString(key(nodeId, "code"), null);
            long at = preferences.getLong(key(nodeId, "at"), -1L);
            // A partial record, such as one missing its code or with a negative time, is treated
            // as absent.
            if (boot == null || network == null || mode == null || code == null || at < 0L) return null;
            return new PersistentFailureHistory.Stored(new PersistentFailureHistory.Scope(boot, network, mode), at, code);
        } catch (RuntimeException ignored) { return null; }
    }

    @Override public boolean write(String nodeId, PersistentFailureHistory.Stored value) {
        if (preferences == null || value == null) return false;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // prune runs before the puts on the same editor; its removals never touch this node's
            // keys because its own time key is skipped.
            editor = prune(editor, nodeId, value);
            editor.putString(key(nodeId, "boot"), value.scope.boot);
            editor.putString(key(nodeId, "network"), value.scope.network);
            editor.putString(key(nodeId, "mode"), value.scope.mode);
            editor.putString(key(nodeId, "code"), value.code);
            editor.putLong(key(nodeId, "at"), value.at);
            // commit writes synchronously and reports whether the changes were persisted, and that
            // result is returned to the caller.
            return editor.commit();
        } catch (RuntimeException ignored) { return false; }
    }

    // Keeps only other records from the same boot that are at most five minutes older, capped in count.
    private SharedPreferences.Editor prune(SharedPreferences.Editor editor, String nodeId,
            PersistentFailureHistory.Stored value) {
        List<String> retained = new ArrayList<>();
        Map<String, ?> all = preferences.getAll();
        String current = key(nodeId, "at");
        for (String key : all.keySet()) {
            if (!key.startsWith("node.") || !key.endsWith(".at") || key.equals(current)) continue;
            // Dropping the trailing "at" leaves the record prefix, so "node.a.at" becomes
            // "node.a.", to which field names are appended.
            String prefix = key.substring(0, key.length() - 2);
            Object atObject = all.get(key);
            Object bootObject = all.get(prefix + "boot");
            // Removes records with a non-long time, another boot, a time after the new one, or an
            // age of TTL_MS or more.
            if (!(atObject instanceof Long) || !value.scope.boot.equals(bootObject)
                    || (Long) atObject > value.at
                    || value.at - (Long) atObject >= PersistentFailureHistory.TTL_MS) removeFields(editor, prefix);
            else retained.add(key);
        }
        // Sorting by time ascending puts the oldest retained records first for the cap below.
        retained.sort((left, right) ->
                Long.compare((Long) all.get(left), (Long) all.get(right)));
        // Removes the oldest (size - 127) records to leave room for the new one: with 130
        // retained, indices 0 to 2 go, leaving 127 others plus this node, 128 in all; with 127 or
        // fewer, nothing is removed.
        for (int index = 0; index <= retained.size() - MAX_RECORDS; index++) {
            removeFields(editor, retained.get(index).substring(0, retained.get(index).length() - 2));
        }
        return editor;
    }

    private void removeFields(SharedPreferences.Editor editor, String prefix) {
        String[] names = {"boot", "network", "mode", "code", "at"};
        for (String name : names) editor.remove(prefix + name);
    }

    /**
     * Clears this node's five keys in one commit; an unopened store or a thrown exception leaves
     * the record in place without any signal.
     */
    @Override public void remove(String nodeId) {
        if (preferences == null) return;
        try {
            preferences.edit()
                    .remove(key(nodeId, "boot")).remove(key(nodeId, "network"))
                    .remove(key(nodeId, "mode")).remove(key(nodeId, "code"))
                    .remove(key(nodeId, "at"))
                    .commit();
        } catch (RuntimeException ignored) {}
    }
}
