/*
 * Builds a DNS A-record query for a hostname and strictly checks the reply, returning only the
 * IPv4 addresses that the answer section links to that hostname. query writes the header, the
 * labels and the question. response checks the header and the question, then walks every resource
 * record using name and word, which do all bounds checks. It then resolves CNAME chains and
 * collects the matching A records. answer wraps response for callers that need at least one
 * address and a zero response code. Any malformed input ends in an IOException whose message names
 * the part that failed.
 */
package com.example.vpnpreview;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

abstract class VerificationDnsPacket {
  /**
   * The header sets only the recursion-desired flag (0x0100) and one question, which asks for type
   * 1 (A) in class 1 (IN). A leading or doubled dot yields an empty label and is rejected. Java's
   * split drops a trailing empty string, so a single trailing dot passes.
   */
  public static byte[] query(int id, String hostname) throws IOException {
    if (hostname.length() > 253) {
      throw new IOException("dns_name");
    }
    var bytes = new ByteArrayOutputStream();
    var data = new DataOutputStream(bytes);
    data.writeShort(id);
    data.writeShort(0x0100);
    data.writeShort(1);
    data.writeShort(0);
    data.writeShort(0);
    data.writeShort(0);
    for (var label : hostname.split("\\.")) {
      var ascii = label.getBytes(StandardCharsets.US_ASCII);
      if (ascii.length < 1
          || ascii.length > 63
          || !label.matches("[a-zA-Z0-9-]+")) {
        throw new IOException("dns_name");
      }
      data.writeByte(ascii.length);
      data.write(ascii);
    }
    data.writeByte(0);
    data.writeShort(1);
    data.writeShort(1);
    return bytes.toByteArray();
  }

  public static Response response(byte[] packet, int id, String hostname) throws IOException {
    // Packets outside 12 to 4096 bytes fail, and so do replies whose ID differs; id is masked to
    // 16 bits so it can be compared with the unsigned word.
    if (packet.length < 12 || packet.length > 4096
        || word(packet, 0) != (id & 0xffff)) {
      throw new IOException("dns_packet");
    }
    var flags = word(packet, 2);
    var answers = word(packet, 6);
    var records = answers + word(packet, 8) + word(packet, 10);
    // In the flags word, 0x8000 is the response bit, 0x7800 the opcode, and 0x0240 the truncation
    // and reserved Z bits. Exactly one question is required, and at most 64 records across the
    // answer, authority and additional sections.
    if ((flags & 0x8000) == 0
        || (flags & 0x7800) != 0
        || (flags & 0x0240) != 0
        || word(packet, 4) != 1
        || records > 64) {
      throw new IOException("dns_packet");
    }
    var offset = new int[] {12};
    // offset is a one-element array so that name can advance it; after the question name it points
    // at QTYPE and QCLASS, which must both be 1.
    if (!hostname.equalsIgnoreCase(name(packet, offset))
        || word(packet, offset[0]) != 1
        || word(packet, offset[0] + 2) != 1) {
      throw new IOException("dns_question");
    }
    offset[0] += 4;
    var parsed = new ArrayList<Record>();
    var answer_records = new ArrayList<Record>();
    for (var index = 0; index < records; index++) {
      var record = new Record();
      record.owner = name(packet, offset);
      // Each record header holds type, class, a 4-byte TTL that is skipped, and the data length at
      // at + 8; the data starts 10 bytes in.
      var at = offset[0];
      var type = word(packet, at);
      var clazz = word(packet, at + 2);
      var length = word(packet, at + 8);
      var data_at = at + 10;
      var data_end = data_at + length;
      if (data_end > packet.length) {
        throw new IOException("dns_packet");
      }
      if (clazz == 1 && type == 1) {
        if (length != 4) {
          throw new IOException("dns_address");
        }
        record.address = Arrays.copyOfRange(packet, data_at, data_end);
      }
      // A CNAME target must end exactly at the record end; a compressed target leaves the cursor
      // right after its pointer.
      if (clazz == 1 && type == 5) {
        var cursor = new int[] {data_at};
        record.alias = name(packet, cursor);
        if (cursor[0] != data_end) {
          throw new IOException("dns_cname");
        }
      }
      // OPT records (type 41) are walked as options, each a 2-byte code, a 2-byte length and its
      // data, and each must fit inside the record.
      if (type == 41) {
        while (data_at < data_end) {
          if (data_end - data_at < 4) {
            throw new IOException("dns_packet");
          }
          var option_length = word(packet, data_at + 2);
          data_at += 4;
          if (option_length > data_end - data_at) {
            throw new IOException("dns_packet");
          }
          data_at += option_length;
        }
      } else if (clazz == 1) {
        if (type == 28 && length != 16) {
          throw new IOException("dns_address");
        }
        // NS, PTR, DNAME, SOA, MX and SRV carry names. MX puts them after a 2-byte preference, and
        // SRV after 6 bytes of priority, weight and port. The names must parse and end on the
        // record boundary; SOA instead needs two names followed by exactly 20 bytes.
        if (type == 2 || type == 12 || type == 39 || type == 6 || type == 15 || type == 33) {
          var prefix = type == 15 ? 2 : type == 33 ? 6 : 0;
          if (length < prefix + 1) {
            throw new IOException("dns_packet");
          }
          var cursor = new int[] {data_at + prefix};
          name(packet, cursor);
          if (type == 6) {
            if (cursor[0] >= data_end) {
              throw new IOException("dns_packet");
            }
            name(packet, cursor);
            if (cursor[0] + 20 != data_end) {
              throw new IOException("dns_packet");
            }
          } else if (cursor[0] != data_end) {
            throw new IOException("dns_packet");
          }
        }
        if (type == 16) {
          // TXT data is a run of length-prefixed strings; e.g. the bytes 03 'a' 'b' 'c' consume 4
          // bytes, and the last string must land on data_end.
          while (data_at < data_end) {
            var string_length = packet[data_at++] & 0xff;
            if (string_length > data_end - data_at) {
              throw new IOException("dns_packet");
            }
            data_at += string_length;
          }
        }
      }
      offset[0] = data_end;
      parsed.add(record);
      // The first answers records form the answer section; later ones are authority or additional
      // records.
      if (index < answers) {
        answer_records.add(record);
      }
    }
    // Trailing bytes after the last counted record are rejected.
    if (offset[0] != packet.length) {
      throw new IOException("dns_packet");
    }
    // Aliases from all sections must agree: an owner with two different targets fails, and so does
    // any CNAME loop.
    var aliases = new HashMap<String, String>();
    for (Record record : parsed) {
      if (record.alias != null) {
        var previous = aliases.put(record.owner, record.alias);
        if (previous != null && !previous.equals(record.alias)) {
          throw new IOException("dns_cname");
        }
      }
    }
    for (var owner : aliases.keySet()) {
      var seen = new HashSet<String>();
      for (var current = owner; aliases.containsKey(current); current = aliases.get(current)) {
        if (!seen.add(current)) {
          throw new IOException("dns_cname");
        }
      }
    }
    // The answer-only map holds a subset of the entries just checked, so it has no loops and the
    // walk from the hostname below always ends.
    aliases.clear();
    for (Record record : answer_records) {
      if (record.alias != null) {
        aliases.put(record.owner, record.alias);
      }
    }
    var names = new HashSet<String>();
    var current = hostname.toLowerCase(Locale.ROOT);
    names.add(current);
    while (aliases.containsKey(current)) {
      current = aliases.get(current);
      names.add(current);
    }
    var addresses = new ArrayList<InetAddress>();
    for (Record record : answer_records) {
      if (record.address != null && names.contains(record.owner)) {
        addresses.add(InetAddress.getByAddress(record.address));
      }
    }
    var response_code = flags & 0x000f;
    // A successful reply whose answer A records all lie off the chain is rejected, rather than
    // being reported as having no addresses.
    if (response_code == 0 && addresses.isEmpty()) {
      for (Record record : answer_records) {
        if (record.address != null) {
          throw new IOException("dns_empty");
        }
      }
    }
    // Addresses are reported only with response code 0; any other code comes back with an empty
    // list.
    return new Response(response_code, response_code == 0 ? addresses : Collections.emptyList());
  }

  public static ArrayList<InetAddress> answer(byte[] packet, int id, String hostname) throws IOException {
    // A nonzero response code is rejected from the flags word before the full parse runs.
    if (packet.length >= 4 && (word(packet, 2) & 0x000f) != 0) {
      throw new IOException("dns_packet");
    }
    var response = response(packet, id, hostname);
    if (response.addresses.isEmpty()) {
      throw new IOException("dns_empty");
    }
    return new ArrayList<>(response.addresses);
  }

  /**
   * Reads a possibly compressed name at offset[0] and returns it lowercased. After the first
   * pointer, offset is left just past that pointer; otherwise it is left just past the zero
   * terminator. visited and the 128-step bound stop pointer loops.
   */
  public static String name(byte[] packet, int[] offset) throws IOException {
    var at = offset[0];
    var labels = new StringBuilder();
    var visited = new HashSet<Integer>();
    var jumped = -1;
    for (var hops = 0; hops <= 127; hops++) {
      if (at >= packet.length || !visited.add(at)) {
        throw new IOException("dns_name");
      }
      var length = packet[at++] & 0xff;
      if ((length & 0xc0) == 0xc0) {
        if (at >= packet.length) {
          throw new IOException("dns_name");
        }
        // A pointer is two bytes with top bits 11; e.g. bytes C0 0C give ((0xC0 & 0x3f) << 8) |
        // 0x0C = 12, the first byte after the header and the lowest target allowed.
        var target = ((length & 0x3f) << 8) | (packet[at++] & 0xff);
        if (jumped < 0) {
          jumped = at;
        }
        if (target < 12 || target >= packet.length) {
          throw new IOException("dns_name");
        }
        at = target;
        continue;
      }
      // Labels whose top bits are 01 or 10, that are longer than 63 bytes, or that run past the
      // packet are rejected.
      if ((length & 0xc0) != 0 || length > 63 || at + length > packet.length) {
        throw new IOException("dns_name");
      }
      if (length == 0) {
        offset[0] = jumped >= 0 ? jumped : at;
        return labels.toString().toLowerCase(Locale.ROOT);
      }
      if (labels.length() > 0) {
        labels.append('.');
      }
      for (var index = 0; index < length; index++) {
        var value = packet[at++] & 0xff;
        // Label bytes must be visible ASCII, which excludes space and control characters.
        if (value < 0x21 || value > 0x7e) {
          throw new IOException("dns_name");
        }
        labels.append((char) value);
      }
      if (labels.length() > 253) {
        throw new IOException("dns_name");
      }
    }
    throw new IOException("dns_name");
  }

  /**
   * Reads a big-endian unsigned 16-bit value, throwing dns_packet instead of an index error when
   * fewer than two bytes remain.
   */
  public static int word(byte[] packet, int at) throws IOException {
    if (at < 0 || at + 2 > packet.length) {
      throw new IOException("dns_packet");
    }
    return ((packet[at] & 0xff) << 8) | (packet[at + 1] & 0xff);
  }

  /**
   * address is set only for class IN A records, and alias only for class IN CNAME records.
   */
  public static final class Record {
    public String owner;
    public String alias;
    public byte[] address;

    private Record() {}
  }

  public static final class Response {
    public final int rcode;
    public final List<InetAddress> addresses;

    public Response(int rcode, List<InetAddress> addresses) {
      this.rcode = rcode;
      // The addresses are copied into an unmodifiable list.
      this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
    }
  }
}
