/*
 * Keeps one cached membership entry on disk: skin preference, membership time left, and wall
 * clock, elapsed realtime and boot count at recording. record builds it from a server status, and
 * snapshot reads it back through stored and remaining. stored only returns the entry when the
 * stored token hash matches the given session. Every entry point is synchronized on the class.
 * Read errors collapse to Snapshot.NONE, and failed writes delete the file.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted cache of the membership skin preference and the remaining membership duration, bound
 * to the session token. The elapsed time since recording is checked against wall clock, elapsed
 * realtime and the boot count.
 */
abstract class MembershipSkinCache {
  private static final String FILE = "membership-skin-v1.bin";

  /** Reads the cached preference and remaining duration for the current session. */
  public static synchronized Snapshot snapshot(Context context) {
    try {
      File directory = context.getNoBackupFilesDir();
      if (!new File(directory, FILE).isFile()) {
        return Snapshot.NONE;
      }
      // Read before the session and entry are loaded, so the comparison below spans every
      // session-dependent read.
      long revision = AccountSessionStore.REVISION.get();
      AccountSessionStore.Session session = new AccountSessionStore(context).valid();
      JSONObject value = stored(context, session);
      if (value == null) {
        return Snapshot.NONE;
      }
      long remaining = remaining(context, value, session);
      if (revision != AccountSessionStore.REVISION.get()) {
        // The session changed during the read; report nothing.
        return Snapshot.NONE;
      }
      String pref = value.optString("pref", "");
      // The preference is kept only while time remains and only as "paid" or "free"; remaining is
      // still returned as computed.
      if (remaining <= 0) {
        pref = "";
      } else if (!"paid".equals(pref) && !"free".equals(pref)) {
        pref = "";
      }
      return new Snapshot(pref, remaining);
    } catch (Exception ignored) {
      return Snapshot.NONE;
    }
  }

  public static synchronized long record(Context context, AccountSessionStore.Session session,
      JSONObject status, boolean defaultAuthoritative) throws JSONException {
    // An inactive or already expired membership deletes the cache, as does a failed write.
    long now = System.currentTimeMillis();
    // A server clock behind the device never lengthens the remaining time.
    long serverTime = Math.max(now, status.getLong("serverTimeMs"));
    JSONObject membership = status.getJSONObject("membership");
    long sessionExpiry = session == null ? 0 : session.expiresAtMs;
    // A null session or inactive membership yields 0. Example: session expiry 10,000, membership
    // expiry 8,000, serverTime 5,000 gives 3,000. A lifetime membership is bounded only by the
    // session. The result is capped at 2^53−1.
    long remaining = session != null && membership.getBoolean("active")
        ? Math.min((membership.getBoolean("lifetime") ? sessionExpiry
            : Math.min(sessionExpiry, membership.getLong("expiresAtMs"))) - serverTime,
            9007199254740991L)
        : 0;
    if (remaining <= 0) {
      clear(context);
      return 0;
    }
    try {
      String storedPref = "";
      boolean dirty = false;
      try {
        JSONObject value = stored(context, session);
        if (value != null) {
          storedPref = value.optString("pref", "");
          dirty = value.optBoolean("dirty", false);
        }
      } catch (Exception invalidCache) {
        // An unreadable cache is treated as empty.
      }
      JSONObject skin = status.optJSONObject("skin");
      MembershipSkinCacheCore.Pref merged = MembershipSkinCacheCore.merge(storedPref, dirty,
          skin != null, skin != null && !skin.isNull("pref") ? skin.optString("pref", "") : "",
          defaultAuthoritative);
      // Stores the base64 SHA-256 of the session token, which stored recomputes for the match.
      // Duration counts from the wall and elapsed readings taken here.
      JSONObject value = new JSONObject().put("session", Base64.getEncoder()
          .encodeToString(MessageDigest.getInstance("SHA-256").digest(
              session.token.getBytes(StandardCharsets.US_ASCII))))
          .put("duration", remaining).put("wall", now).put("elapsed", SystemClock.elapsedRealtime());
      int boot = -1;
      try {
        boot = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
      } catch (RuntimeException ignored) {
        // Boot count unavailable; stored as -1.
      }
      value.put("boot", boot);
      // An empty preference leaves the key out; reads then see "" through optString.
      if (!merged.value.isEmpty()) {
        value.put("pref", merged.value);
      }
      if (merged.dirty) {
        value.put("dirty", true);
        // Mutates the caller's status object so it reports the still-unconfirmed preference.
        status.put("skinPending", merged.value);
      }
      new ManagedNodeRepository(context).writeSecret(FILE, value.toString());
    } catch (Exception persistenceFailed) {
      // Deleting on failure means an older entry never outlives a refresh it could not record.
      clear(context);
    }
    return remaining;
  }

  public static synchronized void clear(Context context) {
    // AtomicFile.delete removes the file and its backup copy.
    new AtomicFile(new File(context.getNoBackupFilesDir(), FILE)).delete();
  }

  /**
   * Ages the recorded duration by the larger of the wall-clock and elapsed-realtime gaps, so
   * moving either clock back cannot extend it. Same boot example: duration 60,000, wall gap
   * 10,000, elapsed gap 20,000 leaves 40,000, then bounded by the session expiry.
   */
  public static long remaining(Context context, JSONObject value, AccountSessionStore.Session session)
      throws JSONException {
    long duration = value.getLong("duration");
    long wall = value.getLong("wall");
    long elapsed = value.optLong("elapsed", -1);
    int boot = value.optInt("boot", -1);
    long now = System.currentTimeMillis();
    long elapsedNow = SystemClock.elapsedRealtime();
    int currentBoot = -1;
    try {
      currentBoot = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
    } catch (RuntimeException ignored) {
      // Boot count unavailable; fall back to the clock checks below.
    }
    long sessionLimit = session.expiresAtMs;
    // Missing or non-positive fields, or an already expired session, give 0.
    if (duration <= 0 || wall <= 0 || sessionLimit <= now) {
      return 0;
    }
    long observed = now - wall;
    // Only a decrease with both counts known counts here; an unknown count on either side falls to
    // the wall-clock branches.
    boolean bootCountDecreased = boot >= 0 && currentBoot >= 0 && currentBoot < boot;
    boolean sameBoot = boot >= 0 && currentBoot == boot;
    if (bootCountDecreased) {
      // The boot count went backwards.
      return 0;
    } else if (sameBoot) {
      // Within one boot, elapsed realtime below the recorded value gives 0.
      if (elapsed < 0 || elapsedNow < elapsed) {
        return 0;
      }
      long sinceElapsed = elapsedNow - elapsed;
      // The wall clock may run up to five seconds behind the recording; that gap is clamped to
      // zero.
      if (observed < -5_000) {
        return 0;
      }
      observed = Math.max(Math.max(0, observed), sinceElapsed);
    } else if (observed < 0) {
      return 0;
    } else if (elapsed >= 0 && elapsedNow >= elapsed) {
      observed = Math.max(observed, elapsedNow - elapsed);
    }
    long left = Math.min(duration - observed, sessionLimit - now);
    return left <= 0 ? 0 : Math.min(left, 9007199254740991L);
  }

  public static JSONObject stored(Context context, AccountSessionStore.Session session)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
      JSONException {
    // Returns the cached entry only when it belongs to the given session.
    File file = new File(context.getNoBackupFilesDir(), FILE);
    if (session == null || !file.isFile()) {
      return null;
    }
    JSONObject value = new JSONObject(new ManagedNodeRepository(context).readSecret(file));
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(
        session.token.getBytes(StandardCharsets.US_ASCII));
    // A mismatch returns null, not an exception, so callers treat another session's entry as
    // absent.
    return Base64.getEncoder().encodeToString(digest).equals(value.getString("session"))
        ? value : null;
  }

  public static final class Snapshot {
    /**
     * An empty preference and zero time left, returned for any missing, foreign or unreadable
     * entry.
     */
    public static final Snapshot NONE = new Snapshot("", 0);
    public final long remaining;
    public final String pref;
    public Snapshot(String pref, long remaining) {
      this.remaining = remaining;
      this.pref = pref;
    }
  }
}
