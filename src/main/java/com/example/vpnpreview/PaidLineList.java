/*
 * Verifies and parses a signed list of paid connection lines in one pass: it checks the outer JSON
 * envelope, picks the trusted 32-byte key whose SHA-256 prefix matches keyId, verifies an Ed25519
 * signature over a purpose tag plus the payload, and only then decodes the payload as strict UTF-8
 * JSON. The payload must pass exact-shape, range, time-window and rollback checks before each
 * entry becomes an immutable Line. The caller supplies the clock and the last accepted version and
 * payload hash, and must keep the returned version and sha to get rollback protection on the next
 * call. Most rejections are an Exception whose message starts with paid_lines_.
 */
package com.example.vpnpreview;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已簽章付費線路清單的解析與驗證：Ed25519 簽章、版本回滾、有效期、未知金鑰與欄位型別約束。 時間與已接受狀態由呼叫者傳入。
 */
abstract class PaidLineList {
  private PaidLineList() {}

  // 簽章網域與酬載 purpose。
  public static final String PURPOSE = "xyg-paid-lines-v1";
  /**
   * Caps the lines array: a list with 17 entries is rejected as a whole, not truncated.
   */
  private static final int MAX_LINES = 16;

  /** 成功接受後的版本、到期時間與酬載雜湊。 */
  public static final class Parsed {
    public final long version, expires;
    public final String sha;
    public final java.util.List<Line> lines;

    /**
     * The list is wrapped as a read-only view of the caller's ArrayList, so that ArrayList must
     * not be changed after construction.
     */
    public Parsed(long version, long expires, String sha, ArrayList<Line> lines) {
      this.version = version;
      this.expires = expires;
      this.sha = sha;
      this.lines = Collections.unmodifiableList(lines);
    }
  }

  /**
   * expires here is the effective deadline: for directoryExpiry lines it already includes the
   * 30-day grace added in parse.
   */
  public static final class Line {
    public final String id, server, serverName;
    public final java.util.List<String> pins;
    public final int port, weight;
    public final long expires;
    public final boolean directoryExpiry;

    public Line(
        String id,
        String server,
        int port,
        String serverName,
        ArrayList<String> pins,
        int weight,
        long expires,
        boolean directoryExpiry) {
      this.id = id;
      this.server = server;
      this.port = port;
      this.serverName = serverName;
      this.pins = Collections.unmodifiableList(pins);
      this.weight = weight;
      this.expires = expires;
      this.directoryExpiry = directoryExpiry;
    }
  }

  /**
   * Checks run from least to most work on untrusted data: size and envelope shape, key lookup,
   * Base64, signature, then payload content, so an unsigned payload is never parsed as JSON. now
   * must use the same millisecond units as issuedAtMs and expiresAtMs.
   */
  public static Parsed parse(
      String header,
      List<byte[]> trustedKeys,
      long now,
      long acceptedVersion,
      String acceptedSha,
      boolean keepLinesAfterExpiry)
      throws Exception {
    // The 64 KiB limit counts UTF-8 bytes, not chars: 40,000 three-byte characters are 120,000
    // bytes and fail even though length() is under 65,536.
    need(
        "input",
        header != null
            && header.getBytes(StandardCharsets.UTF_8).length <= 64 * 1024
            && trustedKeys != null
            && !trustedKeys.isEmpty());
    JSONObject e = new JSONObject(header);
    keys(
        e,
        "schemaVersion",
        "keyId",
        "payloadBase64",
        "signatureBase64"); // 外層 schema=1，未知外殼欄位拒收
    number(e, "schemaVersion", 1, 1);
    String keyId = text("keyId", e);
    // keyId must be the first 16 lowercase hex characters (the first 8 bytes) of SHA-256 over the
    // raw 32-byte key; uppercase hex fails here before any lookup.
    need("header", keyId.matches("[0-9a-f]{16}")); // 信任錨指紋，缺失或非標準 ID 前端拒收
    byte[] key = null;
    // Null entries and entries that are not 32 bytes are skipped, not rejected; the first key
    // whose hash prefix matches wins.
    for (byte[] candidate : trustedKeys)
      if (candidate != null
          && candidate.length == 32
          && hex(MessageDigest.getInstance("SHA-256").digest(candidate))
              .substring(0, 16)
              .equals(keyId)) {
        key = candidate;
        break;
      }
    need("unknown_key", key != null);
    byte[] payload;
    byte[] sig;
    try {
      payload = Base64.getDecoder().decode(text("payloadBase64", e));
      sig = Base64.getDecoder().decode(text("signatureBase64", e));
    } catch (IllegalArgumentException ex) {
      // Bad Base64 gets its own category; the cause is not attached.
      throw new Exception("paid_lines_base64");
    }
    // Bounds apply to decoded bytes: a 32 KiB payload is about 43,692 Base64 chars, well inside
    // the 64 KiB header limit.
    need(
        "size",
        sig.length == 64 && payload.length > 0 && payload.length <= 32 * 1024); // 簽章與酬載前端大小上限
    // The signed message is the ASCII purpose tag, a newline, then the payload bytes, so a
    // signature made under a different purpose string cannot verify here.
    byte[] tag = (PURPOSE + "\n").getBytes(StandardCharsets.US_ASCII);
    byte[] message = new byte[tag.length + payload.length];
    System.arraycopy(tag, 0, message, 0, tag.length);
    System.arraycopy(payload, 0, message, tag.length, payload.length);
    // 終端 Ed25519 驗章：S·B == R + H(R‖A‖M)·A
    boolean verified = false;
    try {
      // A null from either decode leaves verified false without throwing.
      if (key != null && key.length == 32 && sig.length == 64) {
        BigInteger[] publicPoint = Ed25519Verify.decode(key);
        BigInteger[] r = publicPoint == null ? null : Ed25519Verify.decode(sig);
        if (r != null) {
          // Per Ed25519, the second 32 bytes of the signature hold S; requiring S below the group
          // order L rejects variants made by adding L to a valid S.
          BigInteger s = Ed25519Verify.le(sig, 32, 32);
          if (s.compareTo(Ed25519Verify.L) < 0) {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(sig, 0, 32);
            sha512.update(key);
            sha512.update(message);
            BigInteger h = Ed25519Verify.le(sha512.digest(), 0, 64).mod(Ed25519Verify.L);
            verified =
                Ed25519Verify.equal(
                    Ed25519Verify.mul(s, Ed25519Verify.B),
                    Ed25519Verify.add(r, Ed25519Verify.mul(h, publicPoint)));
          }
        }
      }
    } catch (Exception ex) {
      verified = false;
    }
    need("signature", verified);

    // The strict decoder throws CharacterCodingException on malformed UTF-8 rather than
    // substituting U+FFFD, so the parsed text matches the signed bytes.
    String json =
        StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(payload))
            .toString();
    JSONObject p = new JSONObject(json);
    keys(
        p,
        "purpose",
        "version",
        "issuedAtMs",
        "expiresAtMs",
        "lines"); // 酬載 schema 前瞻不相容，未知/缺漏欄位拒收
    need("purpose", PURPOSE.equals(text("purpose", p)));
    long version = number(p, "version", 1, 999_999_999L);
    // 毫秒時間戳：上限為 Double 可精確表示的最大整數，超出拒收。
    long min = 1, maxMs = 9_007_199_254_740_991L;
    long issued = number(p, "issuedAtMs", min, maxMs);
    long expires = number(p, "expiresAtMs", min, maxMs);
    // The window must be positive and at most 31 days (2,678,400,000 ms): issued 1,000 with
    // expires 2,678,401,000 passes, one more millisecond fails.
    need("window", expires > issued && expires - issued <= 31L * 86_400_000L);
    need("future", issued <= now + 10 * 60 * 1000); // 發行時間最多允許超前 10 分鐘
    // With keepLinesAfterExpiry the list stays acceptable up to and including 30 days
    // (2,592,000,000 ms) past expires; otherwise now must be strictly earlier, so now == expires
    // fails only without the flag.
    need("expired", keepLinesAfterExpiry ? now <= expires + (30L * 86_400_000L) : now < expires);
    // An equal version passes here; when acceptedSha is known it must then carry the same payload
    // bytes, so an identical re-delivery is accepted but different content under the same version
    // is refused.
    need("rollback", version >= acceptedVersion);
    // The hash covers the decoded payload bytes, not the header text, and is lowercase hex to
    // match what hex produces.
    String sha = hex(MessageDigest.getInstance("SHA-256").digest(payload));
    if (version == acceptedVersion && acceptedSha != null) need("same_version_different_payload", sha.equals(acceptedSha));
    Object rawLines = p.get("lines");
    need("lines", rawLines instanceof JSONArray && ((JSONArray) rawLines).length() <= MAX_LINES); // 單次線路數上限
    JSONArray a = (JSONArray) rawLines;
    ArrayList<Line> lines = new ArrayList<>();
    HashSet<String> ids = new HashSet<>();
    // One bad line rejects the whole list; there is never a partial result.
    for (int i = 0; i < a.length(); i++) {
      Object item = a.get(i);
      need("line", item instanceof JSONObject);
      JSONObject o = (JSONObject) item;
      keys(
          o,
          "id",
          "server",
          "port",
          "serverName",
          "pins",
          "weight",
          "expiresAtMs"); // 線路 schema 前瞻不相容，未知/缺漏欄位拒收
      String id = text("id", o), server = text("server", o), sni = text("serverName", o);
      // Ids are 2 to 32 lowercase letters, digits or hyphens, not starting with a hyphen; ids.add
      // returns false on a repeat, so duplicate ids fail.
      need("line", id.matches("[a-z0-9][a-z0-9-]{1,31}") && ids.add(id));
      boolean validServer = false;
      if (server != null && server.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) {
        int[] octets = new int[4];
        String[] parts = server.split("\\.");
        boolean canonical = true;
        for (int index = 0; index < 4; index++) {
          // Precedence makes this (leading zero) || (parsed value > 255); with a leading zero the
          // octet is not stored, which is harmless because the loop breaks at once.
          if (parts[index].length() > 1 && parts[index].charAt(0) == '0' || (octets[index] = Integer.parseInt(parts[index])) > 255) {
            canonical = false;
            break;
          }
        }
        // 伺服器位址限制為公網 IPv4；私網、保留、文件用與局域網前綴全部拒收。
        boolean publicIp =
            canonical
                && octets[0] != 0
                && octets[0] != 10
                && octets[0] != 127
                && octets[0] < 224
                && !(octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127)
                && !(octets[0] == 169 && octets[1] == 254)
                && !(octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                && !(octets[0] == 192 && octets[1] == 168)
                && !(octets[0] == 192 && octets[1] == 0 && (octets[2] == 0 || octets[2] == 2))
                && !(octets[0] == 198 && (octets[1] == 18 || octets[1] == 19))
                && !(octets[0] == 198 && octets[1] == 51 && octets[2] == 100)
                && !(octets[0] == 203 && octets[1] == 0 && octets[2] == 113);
        // serverName must either repeat the IP exactly or be a lowercase DNS name of 4 to 253
        // chars with labels of at most 63 chars and an alphabetic last label, e.g.
        // "vpn.example.com"; uppercase names fail.
        if (publicIp
            && (sni.equals(server)
                || (sni.length() >= 4
                    && sni.length() <= 253
                    && sni.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")))) validServer = true;
      }
      need("line", validServer);
      Object rawPins = o.get("pins");
      need("line", rawPins instanceof JSONArray);
      JSONArray pinArray = (JSONArray) rawPins;
      need("line", pinArray.length() >= 1 && pinArray.length() <= 2);
      ArrayList<String> pins = new ArrayList<>();
      for (int k = 0; k < pinArray.length(); k++) {
        Object pinItem = pinArray.get(k);
        boolean validPin = false;
        if (pinItem instanceof String) {
          String pin = (String) pinItem;
          try {
            // 44 Base64 chars ending in a single '=' decode to 32 bytes; re-encoding rejects
            // strings whose last char carries nonzero spare bits, and pins.contains rejects a
            // repeated pin within one line.
            if (pin != null && pin.matches("[A-Za-z0-9+/]{43}=")) {
              byte[] digest = Base64.getDecoder().decode(pin);
              validPin =
                  digest.length == 32 && Base64.getEncoder().encodeToString(digest).equals(pin) && !pins.contains(pin);
            }
          } catch (IllegalArgumentException ignored) {
          }
        }
        need("line", validPin);
        pins.add((String) pinItem);
      }
      // Weight may be zero; lineExpires is only range-checked and may differ from the list expiry.
      int port = (int) number(o, "port", 1, 65535);
      int weight = (int) number(o, "weight", 0, 100);
      long lineExpires = number(o, "expiresAtMs", 1, maxMs);
      // 與清單同時到期的線路沿用清單的 30 天寬限。
      boolean directoryExpiry = lineExpires == expires;
      // With list expires 1,000,000 and an equal lineExpires, the stored expiry becomes
      // 2,593,000,000; any other lineExpires is stored as is.
      lines.add(
          new Line(
              id,
              server,
              port,
              sni,
              pins,
              weight,
              directoryExpiry ? expires + (30L * 86_400_000L) : lineExpires,
              directoryExpiry));
    }
    // Parsed.expires is the raw list expiry without grace, while a Line's expires may include it.
    return new Parsed(version, expires, sha, lines);
  }

  /**
   * Only a JSON string passes; numbers, null and nested values fail as paid_lines_text, while a
   * missing key makes org.json throw JSONException from get.
   */
  public static String text(String key, JSONObject o) throws Exception {
    Object value = o.get(key);
    need("text", value instanceof String);
    return (String) value;
  }

  public static long number(JSONObject o, String key, long min, long max) throws Exception {
    Object value = o.get(key); // json org 以 Integer/Long 表示整數；Double、字串、布林與 null 等型別拒收。
    need("number", value instanceof Integer || value instanceof Long);
    long result = ((Number) value).longValue();
    need("number", result >= min && result <= max);
    return result;
  }

  /**
   * Equal counts plus every actual key being expected imply the key sets are identical, since JSON
   * object keys are unique.
   */
  public static void keys(JSONObject o, String... expected) throws Exception {
    HashSet<String> set = new HashSet<>(Arrays.asList(expected));
    need("shape", o.length() == set.size());
    Iterator<String> it = o.keys();
    while (it.hasNext())
      need("shape", set.contains(it.next())); // JSON 物件未知與缺漏欄位一律拒收。
  }

  /**
   * For example need("rollback", false) throws an Exception with message "paid_lines_rollback".
   */
  public static void need(String category, boolean condition) throws Exception {
    if (!condition) throw new Exception("paid_lines_" + category);
  }

  /**
   * Masking with 0xff stops sign extension, so byte -1 prints as "ff"; output is lowercase, two
   * chars per byte, and empty for an empty array.
   */
  public static String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return s.toString();
  }
}
