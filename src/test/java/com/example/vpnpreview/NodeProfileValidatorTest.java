/*
 * Tests of the node profile rules that every connect passes (NodeProfileValidator.isValid).
 */
package com.example.vpnpreview;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Each check hands a literal JSON profile and a format name to NodeProfileValidator.isValid and
 * asserts only the boolean it returns.
 */
public class NodeProfileValidatorTest {
    /**
     * The 24 base64 characters with two padding signs decode to 16 bytes, the key length the
     * 128-bit 2022 method accepts.
     */
    private static final String KEY16 = "AAAAAAAAAAAAAAAAAAAAAA==";
    /**
     * The 44 base64 characters with one padding sign decode to 32 bytes, used as a 256-bit key and
     * as a certificate pin.
     */
    private static final String KEY32 = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    /**
     * The profile text is the assertion message, so a failing case shows the JSON it was given.
     */
    private static void check(boolean expected, String format, String profile) throws Exception {
        assertEquals(profile, expected, NodeProfileValidator.isValid(format, new JSONObject(profile)));
    }

    /**
     * The port is spliced in without quotes, so callers can pass an integer, a decimal or a quoted
     * string to test the number-type rule.
     */
    private static String ss(String server, String port, String method, String password) {
        return "{\"server\":\"" + server + "\",\"server_port\":" + port + ",\"method\":\"" + method
                + "\",\"password\":\"" + password + "\"}";
    }

    @Test
    public void shadowsocksNeedsExactKeysAeadCiphersAndKeyLengths() throws Exception {
        check(true, "shadowsocks", ss("node.example.com", "8388", "aes-256-gcm", "secret"));
        check(true, "shadowsocks", ss("2001:db8::1", "8388", "chacha20-ietf-poly1305", "secret"));
        // A 2022 method checks the decoded key length: the 128-bit method takes one 16-byte key,
        // and the 256-bit one takes two 32-byte keys joined by a colon.
        check(true, "shadowsocks", ss("192.0.2.7", "8388", "2022-blake3-aes-128-gcm", KEY16));
        check(true, "shadowsocks", ss("192.0.2.7", "8388", "2022-blake3-aes-256-gcm", KEY32 + ":" + KEY32));
        // A 32-byte key is refused for the 128-bit method, so a longer key does not pass.
        check(false, "shadowsocks", ss("192.0.2.7", "8388", "2022-blake3-aes-128-gcm", KEY32));
        check(false, "shadowsocks", ss("192.0.2.7", "8388", "2022-blake3-aes-256-gcm", "not base64!"));
        check(false, "shadowsocks", ss("192.0.2.7", "8388", "rc4-md5", "secret"));
        check(false, "shadowsocks", ss("192.0.2.7", "8388", "aes-256-gcm", ""));
        // Ports 443.5, 0 and "8388" are all refused: the port has to be a JSON integer, and zero
        // is not allowed.
        check(false, "shadowsocks", ss("192.0.2.7", "443.5", "aes-256-gcm", "secret"));
        check(false, "shadowsocks", ss("192.0.2.7", "0", "aes-256-gcm", "secret"));
        check(false, "shadowsocks", ss("192.0.2.7", "\"8388\"", "aes-256-gcm", "secret"));
        check(false, "shadowsocks", ss("node..example.com", "8388", "aes-256-gcm", "secret"));
        check(false, "shadowsocks", ss("1.2.3.256", "8388", "aes-256-gcm", "secret"));
        // A missing password and an extra "plugin" key are both refused, so the key set must match
        // exactly.
        check(false, "shadowsocks", "{\"server\":\"192.0.2.7\",\"server_port\":8388,\"method\":\"aes-256-gcm\"}");
        check(false, "shadowsocks", "{\"server\":\"192.0.2.7\",\"server_port\":8388,\"method\":\"aes-256-gcm\","
                + "\"password\":\"secret\",\"plugin\":\"obfs\"}");
        // The same valid shadowsocks profile fails under other format names, so validity depends
        // on the format as well as the JSON.
        check(false, "wireguard", ss("192.0.2.7", "8388", "aes-256-gcm", "secret"));
        check(false, "vmess", ss("192.0.2.7", "8388", "aes-256-gcm", "secret"));
    }

    /**
     * Builds a trojan profile with a fixed port 443 and password; tls becomes the body of the
     * "tls" object, and extra adds more top-level fields after it.
     */
    private static String trojan(String server, String tls, String extra) {
        return "{\"server\":\"" + server + "\",\"server_port\":443,\"password\":\"secret\",\"tls\":{" + tls + "}"
                + extra + "}";
    }

    /**
     * The TLS body always has enabled true and insecure false; extra adds more TLS fields after
     * server_name.
     */
    private static String tls(String serverName, String extra) {
        return "\"enabled\":true,\"insecure\":false,\"server_name\":\"" + serverName + "\"" + extra;
    }

    @Test
    public void trojanNeedsVerifiedTlsPublicSniAndWellFormedPins() throws Exception {
        check(true, "trojan", trojan("1.2.3.4", tls("node.example.com", ""), ""));
        check(true, "trojan", trojan("1.2.3.4", tls("1.2.3.4", ""), ""));
        check(true, "trojan", trojan("1.2.3.4", tls("node.example.com", ",\"certificate_public_key_sha256\":[\""
                + KEY32 + "\",\"" + KEY32 + "\"]"), ""));
        check(true, "trojan", trojan("1.2.3.4", tls("node.example.com", ",\"alpn\":[\"h2\"]"),
                ",\"transport\":{\"type\":\"ws\",\"path\":\"/ws\",\"headers\":{\"Host\":\"cdn.example.com\"}}"));
        check(false, "trojan", "{\"server\":\"1.2.3.4\",\"server_port\":443,\"password\":\"secret\"}");
        // Certificate checks turned off, or "enabled" left out, are each enough to refuse the
        // profile.
        check(false, "trojan", trojan("1.2.3.4", "\"enabled\":true,\"insecure\":true,\"server_name\":\"a.example\"", ""));
        check(false, "trojan", trojan("1.2.3.4", "\"insecure\":false,\"server_name\":\"a.example\"", ""));
        check(false, "trojan", trojan("1.2.3.4", tls("localhost", ""), ""));
        check(false, "trojan", trojan("1.2.3.4", tls("5.6.7.8", ""), ""));
        // Private, shared, loopback, link-local, documentation and multicast addresses are refused
        // even when the SNI equals the server, so the IP-SNI case above holds only for a public
        // address.
        for (String reserved : new String[] {"10.0.0.1", "172.16.0.1", "192.168.1.1", "100.64.0.1", "127.0.0.1",
                "169.254.0.1", "192.0.2.7", "198.51.100.7", "203.0.113.7", "224.0.0.1"}) {
            check(false, "trojan", trojan(reserved, tls(reserved, ""), ""));
        }
        // A list of two 32-byte pins passes, while an empty list, three pins, a 16-byte pin and a
        // pin cut to 43 characters are refused.
        check(false, "trojan", trojan("1.2.3.4", tls("node.example.com", ",\"certificate_public_key_sha256\":[]"), ""));
        check(false, "trojan", trojan("1.2.3.4", tls("node.example.com", ",\"certificate_public_key_sha256\":[\""
                + KEY32 + "\",\"" + KEY32 + "\",\"" + KEY32 + "\"]"), ""));
        check(false, "trojan", trojan("1.2.3.4", tls("node.example.com", ",\"certificate_public_key_sha256\":[\""
                + KEY16 + "\"]"), ""));
        check(false, "trojan", trojan("1.2.3.4", tls("node.example.com", ",\"certificate_public_key_sha256\":[\""
                + KEY32.substring(0, 43) + "\"]"), ""));
        // Only the ws transport passes with a path like "/ws" and a Host header; grpc, a path
        // starting "//" and a Cookie header are each refused.
        check(false, "trojan", trojan("1.2.3.4", tls("node.example.com", ""), ",\"transport\":{\"type\":\"grpc\"}"));
        check(false, "trojan", trojan("1.2.3.4", tls("node.example.com", ""),
                ",\"transport\":{\"type\":\"ws\",\"path\":\"//evil\"}"));
        check(false, "trojan", trojan("1.2.3.4", tls("node.example.com", ""),
                ",\"transport\":{\"type\":\"ws\",\"headers\":{\"Cookie\":\"x\"}}"));
    }
}
