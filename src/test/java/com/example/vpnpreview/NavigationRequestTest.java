/*
 * The rules of NavigationRequest.parse, which every browser navigation and subresource passes.
 */
package com.example.vpnpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every case goes through NavigationRequest.parse alone and checks either the accepted flag and
 * the normalised URL, or the exact rejection reason.
 */
public class NavigationRequestTest {
    private static void rejected(String reason, String... urls) {
        for (String url : urls) {
            final NavigationRequest request = NavigationRequest.parse(url);
            // Comparing against "accepted" when the request passed makes a wrongly accepted URL
            // fail with that word as the actual value, and the URL itself is the failure message.
            assertEquals(url, reason, request.accepted ? "accepted" : request.reason);
            assertEquals("", request.url);
        }
    }

    @Test
    public void acceptsHttpUrlsWithLowercasedScheme() {
        // Only the scheme is lowercased; host case, path, query and fragment come back unchanged.
        assertEquals("https://News.example.test/a?b#c", NavigationRequest.parse("HTTPS://News.example.test/a?b#c").url);
        for (String url : new String[] {"http://a.test:65535/", "https://1.2.3.4/", "https://[::1]:8080/x", "https://a.test/%20"}) {
            assertTrue(url, NavigationRequest.parse(url).accepted);
        }
    }

    @Test
    public void rejectsEachUnsafeFormWithItsReason() {
        // The long case is 15 + 8178 = 8193 characters; "https:a.test" lacks the slashes and
        // counts as invalid_url, while "http:/path" further down fails as invalid_authority.
        rejected("invalid_url", null, "", "https://a.test/" + "a".repeat(8178), "https://a.test/ x",
            "https://a.test/\u200b", "https://a.test/\\x", "https://a.test/\ud83d\ude00", "https://a.test/%0A",
            "https://a.test/%7f", "https://user@a.test/", "https:a.test");
        rejected("unsupported_scheme", "javascript:alert(1)", "file:///etc/hosts", "ftp://a.test/");
        // An uppercase host with a trailing dot and a subdomain are both refused, so the local
        // host match ignores case, a final dot and extra leading labels.
        rejected("local_shell_url", "https://APPASSETS.androidplatform.net./assets/index.html",
            "https://x.appassets.androidplatform.net/");
        rejected("invalid_authority", "http:/path", "https://a%40b.test/", "https://a..b/", "https://-a.test/",
            "https://a_b.test/", "https://1.2.3/", "https://256.1.1.1/", "https://01.2.3.4/");
        // Together with port 65535 being accepted above, these cases pin both edges of the port
        // range, and an empty port after the colon is not read as the default.
        rejected("invalid_port", "https://a.test:0/", "https://a.test:65536/", "https://a.test:/");
    }
}
