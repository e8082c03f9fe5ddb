/*
 * Holds a recovery code the server issued (at register or recovery_generate) until the page
 * confirms that the user saved it. One no-backup file per username, written through the node
 * repository's secret helpers, keeps the code with the account it belongs to and a version id.
 * recovery_status tells whether a code waits, recovery_view shows it to the signed-in owner, and
 * recovery_saved drops it once the version the page showed is confirmed. Only the account whose
 * session stored a code can see it.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class PendingRecoveryStore {
    public final Context context;
    public final ManagedNodeRepository repository;

    public PendingRecoveryStore(Context context, ManagedNodeRepository repository) {
        this.context = context.getApplicationContext();
        this.repository = repository;
    }

    /** The file of one username; usernames differing only in case share it. */
    public File file(String username) {
        return new File(context.getNoBackupFilesDir(),
                "account-recovery-" + username.toLowerCase(Locale.ROOT) + ".bin");
    }

    /**
     * Stores a new code for the session's account under a fresh version, replacing any older one.
     * Any exception means nothing usable was stored.
     */
    public void issue(AccountSessionStore.Session session, String recoveryCode, JSONObject account)
            throws Exception {
        AccountApiClient.require(session != null && recoveryCode.matches("[A-Z2-7]{32}"));
        String username = account.getString("username");
        repository.writeSecret(file(username).getName(), new JSONObject()
                .put("username", username)
                .put("publicUid", account.getString("publicUid"))
                .put("accountId", session.accountId)
                .put("code", recoveryCode)
                .put("version", UUID.randomUUID().toString())
                .toString());
    }

    /**
     * recovery_view answers {recoveryCode, version}; recovery_status and recovery_saved answer
     * {pending, version}, saved after deleting the code whose version it names.
     */
    public JSONObject access(AccountSessionStore.Session session, String operation,
            JSONObject payload) throws AccountApiClient.Failure, JSONException {
        String username = payload.getString("username");
        JSONObject record = record(session, username, payload.getString("publicUid"));
        if ("recovery_view".equals(operation)) {
            if (record == null) throw new AccountApiClient.Failure("ACCOUNT_SESSION_INVALID");
            return new JSONObject().put("recoveryCode", record.getString("code"))
                    .put("version", record.getString("version"));
        }
        if ("recovery_saved".equals(operation) && record != null
                && record.getString("version").equals(payload.getString("version"))) {
            File stored = file(username);
            new AtomicFile(stored).delete();
            if (stored.exists()) throw new AccountApiClient.Failure("ACCOUNT_STORAGE_UNAVAILABLE");
            record = null;
        }
        return new JSONObject().put("pending", record != null)
                .put("version", record == null ? JSONObject.NULL : record.getString("version"));
    }

    /**
     * The stored record when it belongs to this username, public id and the session's account;
     * null without a session or file, or for another account.
     */
    private JSONObject record(AccountSessionStore.Session session, String username,
            String publicUid) throws AccountApiClient.Failure {
        File stored = file(username);
        if (session == null || !stored.isFile()) return null;
        JSONObject value;
        try {
            String text = repository.readSecret(stored);
            new ManagedNodeRepository.StrictJson(text).check();
            value = new JSONObject(text);
            AccountApiClient.require(value.getString("code").matches("[A-Z2-7]{32}")
                    && MembershipPolicy.uuid(value.getString("version")));
        } catch (Exception unreadable) {
            throw new AccountApiClient.Failure("ACCOUNT_STORAGE_UNAVAILABLE");
        }
        return username.equals(value.optString("username"))
                && publicUid.equals(value.optString("publicUid"))
                && session.accountId.equals(value.optString("accountId")) ? value : null;
    }
}
