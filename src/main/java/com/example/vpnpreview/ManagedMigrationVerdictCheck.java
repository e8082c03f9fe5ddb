/*
 * Judges the stored pairing for ManagedPairingMigrationCore as CURRENT, STALE or KEEP. call reads
 * the pairing file and extracts the signed payload and its base64 signature. The payload must pass
 * the strict JSON check and hold exactly eight fields with schemaVersion 1. Its baseUrl is then
 * compared with the built-in origin, and the signature is verified against either bundled public
 * key. Any parse problem yields KEEP, so a pairing this check cannot read is never marked stale.
 */
package com.example.vpnpreview;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ManagedMigrationVerdictCheck implements java.util.concurrent.Callable {
  private final Context context;
  private final ManagedNodeRepository repo;
  private final java.io.File dir;

  public ManagedMigrationVerdictCheck(Context context, ManagedNodeRepository repo, java.io.File dir) {
    this.context = context; this.repo = repo; this.dir = dir;
  }

  @Override
  public Object call() throws IOException, java.security.InvalidAlgorithmParameterException,
      java.security.InvalidKeyException, java.security.KeyStoreException,
      java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
      java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
      javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException {
    java.io.File pairingFile = new java.io.File(dir, "managed-public-pairing.bin");
    // A read failure throws out of call instead of returning KEEP; the core treats that exception
    // as no migration.
    String pairing = repo.readSecret(pairingFile);
    byte[] payload;
    byte[] signature;
    String base;
    try {
      payload = ManagedPublicBootstrap.payload(pairing);
      signature = java.util.Base64.getDecoder().decode(new JSONObject(pairing).getString("signatureBase64"));
      String strict = new String(payload, StandardCharsets.UTF_8);
      new ManagedNodeRepository.StrictJson(strict).check();
      JSONObject payloadJson = new JSONObject(strict);
      // Any other key count, such as a ninth field, keeps the pairing untouched.
      if (payloadJson.length() != 8 || payloadJson.getInt("schemaVersion") != 1) return ManagedPairingMigrationCore.Verdict.KEEP;
      base = payloadJson.getString("baseUrl");
    } catch (Exception e) {
      return ManagedPairingMigrationCore.Verdict.KEEP;
    }

    // A missing or malformed key resource gives null, which signedBy treats as not verifying.
    byte[] enroll = ManagedPairingMigration.rawKey(context, "managed_enrollment_public_key");
    byte[] bootstrap = ManagedPairingMigration.rawKey(context, "managed_bootstrap_public_key");
    if (signature == null || base == null) return ManagedPairingMigrationCore.Verdict.KEEP;
    String compiled = ManagedPairingMigrationCore.normalizeBase("https://" + BuildConfig.XYG_HK_HOST);
    if (compiled == null) return ManagedPairingMigrationCore.Verdict.KEEP;
    // CURRENT only when the stored base matches the built-in one and either key verifies the payload.
    boolean sameBase = compiled.equals(ManagedPairingMigrationCore.normalizeBase(base));
    boolean verified = ManagedPairingMigrationCore.signedBy(payload, signature, enroll) || ManagedPairingMigrationCore.signedBy(payload, signature, bootstrap);
    // A valid payload that neither key verifies, or that names another origin, becomes STALE. A
    // baseUrl that differs only in letter case or by an explicit :443 still counts as the same
    // base.
    return (verified && sameBase) ? ManagedPairingMigrationCore.Verdict.CURRENT : ManagedPairingMigrationCore.Verdict.STALE;
  }

}
