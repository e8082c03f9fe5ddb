/*
 * Decides which skin preference survives a status refresh and whether it still awaits server
 * confirmation. MembershipSkinCache.record supplies the cached value, its dirty flag and the
 * server's skin.
 */
package com.example.vpnpreview;

// Android-independent merge of the stored and the server-side skin preference.
abstract class MembershipSkinCacheCore {
  public static final class Pref {
    public final String value;
    public final boolean dirty;

    public Pref(String value, boolean dirty) {
      this.value = value;
      this.dirty = dirty;
    }
  }

  // A dirty local preference is kept until the server confirms the same value.
  public static Pref merge(String stored, boolean dirty, boolean hasSkin, String remote,
                    boolean currentSameEntitlement) {
    // Values other than "paid" and "free" become "", so a dirty flag on an empty preference is
    // dropped.
    String current = "paid".equals(stored) || "free".equals(stored) ? stored : "";
    String server = "paid".equals(remote) || "free".equals(remote) ? remote : "";
    boolean stillDirty = dirty && !current.isEmpty();
    if (!hasSkin) {
      return new Pref(current, stillDirty);
    } else if (!stillDirty) {
      return new Pref(server, false);
    } else if (currentSameEntitlement && server.equals(current)) {
      return new Pref(server, false);
    }
    return new Pref(current, true);
  }
}
