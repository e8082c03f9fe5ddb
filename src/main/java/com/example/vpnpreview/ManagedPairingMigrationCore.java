/*
 * Performs the pairing migration: decides whether to start, then deletes stale files, with a
 * marker file that lets an interrupted run resume. migrate consults the verdict check only when
 * there is no marker, the VPN is not running and a pairing file exists, and it proceeds only on
 * STALE. normalizeBase and signedBy are the helpers the verdict check uses to compare origins and
 * verify the payload signature.
 */
package com.example.vpnpreview;

// Stale files are removed in fixed order; any failure throws and leaves the pending marker, so a later run retries.
abstract class ManagedPairingMigrationCore {

  /**
   * Deleted in this order, with the pairing file last; the node cache is cleared through the
   * repository rather than deleted.
   */
  public static final String[] STALE_FILES = {
      "managed-node-cache.bin", "managed-service-cache.bin",
      "account-session-v1.bin", "membership-order-outbox.bin",
      "managed-enrollment-secret.bin", "managed-device-request.bin",
      "managed-public-pairing.bin"
  };

  /**
   * KEEP means the pairing could not be judged; CURRENT means it verified against the built-in
   * origin.
   */
  public enum Verdict { CURRENT, STALE, KEEP }

  public static boolean migrate(ManagedMigrationInputs inputs, ManagedMigrationVerdictCheck verdictCheck, boolean vpnRunning) throws java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
    java.io.File dir = inputs.dir;
    ManagedNodeRepository repo = inputs.repo;
    java.io.File pending = new java.io.File(dir, "managed-pairing-migration.pending");
    // When the marker exists, the VPN and verdict checks are skipped and deletion resumes
    // unconditionally.
    if (!pending.exists()) {
      if (vpnRunning || !new java.io.File(dir, "managed-public-pairing.bin").exists()) return false;
      Verdict verdict;
      // Any exception from the check, including a failed read, means no migration.
      try { verdict = (Verdict) verdictCheck.call(); } catch (Exception e) { return false; }
      if (verdict != Verdict.STALE) return false; // KEEP or CURRENT: untouched
      repo.writeSecret("managed-pairing-migration.pending", "1"); // written before the first delete
    }
    for (String name : STALE_FILES) {
      java.io.File f = new java.io.File(dir, name);
      // Files that are already gone are skipped, so a resumed run passes over those an earlier run
      // deleted.
      if (f.exists()) {
        boolean ok;
        if ("managed-node-cache.bin".equals(name)) {
          ok = true;
          // An exception from invalidateForPairing counts as a failed delete.
          try { repo.invalidateForPairing(); } catch (Exception e) { ok = false; }
        } else {
          ok = new java.io.File(dir, name).delete();
        }
        if (!ok) throw new java.io.IOException("managed_migration_delete_failed");
      }
    }
    // The marker counts as removed if delete succeeds or it is already gone. Only a marker that
    // still exists throws, and the next run repeats the loop, which then finds nothing to delete.
    if (!new java.io.File(dir, "managed-pairing-migration.pending").delete()
        && new java.io.File(dir, "managed-pairing-migration.pending").exists()) {
      throw new java.io.IOException("managed_migration_marker_failed");
    }
    return true;
  }

  // Reduces a bare https origin (no path, query, fragment or user info; default port) to "https://host", else null.
  public static String normalizeBase(String baseUrl) {
    try {
      java.net.URI uri = new java.net.URI(baseUrl);
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
          || uri.getRawFragment() != null || (uri.getRawPath() != null && !uri.getRawPath().isEmpty())
          || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
      return "https://" + uri.getHost().toLowerCase(java.util.Locale.ROOT);
    } catch (Exception e) { return null; }
  }

  /**
   * True only when key is an X.509-encoded RSA key of at least 3 072 bits and signature is a
   * valid SHA256withRSA signature over payload. Any other key type, a shorter modulus or any
   * exception gives false.
   */
  public static boolean signedBy(byte[] payload, byte[] signature, byte[] key) {
    if (key == null) return false;
    try {
      java.security.PublicKey publicKey = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(key));
      if (!(publicKey instanceof java.security.interfaces.RSAPublicKey) || ((java.security.interfaces.RSAPublicKey) publicKey).getModulus().bitLength() < 3072) return false;
      java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
      sig.initVerify(publicKey);
      sig.update(payload);
      return sig.verify(signature);
    } catch (Exception e) { return false; }
  }

}
