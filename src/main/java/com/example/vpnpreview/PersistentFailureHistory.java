/*
 * Keeps, for each node, the last failure code and the elapsed time it was recorded at. Rows are
 * keyed by a hash of the node together with a boot, network and mode scope, so a failure only
 * counts again under the same scope and within TTL_MS. commitFailure writes a row only when the
 * attempt's scope, session and generation all match the caller's current values. recordSuccess
 * deletes the row, and recentFailure reports whether a stored row is still fresh. Reads also
 * accept a row stored under the bare node name when its scope equals the requested one. All three
 * operations are synchronized on the instance, and any RuntimeException from Storage becomes a
 * false or silent result.
 */
package com.example.vpnpreview;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class PersistentFailureHistory {
    /**
     * Five minutes in milliseconds (300000). A failure stored at elapsed 1000 is still recent at
     * 300999 and expires at 301000.
     */
    static final long TTL_MS = 5 * 60 * 1000L;

    private final Storage storage;

    PersistentFailureHistory(Storage storage) {
        this.storage = Objects.requireNonNull(storage);
    }

    PersistentFailureHistory() {
        this(new MemoryStorage());
    }

    /**
     * Each part must be non-empty and at most 160 characters, or construction throws
     * IllegalArgumentException. Equality and hashing use all three parts.
     */
    static final class Scope {
        final String boot;
        final String network;
        final String mode;

        Scope(String boot, String network, String mode) {
            this.boot = require(boot);
            this.network = require(network);
            this.mode = require(mode);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Scope)) return false;
            Scope scope = (Scope) other;
            return boot.equals(scope.boot) && network.equals(scope.network)
                    && mode.equals(scope.mode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(boot, network, mode);
        }
    }

    static final class Attempt {
        final String node;
        final Scope scope;
        final long session;
        final long generation;

        /**
         * node goes through require, so a null, empty or over-160-character node throws here,
         * before commitFailure is ever reached.
         */
        Attempt(String node, Scope scope, long session, long generation) {
            this.node = require(node);
            this.scope = scope;
            this.session = session;
            this.generation = generation;
        }
    }

    static final class Current {
        final Scope scope;
        final long session;
        final long generation;
        final long nowElapsed;

        Current(Scope scope, long session, long generation, long nowElapsed) {
            this.scope = scope;
            this.session = session;
            this.generation = generation;
            this.nowElapsed = nowElapsed;
        }
    }

    static final class Stored {
        final Scope scope;
        final long at;
        final String code;

        Stored(Scope scope, long at, String code) {
            this.scope = scope;
            this.at = at;
            this.code = code;
        }
    }

    interface Storage {
        Stored read(String node);

        boolean write(String node, Stored value);

        void remove(String node);
    }

    synchronized boolean commitFailure(
            Attempt attempt,
            Current current,
            String code
    ) {
        if (attempt == null || current == null || code == null || code.isEmpty()) {
            return false;
        }
        // Stale attempts are rejected without touching storage. Session and generation must be
        // positive and equal to the current ones, so attempt generation 3 against current
        // generation 4 returns false.
        if (!attempt.scope.equals(current.scope)
                || attempt.session <= 0
                || attempt.session != current.session
                || attempt.generation <= 0
                || attempt.generation != current.generation
                || current.nowElapsed < 0) {
            return false;
        }
        Stored stored;
        try {
            stored = readScoped(attempt.node, current.scope);
        } catch (RuntimeException error) {
            return false;
        }
        // Refuses to replace a same-scope row whose time is later than now, so an elapsed value
        // that goes backwards cannot overwrite a newer record.
        if (stored != null
                && stored.scope.equals(current.scope)
                && current.nowElapsed < stored.at) {
            return false;
        }
        try {
            return storage.write(
                    scopedKey(attempt.node, current.scope),
                    new Stored(current.scope, current.nowElapsed, code));
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Removes the scoped row, then removes the bare-node row only if its scope matches, so an
     * unscoped row for another scope survives. Storage failures are swallowed.
     */
    synchronized void recordSuccess(String node, Scope scope) {
        if (node == null || scope == null) {
            return;
        }
        try {
            storage.remove(scopedKey(node, scope));
            Stored legacy = storage.read(node);
            if (legacy != null && legacy.scope.equals(scope)) {
                storage.remove(node);
            }
        } catch (RuntimeException error) {
        }
    }

    synchronized boolean recentFailure(String node, Scope scope, long nowElapsed) {
        if (node == null || scope == null) {
            return false;
        }
        Stored stored;
        try {
            stored = readScoped(node, scope);
        } catch (RuntimeException error) {
            return false;
        }
        // Fresh means 0 <= now - at < TTL_MS; a now earlier than the stored time counts as not
        // recent.
        return stored != null
                && stored.scope.equals(scope)
                && nowElapsed >= stored.at
                && nowElapsed - stored.at < TTL_MS;
    }

    private static String require(String value) {
        if (value == null || value.isEmpty() || value.length() > 160) {
            throw new IllegalArgumentException("scope");
        }
        return value;
    }

    private static String scopedKey(String node, Scope scope) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each part is prefixed with its 4-byte big-endian byte length before its UTF-8 bytes,
            // so ("ab","c") and ("a","bc") hash differently. The result is "v2_" followed by 64
            // lowercase hex characters.
            for (String part : new String[]{node, scope.boot, scope.network, scope.mode}) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            StringBuilder encoded = new StringBuilder("v2_");
            for (byte value : digest.digest()) {
                encoded.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return encoded.toString();
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is a required algorithm on every Java platform, so this case is wrapped as
            // unchecked rather than declared.
            throw new IllegalStateException(error);
        }
    }

    /** Reads the scoped row, falling back to an unscoped row only for the exact current scope. */
    private Stored readScoped(String node, Scope scope) {
        // Storage may throw here; callers catch RuntimeException and treat it as no row.
        Stored scoped = storage.read(scopedKey(node, scope));
        if (scoped != null) return scoped;
        Stored legacy = storage.read(node);
        return legacy != null && legacy.scope.equals(scope) ? legacy : null;
    }

    /**
     * Backs the no-argument constructor. Writes always succeed and nothing outlives the instance.
     * It has no locking of its own, but every access comes through the outer synchronized methods.
     */
    private static final class MemoryStorage implements Storage {
        private final Map<String, Stored> values = new HashMap<>();

        @Override
        public Stored read(String node) {
            return values.get(node);
        }

        @Override
        public boolean write(String node, Stored value) {
            values.put(node, value);
            return true;
        }

        @Override
        public void remove(String node) {
            values.remove(node);
        }
    }
}
