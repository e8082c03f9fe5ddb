/*
 * Keeps the user's chosen public node, or "auto", together with the last automatically preselected
 * winner. Both are loaded from a Storage once, in the constructor, and written back through
 * remember and rememberWinner. Each value has a state string ("not_saved", "saved", "read_failed",
 * "save_failed") that tells callers whether what they see is persisted. The Android Storage
 * commits synchronously to a private SharedPreferences file. It also shares a process-wide flag:
 * after any failed selection write, the next selection read fails.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;

final class PublicNodeSelectionStore {
    private static final String PREFERENCES = "public_node_selection";
    private static final String KEY = "selected_public_node_id";
    private static final String WINNER_KEY = "last_auto_preselected_id";
    private static final String WINNER_AT_KEY = "last_auto_preselected_at";
    /**
     * Static, so it is shared by every Android-backed store in the process; after a failed or
     * throwing write, later selection reads throw instead of returning a value that may be stale.
     */
    private static volatile boolean androidWriteFailed;
    private final Storage storage;
    /**
     * Stays "auto" when storage holds null, holds an id that is not allowed, or throws on read.
     */
    String preferredId = "auto";
    private String persistenceState = "not_saved";
    private String persistenceError = "";
    /**
     * Empty until a valid id and time pair is read or saved; the id and lastWinnerAt are only ever
     * set together.
     */
    private volatile String lastWinnerId = "";
    volatile String lastWinnerAt = "";
    private volatile String winnerPersistenceState = "not_saved";

    /**
     * The winner methods default to reading nothing and refusing every write, so an implementation
     * with only read and write leaves winner state at "not_saved" or "save_failed".
     */
    interface Storage {
        String read();

        boolean write(String nodeId);

        default String readWinnerId() {
            return null;
        }

        default String readWinnerAt() {
            return null;
        }

        default boolean writeWinner(String nodeId, String observedAt) {
            return false;
        }
    }

    PublicNodeSelectionStore(Context context) {
        this(androidStorage(context));
    }

    /**
     * The selection and the winner are read in separate try blocks, so a failed selection read
     * does not stop the winner from loading. A stored null gives "not_saved" with no error; a
     * non-null id that is not allowed keeps "auto" and sets "invalid_stored_id".
     */
    PublicNodeSelectionStore(Storage storage) {
        this.storage = storage;
        try {
            String stored = storage.read();
            if (allowedSelection(stored)) {
                preferredId = stored;
                persistenceState = "saved";
            } else if (stored != null) {
                persistenceError = "invalid_stored_id";
            }
        } catch (RuntimeException error) {
            persistenceState = "read_failed";
            persistenceError = "selection_read_failed";
        }
        try {
            String winner = storage.readWinnerId();
            String observed = storage.readWinnerAt();
            // Both parts must pass, so a valid id with a missing or unparseable time leaves the
            // winner empty.
            if (PublicTestNodes.allowed(winner) && validObservedAt(observed)) {
                lastWinnerId = winner;
                lastWinnerAt = observed;
                winnerPersistenceState = "saved";
            }
        } catch (RuntimeException ignored) {
            winnerPersistenceState = "read_failed";
        }
    }

    String preferredId() {
        return preferredId;
    }

    String preferredName() {
        return automatic() ? "自动匹配" : PublicTestNodes.displayName(preferredId);
    }

    boolean automatic() {
        return "auto".equals(preferredId);
    }

    /**
     * "auto" passes here but not in PublicTestNodes.allowed, so a winner can never be "auto".
     */
    private static boolean allowedSelection(String nodeId) {
        return "auto".equals(nodeId) || PublicTestNodes.allowed(nodeId);
    }

    String persistenceState() {
        return persistenceState;
    }

    String persistenceError() {
        return persistenceError;
    }

    String lastWinnerId() {
        return lastWinnerId;
    }

    String lastWinnerAt() {
        return lastWinnerAt;
    }

    String winnerPersistenceState() {
        return winnerPersistenceState;
    }

    /**
     * The value must parse with Instant.parse and lie after the epoch; "1970-01-01T00:00:00Z"
     * gives 0 and is rejected, and any parse error also counts as invalid.
     */
    private static boolean validObservedAt(String value) {
        try {
            return value != null && Instant.parse(value).toEpochMilli() > 0L;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Invalid input throws before storage is touched. Memory changes only after storage confirms
     * the write, so a false or throwing write keeps the previous winner and only sets
     * "save_failed".
     */
    void rememberWinner(String nodeId, String observedAt) {
        if (!PublicTestNodes.allowed(nodeId) || !validObservedAt(observedAt)) {
            throw new IllegalArgumentException("public_winner_invalid");
        }
        try {
            if (storage.writeWinner(nodeId, observedAt)) {
                lastWinnerId = nodeId;
                lastWinnerAt = observedAt;
                winnerPersistenceState = "saved";
                return;
            }
        } catch (RuntimeException ignored) {
        }
        winnerPersistenceState = "save_failed";
    }

    /**
     * Unlike rememberWinner, preferredId changes before the write, so after a failed save the new
     * selection still holds in memory while the state reports "save_failed".
     */
    void remember(String nodeId) {
        if (!allowedSelection(nodeId)) throw new IllegalArgumentException("public_node_id_invalid");
        preferredId = nodeId;
        try {
            if (storage.write(nodeId)) {
                persistenceState = "saved";
                persistenceError = "";
                return;
            }
        } catch (RuntimeException ignored) {
        }
        persistenceState = "save_failed";
        persistenceError = "selection_save_failed";
    }

    /**
     * SharedPreferences is fetched lazily from the application context on first use; commit()
     * blocks until the write finishes and returns whether it succeeded.
     */
    private static Storage androidStorage(Context context) {
        return new Storage() {
            private SharedPreferences preferences;

            private SharedPreferences preferences() {
                if (preferences == null) {
                    preferences = context.getApplicationContext()
                            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                }
                return preferences;
            }

            @Override
            public String read() {
                // The constructor catches this and reports "read_failed" instead of trusting a
                // file whose last write failed.
                if (androidWriteFailed) throw new IllegalStateException("selection_read_unconfirmed");
                return preferences().getString(KEY, null);
            }

            @Override
            public boolean write(String nodeId) {
                try {
                    boolean saved = preferences().edit().putString(KEY, nodeId).commit();
                    // A successful commit clears the flag again.
                    androidWriteFailed = !saved;
                    return saved;
                } catch (RuntimeException error) {
                    androidWriteFailed = true;
                    // Rethrown so that remember catches it and records "save_failed".
                    throw error;
                }
            }

            @Override
            public String readWinnerId() {
                return preferences().getString(WINNER_KEY, null);
            }

            @Override
            public String readWinnerAt() {
                return preferences().getString(WINNER_AT_KEY, null);
            }

            @Override
            public boolean writeWinner(String nodeId, String observedAt) {
                // Both keys go through one editor, so they are committed together in a single
                // commit.
                return preferences().edit()
                        .putString(WINNER_KEY, nodeId)
                        .putString(WINNER_AT_KEY, observedAt)
                        .commit();
            }
        };
    }
}
