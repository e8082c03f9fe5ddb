/*
 * Runs the pairing migration in non-debuggable builds under the enrollment lock, and resets
 * account state when the migration removed stale files. run builds the migration inputs and the
 * verdict check, and passes in whether the VPN service is running. After a migration it bumps the
 * session revision, clears the membership value, notifies listeners and invalidates the paid state
 * with that revision. rawKey loads the bundled base64 public keys for the verdict check.
 */
package com.example.vpnpreview;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

abstract class ManagedPairingMigration {

  /**
   * Uses the given repository, or makes one when repo is null. Core exceptions such as a failed
   * delete propagate, so ensure stops before enrolling.
   */
  public static void run(Context context, ManagedNodeRepository repo)
      throws IOException, java.security.InvalidAlgorithmParameterException,
             java.security.InvalidKeyException, java.security.KeyStoreException,
             java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
             java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
             javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
             javax.crypto.NoSuchPaddingException {
    // Same monitor as enrollment, so files cannot be deleted while ensure reads or writes them.
    synchronized (ManagedDeviceEnrollment.LOCK) {
      Context ctx = context.getApplicationContext();
      // Debuggable builds never migrate.
      if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return;
      java.io.File dir = ctx.getNoBackupFilesDir();
      ManagedNodeRepository repository = (repo != null) ? repo : new ManagedNodeRepository(ctx);
      ManagedMigrationInputs inputs = new ManagedMigrationInputs(dir, repository);
      boolean migrated = ManagedPairingMigrationCore.migrate(
          inputs,
          new ManagedMigrationVerdictCheck(ctx, repository, dir),
          SsVpnService.isRunning());
      if (migrated) {
        // getAndIncrement yields the value before the increment: if REVISION is 4, then 4 is
        // passed on while REVISION becomes 5.
        long revision = AccountSessionStore.REVISION.getAndIncrement();
        AccountMembershipState.value = null;
        AccountMembershipState.notifyListeners();
        SsVpnService.invalidatePaidRevision("account_session_changed", revision);
      }
    }
  }

  /**
   * Returns the decoded bytes of the raw resource called name. Returns null when the resource is
   * absent, unreadable, larger than 4 096 bytes, or not base64 after trimming.
   */
  public static byte[] rawKey(Context ctx, String name) {
    try {
      int id = ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
      if (id == 0) return null;
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      try (java.io.InputStream in = ctx.getResources().openRawResource(id)) {
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
          out.write(buf, 0, n);
          // The size is checked after each write, so exactly 4 096 bytes pass and 4 097 fail.
          if (out.size() > 4096) return null;
        }
      }
      return java.util.Base64.getDecoder().decode(out.toString(StandardCharsets.US_ASCII.name()).trim());
    } catch (Exception e) {
      return null;
    }
  }

}
