/*
 * Keeps one account session in a no-backup file, read and written through the node repository's
 * secret helpers, and tears down membership-derived state whenever that session changes. A read
 * passes a 2048-character cap, a strict JSON check and field validation; any failure, checked or
 * not, escapes unchecked. A save or matching clear writes or deletes the file first, then runs
 * three independent cleanups, bumps REVISION, drops the published membership snapshot, notifies
 * its listeners and tells SsVpnService the paid revision is stale. That order means listeners
 * always see the new file and an empty snapshot.
 */
package com.example.vpnpreview;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountSessionStore {
    /**
     * getAndIncrement hands invalidatePaidRevision the value before the increment, so the first
     * session change reports revision 0.
     */
    public static final AtomicLong REVISION = new AtomicLong();

    public static final class Session {
        public final String token;
        public final long expiresAtMs;
        public final String accountId;

        public Session(long expiresAtMs, String token, String accountId) {
            this.token = token;
            this.expiresAtMs = expiresAtMs;
            this.accountId = accountId;
        }
    }

    public final Context context;
    public final ManagedNodeRepository repository;

    public AccountSessionStore(Context context) {
        this.context = context.getApplicationContext();
        repository = new ManagedNodeRepository(this.context);
    }

    public final Session read() {
        try {
            File file = new File(context.getNoBackupFilesDir(), "account-session-v1.bin");
            // A missing file means signed out and yields null rather than an error.
            if (!file.isFile()) return null;
            String text = repository.readSecret(file);
            // The text is checked against a 2048-character cap before the strict check and the
            // JSON parse run.
            AccountApiClient.require(text.length() <= 2048);
            new ManagedNodeRepository.StrictJson(text).check();
            return parse(new JSONObject(text));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final void save(Session session) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Context application = context;
        // The file is written before any cleanup; if writing throws, no cleanup, revision bump or
        // notification happens.
        repository.writeSecret("account-session-v1.bin", new JSONObject()
                .put("token", session.token)
                .put("expiresAtMs", session.expiresAtMs)
                .put("accountId", session.accountId)
                .toString());
        // Each cleanup has its own try, so a RuntimeException in one still lets the others and the
        // revision bump run.
        try {
            MembershipSkinCache.clear(application);
        } catch (RuntimeException ignored) {
            // Cache cleanup is best effort.
        }
        try {
            PaidLineDirectory.clearForNonMember(application);
        } catch (RuntimeException ignored) {
            // Paid-line cleanup is best effort.
        }
        try {
            PaidCountryPref.clearAll(application);
        } catch (RuntimeException ignored) {
            // Preference cleanup is best effort.
        }
        long revision = REVISION.getAndIncrement();
        // With the snapshot gone, decision returns 0 and isExpired false for every revision until
        // a new snapshot is stored.
        AccountMembershipState.value = null;
        AccountMembershipState.notifyListeners();
        SsVpnService.invalidatePaidRevision("account_session_changed", revision);
    }

    public final Session valid() {
        Session session = read();
        // The boundary counts as expired: with expiresAtMs 1000 and a clock reading 1000, null is
        // returned.
        return session == null || session.expiresAtMs <= System.currentTimeMillis() ? null : session;
    }

    public final void clearMatching(Session expected, String reason) {
        try {
            Context application = context;
            Session current = read();
            // Only the exact stored session is removed. A null expected value, a missing file, or
            // a differing account or token leaves everything untouched, so a session saved in
            // between is kept.
            if (expected == null || current == null
                    || !current.accountId.equals(expected.accountId)
                    || !current.token.equals(expected.token)) return;
            File file = new File(application.getNoBackupFilesDir(), "account-session-v1.bin");
            // A file that is already gone is accepted; only a failed delete is reported.
            if (file.exists() && !file.delete()) {
                // The stored session could not be removed.
                throw new AccountApiClient.Failure("ACCOUNT_STORAGE_UNAVAILABLE");
            }
            try {
                MembershipSkinCache.clear(application);
            } catch (RuntimeException ignored) {
                // Cache cleanup is best effort.
            }
            try {
                PaidLineDirectory.clearForNonMember(application);
            } catch (RuntimeException ignored) {
                // Paid-line cleanup is best effort.
            }
            try {
                PaidCountryPref.clearAll(application);
            } catch (RuntimeException ignored) {
                // Preference cleanup is best effort.
            }
            // An empty reason falls back to the same reason string that save uses.
            String changeReason = reason.isEmpty() ? "account_session_changed" : reason;
            long revision = REVISION.getAndIncrement();
            AccountMembershipState.value = null;
            AccountMembershipState.notifyListeners();
            SsVpnService.invalidatePaidRevision(changeReason, revision);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static Session parse(JSONObject json) throws AccountApiClient.Failure, JSONException {
        // The token must be 43 characters of letters, digits, '_' or '-', and the account id must
        // be "acct_" plus 32 lowercase hex digits, which is 5 + 32 = 37 characters.
        String token = AccountApiClient.text(json, "token", 43, 43);
        String accountId = AccountApiClient.text(json, "accountId", 37, 37);
        AccountApiClient.require(token.matches("[A-Za-z0-9_-]{43}")
                && accountId.matches("acct_[a-f0-9]{32}"));
        // expiresAtMs is accepted only within 1 to 9007199254740991.
        return new Session(AccountApiClient.number(json, "expiresAtMs", 1L, 9007199254740991L), token, accountId);
    }

    // Rethrows any failure, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
