/*
 * Verifies a signed enrollment envelope and turns it into a pairing with a pinned TLS context.
 * parse loads a bundled RSA public key from a raw resource and calls verify. If verify throws,
 * parse retries with a second bundled key that is accepted for one fixed base URL only. Either way
 * the pairing's device id must equal the id from pairingRequestId. verify calls payload to
 * size-limit and check the wrapper, checks the signature over the decoded payload bytes, then
 * validates timestamps, origin, ids and SPKI pins before building an SSLContext. Every rejection
 * goes through require, so callers see one fixed message whichever check failed.
 */
package com.example.vpnpreview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ManagedPublicBootstrap {
  /**
   * Class-level synchronization makes the existence check and the first write one step within the
   * process. The existence check and writeSecret use the same file name.
   */
  public static synchronized String pairingRequestId(Context context) throws
      IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    ManagedNodeRepository repository = new ManagedNodeRepository(context);
    File file = new File(context.getNoBackupFilesDir(), "managed-device-request.bin");
    if (file.isFile()) {
      return repository.readSecret(file);
    }
    // A new id is generated only when no file exists, so envelopes issued for an earlier id fail
    // the device id check in parse.
    String id = UUID.randomUUID().toString();
    repository.writeSecret("managed-device-request.bin", id);
    return id;
  }

  public static ManagedNodeSynchronizer.Pairing parse(Context context, String envelope,
      boolean enforceTokenExpiry) throws IOException, URISyntaxException,
      GeneralSecurityException, JSONException {
    // The current enrollment key is bundled as a base64 raw resource.
    int keyResource = context.getResources().getIdentifier(
        "managed_bootstrap_public_key", "raw", context.getPackageName());
    // getIdentifier returns 0 when no such resource exists, which is rejected here.
    require(keyResource != 0);
    final byte[] publicKeyBytes;
    try (ByteArrayOutputStream output = new ByteArrayOutputStream();
         InputStream input = context.getResources().openRawResource(keyResource)) {
      byte[] buffer = new byte[1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
        // The limit is checked after each chunk, so a resource over 4096 bytes is rejected once
        // the running total passes it.
        require(output.size() <= 4096);
      }
      String publicKeyBase64 = new String(output.toByteArray(), StandardCharsets.US_ASCII);
      // trim drops surrounding whitespace such as a trailing newline in the resource; malformed
      // base64 makes the decoder throw IllegalArgumentException, which the catch below does not
      // handle.
      publicKeyBytes = Base64.getDecoder().decode(publicKeyBase64.trim());
    }
    ManagedNodeSynchronizer.Pairing pairing;
    try {
      // Any GeneralSecurityException from verify triggers the fallback, including timestamp,
      // origin and pin rejections raised through require, not only a bad signature.
      // URISyntaxException and JSONException propagate directly.
      pairing = verify(envelope, publicKeyBytes, enforceTokenExpiry, System.currentTimeMillis());
    } catch (GeneralSecurityException ignored) {
      // Fall back to the previous enrollment key, which is only accepted for its fixed backend.
      try (ByteArrayOutputStream output = new ByteArrayOutputStream();
           InputStream input = context.getResources().openRawResource(
               R.raw.managed_enrollment_public_key)) {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          require(output.size() <= 4096);
        }
        String publicKeyBase64 = new String(output.toByteArray(), StandardCharsets.US_ASCII);
        pairing = verify(envelope,
            Base64.getDecoder().decode(publicKeyBase64.trim()), enforceTokenExpiry,
            System.currentTimeMillis());
        // This runs after verify has already passed every other check with the second key; a
        // pairing for any other base URL is rejected.
        require(("https://" + BuildConfig.XYG_HK_HOST).equals(pairing.baseUrl));
      }
    }
    // Binds the pairing to this install; if no id is stored yet, pairingRequestId creates a fresh
    // random one that the envelope cannot name.
    require(pairingRequestId(context).equals(pairing.deviceId));
    return pairing;
  }

  /**
   * The signature is checked over the exact decoded payload bytes before any payload field is
   * read, and nowMillis is passed in so the time checks can be driven by the caller.
   */
  public static ManagedNodeSynchronizer.Pairing verify(String envelope,
      byte[] publicKeyBytes, boolean enforceTokenExpiry, long nowMillis)
      throws URISyntaxException, GeneralSecurityException, JSONException {
    byte[] payloadBytes = payload(envelope);
    JSONObject wrapper = new JSONObject(envelope);
    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(publicKeyBytes));
    // Rejects non-RSA keys and RSA moduli shorter than 3072 bits.
    require(key instanceof RSAPublicKey
        && ((RSAPublicKey) key).getModulus().bitLength() >= 3072);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    verifier.update(payloadBytes);
    // A missing signatureBase64 throws JSONException, and bad base64 throws
    // IllegalArgumentException, rather than failing through require.
    require(verifier.verify(Base64.getDecoder().decode(wrapper.getString("signatureBase64"))));

    String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);
    new ManagedNodeRepository.StrictJson(payloadJson).check();
    JSONObject payload = new JSONObject(payloadJson);
    // Exactly eight keys: schemaVersion plus the seven fields read below, so any extra field
    // rejects the payload.
    require(payload.length() == 8 && payload.getInt("schemaVersion") == 1);
    long issuedAt = payload.getLong("issuedAtMs");
    long enrollmentExpiresAt = payload.getLong("enrollmentExpiresAtMs");
    long tokenExpiresAt = payload.getLong("validUntilMs");
    // issuedAt may be up to five minutes ahead of now, the enrollment window at most ten minutes
    // and the token lifetime at most 90 days. For example, with issuedAt 1,000,000 an
    // enrollmentExpiresAt of 1,600,000 passes and 1,600,001 fails. The enrollment expiry is only
    // enforced when enforceTokenExpiry is set.
    require(issuedAt >= 0 && issuedAt <= nowMillis + 5 * 60_000L
        && enrollmentExpiresAt > issuedAt
        && enrollmentExpiresAt - issuedAt <= 10 * 60_000L
        && tokenExpiresAt > issuedAt
        && tokenExpiresAt - issuedAt <= 90L * 24 * 60 * 60 * 1_000L
        && nowMillis < tokenExpiresAt
        && (!enforceTokenExpiry || nowMillis < enrollmentExpiresAt));

    String baseUrl = payload.getString("baseUrl");
    String deviceId = payload.getString("deviceId");
    String token = payload.getString("token");
    URI uri = new URI(baseUrl);
    String host = uri.getHost();
    // Requires https and a lowercase host of letters, digits, dots and hyphens that starts and
    // ends alphanumeric; uppercase hosts fail here.
    boolean publicProductionOrigin = "https".equals(uri.getScheme())
        && host != null && host.matches("[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?");
    if (publicProductionOrigin && host.matches("[0-9.]+")) {
      String[] octets = host.split("\\.", -1);
      if (octets.length != 4) {
        publicProductionOrigin = false;
      } else {
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
          if (!octets[i].matches("0|[1-9][0-9]{0,2}")
              || (values[i] = Integer.parseInt(octets[i])) > 255) {
            publicProductionOrigin = false;
            break;
          }
        }
        // If the loop broke, the flag is already false and the rest is skipped. Otherwise this
        // rejects 0/8, 10/8, 127/8 and everything from 224 up, plus 100.64/10, 169.254/16,
        // 172.16/12, 192.168/16, 192.0.0/24, 192.0.2/24, 192.88.99/24, 198.18/15, 198.51.100/24
        // and 203.0.113/24.
        publicProductionOrigin = publicProductionOrigin
            && values[0] != 0 && values[0] != 10 && values[0] != 127
            && values[0] < 224
            && !(values[0] == 100 && values[1] >= 64 && values[1] <= 127)
            && !(values[0] == 169 && values[1] == 254)
            && !(values[0] == 172 && values[1] >= 16 && values[1] <= 31)
            && !(values[0] == 192 && values[1] == 168)
            && !(values[0] == 192 && values[1] == 0
                && (values[2] == 0 || values[2] == 2))
            && !(values[0] == 192 && values[1] == 88 && values[2] == 99)
            && !(values[0] == 198 && (values[1] == 18 || values[1] == 19))
            && !(values[0] == 198 && values[1] == 51 && values[2] == 100)
            && !(values[0] == 203 && values[1] == 0 && values[2] == 113);
      }
    } else if (publicProductionOrigin) {
      // Rejects names made only of decimal or 0x hex labels, such as "0x7f.0.0.1" or "2130706433",
      // which some resolvers read as addresses. It also rejects names without an inner dot, such
      // as "localhost", and names ending in .localhost or .local.
      publicProductionOrigin = !host.matches(
          "(?i)(?:0x[0-9a-f]+|[0-9]+)(?:\\.(?:0x[0-9a-f]+|[0-9]+))*")
          && host.matches("[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?")
          && host.indexOf('.') > 0
          && !host.endsWith(".localhost")
          && !host.endsWith(".local");
    }
    require(publicProductionOrigin && uri.getRawUserInfo() == null
        && uri.getRawQuery() == null && uri.getRawFragment() == null
        && (uri.getRawPath() == null || uri.getRawPath().isEmpty())
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && (uri.getRawAuthority().equals(host) || uri.getRawAuthority().equals(host + ":443")));
    // The round trip accepts only the canonical lowercase UUID form; a malformed id makes
    // fromString throw IllegalArgumentException. The token must be 64 lowercase hex characters.
    require(UUID.fromString(deviceId).toString().equals(deviceId)
        && token.matches("[a-f0-9]{64}"));

    // The signed payload pins one or two backend SPKI hashes; TLS must pass the system trust
    // check and present one of them.
    JSONArray pins = payload.getJSONArray("spkiSha256");
    // One or two pins allowed; none or three are rejected.
    require(pins.length() >= 1 && pins.length() <= 2);
    HashSet<String> trustedPins = new HashSet<>();
    for (int i = 0; i < pins.length(); i++) {
      String pin = pins.getString(i);
      // add returns false for a repeated pin, so a duplicate rejects the payload.
      require(pin.matches("[a-f0-9]{64}") && trustedPins.add(pin));
    }
    TrustManagerFactory trustFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory use the platform's default trust anchors.
    trustFactory.init((KeyStore) null);
    // Takes the first manager and casts it to X509TrustManager.
    X509TrustManager base = (X509TrustManager) trustFactory.getTrustManagers()[0];
    X509TrustManager pinnedTrust = new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
        base.checkClientTrusted(chain, authType);
      }

      @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
          throws CertificateException {
        // Chain validation runs first and throws on its own for an untrusted chain; the pin check
        // only applies to chains the system accepts.
        base.checkServerTrusted(chain, authType);
        try {
          if (chain == null || chain.length == 0) {
            throw new CertificateException("managed_spki_rejected");
          }
          chain[0].checkValidity();
          // Hashes the leaf's encoded public key and hex-encodes it with
          // ManagedNodeRepository.hex; pins must use the same letter case as hex produces to
          // match.
          String actual = ManagedNodeRepository.hex(MessageDigest.getInstance("SHA-256")
              .digest(chain[0].getPublicKey().getEncoded()));
          if (!trustedPins.contains(actual)) {
            throw new CertificateException("managed_spki_rejected");
          }
        } catch (GeneralSecurityException e) {
          // CertificateException is itself a GeneralSecurityException, so failures from
          // checkValidity and the throws above are also caught here and rethrown with the same
          // message.
          throw new CertificateException("managed_spki_rejected");
        }
      }

      @Override public X509Certificate[] getAcceptedIssuers() {
        return base.getAcceptedIssuers();
      }
    };
    SSLContext tls = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is offered; null randomness uses the default
    // source.
    tls.init(null, new TrustManager[]{pinnedTrust}, null);
    return new ManagedNodeSynchronizer.Pairing(baseUrl, deviceId, token, tls);
  }

  /**
   * Limits the envelope to 16 KiB of UTF-8 before strict parsing, requires exactly three keys and
   * schemaVersion 1, and caps the decoded payload at 8 KiB.
   */
  public static byte[] payload(String envelope) throws GeneralSecurityException, JSONException {
    require(envelope != null
        && envelope.getBytes(StandardCharsets.UTF_8).length <= 16 * 1024);
    new ManagedNodeRepository.StrictJson(envelope).check();
    JSONObject wrapper = new JSONObject(envelope);
    require(wrapper.length() == 3 && wrapper.getInt("schemaVersion") == 1);
    byte[] payloadBytes = Base64.getDecoder().decode(
        wrapper.getString("payloadBase64"));
    require(payloadBytes.length <= 8 * 1024);
    return payloadBytes;
  }

  /**
   * All rejections share one message.
   */
  public static void require(boolean condition) throws GeneralSecurityException {
    if (!condition) {
      throw new GeneralSecurityException("managed_bootstrap_rejected");
    }
  }
}
