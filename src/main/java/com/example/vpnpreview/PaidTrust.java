/*
 * Loads the bundled RSA public key once per process: the raw resource is read up to 4,096 bytes,
 * its SHA-256 must equal a fixed digest, and the PEM armor and whitespace are stripped before
 * X.509 decoding. loaded is set before the attempt, so any failure, including an oversized or
 * mismatched file, is cached and later calls return null without retrying.
 */
package com.example.vpnpreview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

abstract class PaidTrust {
  public static volatile boolean loaded;
  public static PublicKey trust;

  private PaidTrust() {}

  public static synchronized PublicKey load(Context context) {
    if (loaded) return trust;
    loaded = true;
    try (InputStream stream =
        context.getResources().openRawResource(R.raw.paid_lease_public)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int length; (length = stream.read(buffer)) != -1; ) {
        // Checked before each write, so a 4,097-byte file stops here.
        if (out.size() + length > 4096) return null;
        out.write(buffer, 0, length);
      }
      byte[] encoded = out.toByteArray();
      // 內建公鑰檔須符合固定的 SHA-256。
      if (!ManagedNodeRepository.hex(MessageDigest.getInstance("SHA-256").digest(encoded))
          .equals("1b93fd6a520c8b296304d8eb08d47b84596fdf718731daa7631cbe1053b76e10")) return null;
      String pem = new String(encoded, StandardCharsets.US_ASCII)
              .replace("-----BEGIN PUBLIC KEY-----", "")
              .replace("-----END PUBLIC KEY-----", "")
              .replaceAll("\\s", "");
      trust = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
    } catch (Exception ignored) {
      trust = null;
    }
    return trust;
  }
}
