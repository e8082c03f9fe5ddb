/*
 * What a link the in-app browser does not load itself may do: dial a number, write a mail, or,
 * for an intent:// link, load the web fallback address it names in the browser. Everything else
 * is BLOCKED. BrowserWebViewClient builds the DIAL and EMAIL policies itself and asks fallback for
 * an intent link, which only ever yields WEB or BLOCKED.
 */
package com.example.vpnpreview;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class ExternalLinkPolicy {
    enum Action {
        DIAL,
        EMAIL,
        WEB,
        BLOCKED
    }

    static final ExternalLinkPolicy BLOCKED = new ExternalLinkPolicy(Action.BLOCKED, null);
    private static final String FALLBACK_KEY = "S.browser_fallback_url=";

    final Action action;
    /** The address handed on: a tel: or mailto: URL, or the accepted web fallback. */
    final String url;

    ExternalLinkPolicy(Action action, String url) {
        this.action = action;
        this.url = url;
    }

    /**
     * True when text holds a character no external link may carry: a control or format character,
     * a line or paragraph separator, a backslash, U+FFFD or a surrogate half. A missing part, such
     * as the fragment of a plain tel: link, is null and not unsafe.
     */
    static boolean unsafeText(String text) {
        if (text == null) return false;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (Character.isISOControl(character)
                    || Character.getType(character) == Character.FORMAT
                    || character == '\u2028' || character == '\u2029'
                    || character == '\\' || character == '\uFFFD'
                    || Character.isSurrogate(character)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The policy of an intent:// link from its raw fragment, shaped "Intent;key=value;...;end":
     * WEB with the percent-decoded S.browser_fallback_url when NavigationRequest accepts it, else
     * BLOCKED. The intent itself is never started.
     */
    static ExternalLinkPolicy fallback(String rawFragment) {
        if (rawFragment == null || !rawFragment.startsWith("Intent;")
                || !rawFragment.endsWith(";end")) {
            return BLOCKED;
        }
        for (String part : rawFragment.split(";")) {
            if (!part.startsWith(FALLBACK_KEY)) continue;
            String decoded;
            try {
                // A literal '+' stays '+': only %XX escapes are decoded.
                decoded = URLDecoder.decode(part.substring(FALLBACK_KEY.length())
                        .replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException malformed) {
                return BLOCKED;
            }
            if (unsafeText(decoded)) return BLOCKED;
            NavigationRequest target = NavigationRequest.parse(decoded);
            return target.accepted ? new ExternalLinkPolicy(Action.WEB, target.url) : BLOCKED;
        }
        return BLOCKED;
    }
}
