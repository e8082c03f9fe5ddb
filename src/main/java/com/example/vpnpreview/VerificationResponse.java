/*
 * Parses a short response body as a literal IP address and throws
 * IllegalArgumentException("probe_invalid") on bad input. A body that is empty or over 128 bytes
 * is rejected. Text containing a colon is passed to getByName only if it holds nothing but hex
 * digits, colons and dots; anything else must be four dotted decimal octets.
 */
package com.example.vpnpreview;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

abstract class VerificationResponse {
    public static InetAddress ipifyAddress(byte[] body) throws UnknownHostException {
        if (body.length == 0 || body.length > 128) throw new IllegalArgumentException("probe_invalid");
        String value = new String(body, StandardCharsets.UTF_8).trim();
        if (value.indexOf(':') >= 0) {
            if (!value.matches("[0-9a-fA-F:.]+")) throw new IllegalArgumentException("probe_invalid");
            return InetAddress.getByName(value);
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and is rejected.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) throw new IllegalArgumentException("probe_invalid");
        byte[] address = new byte[4];
        for (int index = 0; index < 4; index++) {
            if (!parts[index].matches("[0-9]{1,3}")) throw new IllegalArgumentException("probe_invalid");
            int octet = Integer.parseInt(parts[index]);
            if (octet > 255) throw new IllegalArgumentException("probe_invalid");
            address[index] = (byte) octet;
        }
        return InetAddress.getByAddress(address);
    }
}
