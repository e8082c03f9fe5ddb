/*
 * Verifies a signed paid-lease envelope and turns it into an immutable PaidLease. parse checks the
 * outer JSON shape, verifies an RSA SHA-256 signature over a fixed context line plus the decoded
 * payload, then checks the payload's fields against the caller's device, account and clocks and a
 * list of Trust entries that describe allowed endpoints. The static helpers base64, keys, text and
 * number all fail through need, which throws a checked Exception with the message
 * paid_claim_rejected without declaring it. The constructor hashes a key-sorted canonical form of
 * the accepted profile, so profiles that differ only in key order hash the same.
 */
package com.example.vpnpreview;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PaidLease {
    /**
     * An endpoint a lease may point to: a 3072-bit RSA key, a dotted IPv4 server, a port in
     * 1..65535, a non-empty TLS server name and a non-empty pin list; anything else throws
     * IllegalArgumentException("paid_trust_invalid").
     */
    public static final class Trust {
        public final RSAPublicKey key; public final String server; public final int port; public final String serverName; public final List pins;
        public Trust(PublicKey key, String server, int port, String serverName, List pins) {
            if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() != 3072
                    || pins == null || pins.isEmpty() || port < 1 || port > 65535
                    || server == null || !server.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
                    || serverName == null || serverName.isEmpty()) throw new IllegalArgumentException("paid_trust_invalid");
            // The pattern allows any three digits per octet, so "999" passes it; this loop rejects
            // octets above 255.
            for (String part : server.split("\\.")) if (Integer.parseInt(part) > 255) throw new IllegalArgumentException("paid_trust_invalid");
            this.key = (RSAPublicKey) key; this.server = server; this.port = port; this.serverName = serverName;
            // The pins are held in an unmodifiable copy, so later edits to the caller's list do
            // not change this trust, and parse compares a fixed order.
            this.pins = Collections.unmodifiableList(new ArrayList(pins));
        }
    }
    public final String account, device, profileHash;
    public final long generation, serial, issued, expires, deadline;
    public final JSONObject profile;

    public PaidLease(String account, String device, long generation, long serial, long issued, long expires,
              long deadline, JSONObject profile) throws NoSuchAlgorithmException, JSONException {
        this.account = account; this.device = device; this.generation = generation; this.serial = serial;
        this.issued = issued; this.expires = expires; this.deadline = deadline; this.profile = profile;
        // SHA-256 over the UTF-8 bytes of canonical(profile), passed to ManagedNodeRepository.hex.
        profileHash = ManagedNodeRepository.hex(MessageDigest.getInstance("SHA-256").digest(canonical(profile).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns a lease only if every check passes; any failure throws paid_claim_rejected or one of
     * the declared exceptions. nowMs is wall-clock time, and the returned deadline lies on the
     * elapsedNow clock.
     */
    public static PaidLease parse(String envelope, ArrayList<Trust> trusts, String device, String account,
                            long maxDeadline, long nowMs, long elapsedNow) throws CharacterCodingException,
            InvalidKeyException, NoSuchAlgorithmException, SignatureException, JSONException {
        // Caps the envelope at 65536 UTF-8 bytes before any parsing.
        need(!trusts.isEmpty() && envelope != null && envelope.getBytes(StandardCharsets.UTF_8).length <= 65536);
        // Only the first trust's key verifies the signature; the trust loop below also requires
        // the matching entry to carry this same key.
        RSAPublicKey key = trusts.get(0).key;
        new ManagedNodeRepository.StrictJson(envelope).check();
        // keys demands exactly these three names, so both extra and missing fields fail.
        JSONObject outer = new JSONObject(envelope); keys(outer, "schemaVersion", "payloadBase64", "signatureBase64");
        // With max 1 and a minimum of 1, schemaVersion must be the integer 1.
        number(outer, "schemaVersion", 1L);
        byte[] payload = base64(32768, text("payloadBase64", outer));
        // base64 only bounds the length from above, so the next check demands exactly 384 bytes.
        byte[] signatureBytes = base64(384, text("signatureBase64", outer));
        need(signatureBytes.length == 384);
        Signature signature = Signature.getInstance("SHA256withRSA"); signature.initVerify(key);
        // The signature covers a fixed context line followed by the raw payload bytes, so a
        // signature over the same payload made without that prefix does not verify.
        signature.update("vpn-paid-lease-v1\n".getBytes(StandardCharsets.US_ASCII)); signature.update(payload);
        need(signature.verify(signatureBytes));
        // The decoder reports bad UTF-8 with CharacterCodingException instead of replacing it.
        String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload)).toString();
        new ManagedNodeRepository.StrictJson(text).check();
        JSONObject root = new JSONObject(text);
        keys(root, "purpose", "leaseId", "accountId", "deviceId", "generation", "credentialSerial", "countryCode",
                "issuedAtMs", "expiresAtMs", "profile");
        need("vpn-paid-lease-v1".equals(text("purpose", root))
                && text("countryCode", root).matches("[A-Z]{2}")
                && isUuid(device) && device.equals(text("deviceId", root))
                && account.matches("acct_[a-f0-9]{32}") && account.equals(text("accountId", root))
                && isUuid(text("leaseId", root)));
        // Each value must be an integral JSON number from 1 to 9007199254740991.
        long generation = number(root, "generation", 9007199254740991L), serial = number(root, "credentialSerial", 9007199254740991L);
        long issued = number(root, "issuedAtMs", 9007199254740991L), expires = number(root, "expiresAtMs", 9007199254740991L);
        // Example: issued 1000 and expires 61000 give a 60000 ms window, the most allowed; issued
        // may be at most 5 s ahead of nowMs, expires must still be in the future, and it must not
        // pass maxDeadline.
        need(expires > issued && expires - issued <= 60000 && issued <= nowMs + 5000 && expires > nowMs
                && expires <= maxDeadline);
        JSONObject raw = root.getJSONObject("profile"); keys(raw, "protocol", "outbound");
        need("trojan".equals(text("protocol", raw)));
        JSONObject outbound = raw.getJSONObject("outbound"); keys(outbound, "type", "server", "server_port", "password", "tls");
        need("trojan".equals(text("type", outbound)) && text("password", outbound).matches("[A-Za-z0-9_-]{43}"));
        JSONObject tls = outbound.getJSONObject("tls"); keys(tls, "enabled", "server_name", "certificate_public_key_sha256");
        need(Boolean.TRUE.equals(tls.get("enabled")));
        String server = text("server", outbound), serverName = text("server_name", tls);
        // server_port is limited to 1..65535, so the cast to int loses nothing.
        int serverPort = (int) number(outbound, "server_port", 65535);
        JSONArray pinArray = tls.getJSONArray("certificate_public_key_sha256"); need(pinArray.length() >= 1 && pinArray.length() <= 2);
        ArrayList<String> pins = new ArrayList<>(); for (int i = 0; i < pinArray.length(); i++) pins.add(pinArray.getString(i));
        boolean trusted = false;
        // Accepted only if one trust matches the key, server, port and server name, and has the
        // same pins in the same order.
        for (Trust trust : trusts) if (trust.key.equals(key) && trust.server.equals(server)
                && trust.port == serverPort && trust.serverName.equals(serverName) && trust.pins.equals(pins)) { trusted = true; break; }
        need(trusted);
        // Copies outbound through its JSON text, drops type and forces tls.insecure to false
        // before the validator sees it; this copy becomes the stored profile.
        JSONObject accepted = new JSONObject(outbound.toString()); accepted.remove("type");
        accepted.getJSONObject("tls").put("insecure", false);
        need(NodeProfileValidator.isValid("trojan", accepted));
        // Remaining lifetime, capped by the full window. Example: issued 0, expires 60000 and
        // nowMs 20000 give min(40000, 60000) = 40000, returned as elapsedNow + 40000.
        long lifetimeMs = Math.min(expires - nowMs, expires - issued);
        // Guards the sum elapsedNow + lifetimeMs against long overflow.
        need(elapsedNow >= 0 && lifetimeMs > 0 && elapsedNow <= Long.MAX_VALUE - lifetimeMs);
        text("leaseId", root);
        return new PaidLease(account, device, generation, serial, issued, expires, elapsedNow + lifetimeMs, accepted);
    }

    /** True only for a well-formed UUID in its canonical lower-case form. */
    private static boolean isUuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (Exception rejected) {
            return false;
        }
    }

    /**
     * The length bound is the padded Base64 length for maxDecodedBytes (384 bytes allow 512
     * characters), checked before decoding; re-encoding and comparing rejects non-canonical text
     * such as missing padding.
     */
    public static byte[] base64(int maxDecodedBytes, String text) {
        need(text.length() <= ((maxDecodedBytes + 2) / 3) * 4);
        byte[] output = Base64.getDecoder().decode(text);
        need(output.length <= maxDecodedBytes && Base64.getEncoder().encodeToString(output).equals(text));
        return output;
    }
    /**
     * The object's key set must equal names exactly: the counts agree and every present key is
     * listed.
     */
    public static void keys(JSONObject value, String... names) {
        HashSet<String> expected = new HashSet<>(Arrays.asList(names));
        need(value.length() == expected.size());
        for (Iterator<String> it = value.keys(); it.hasNext();) need(expected.contains(it.next()));
    }
    /**
     * A missing key throws JSONException from get; a present non-string value fails need.
     */
    public static String text(String name, JSONObject object) throws JSONException { Object value = object.get(name); need(value instanceof String); return (String) value; }
    /**
     * Only Integer or Long values pass, so 1.0 or "1" fails; the result must be within 1..max.
     */
    public static long number(JSONObject object, String name, long max) throws JSONException {
        Object value = object.get(name);
        need(value instanceof Long || value instanceof Integer);
        long result = ((Number) value).longValue(); need(result >= 1 && result <= max); return result;
    }
    /** Rejects the claim with a checked exception that callers need not declare. */
    public static void need(boolean value) { if (!value) throw sneakyThrow(new Exception("paid_claim_rejected")); }
    /**
     * Serialises with object keys sorted and no whitespace, recursing into objects and arrays;
     * strings go through JSONObject.quote and other values through String.valueOf.
     */
    public static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value; ArrayList<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add); Collections.sort(keys);
            StringJoiner joiner = new StringJoiner(",", "{", "}");
            for (String key : keys) joiner.add(JSONObject.quote(key) + ":" + canonical(object.get(key)));
            return joiner.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value; StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (int i = 0; i < array.length(); i++) joiner.add(canonical(array.get(i))); return joiner.toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    /**
     * The generic cast is erased, so the checked Exception is rethrown unchanged while need
     * declares nothing; the RuntimeException return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
