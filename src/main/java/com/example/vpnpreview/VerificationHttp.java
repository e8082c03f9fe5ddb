/*
 * Reads one HTTP/1.x response from a buffered stream and returns its body only if the status,
 * headers, framing and end of stream all pass strict checks. read drives the parse, line reads
 * each CRLF-terminated line, and mark stamps phase timings when a probe is given. One counter
 * array is passed to every line call. It caps the status line, headers, chunk-size lines and chunk
 * terminators together at 8192 bytes.
 */
package com.example.vpnpreview;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

abstract class VerificationHttp {
  public static byte[] read(BufferedInputStream input, int expected, int bodyLimit, Runnable bodyBegin,
      VerificationTimings.Probe timings) throws IOException {
    mark(timings, VerificationTimings.Phase.header_begin);
    var header_bytes = new int[] {0};
    var status_line = line(input, header_bytes);
    // The status must be exactly three digits after "HTTP/1.0 " or "HTTP/1.1 ", so substring(9,
    // 12) is the code; e.g. "HTTP/1.1 204 No Content" gives 204.
    if (!status_line.matches("HTTP/1\\.[01] [0-9]{3}( .*)?")) {
      throw new IOException("http_status");
    }
    var status = Integer.parseInt(status_line.substring(9, 12));
    if (status != expected) {
      throw new IOException("http_status");
    }
    var headers = new HashMap<String, String>();
    while (true) {
      var header = line(input, header_bytes);
      if (header.isEmpty()) {
        break;
      }
      var colon = header.indexOf(':');
      if (colon < 1) {
        throw new IOException("http_header");
      }
      // Names are lowercased and limited to token characters; repeating a header fails, even when
      // the value is the same.
      var name = header.substring(0, colon).toLowerCase(Locale.ROOT);
      if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+")) {
        throw new IOException("http_header");
      }
      if (headers.put(name, header.substring(colon + 1).trim()) != null) {
        throw new IOException("http_duplicate");
      }
    }
    mark(timings, VerificationTimings.Phase.header_return);
    var length_text = headers.get("content-length");
    var transfer = headers.get("transfer-encoding");
    var encoding = headers.get("content-encoding");
    // Content-Encoding must be absent or identity, and a response may not carry both
    // Content-Length and Transfer-Encoding.
    if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
      throw new IOException("http_encoding");
    }
    if (length_text != null && transfer != null) {
      throw new IOException("http_framing");
    }
    var expected_length = -1;
    if (length_text != null) {
      // Allowing at most nine digits keeps the value below 1_000_000_000, so the cast to int after
      // the bodyLimit check cannot overflow.
      if (!length_text.matches("[0-9]{1,9}")) {
        throw new IOException("http_length");
      }
      var parsed = Long.parseLong(length_text);
      if (parsed > bodyLimit) {
        throw new IOException("http_size");
      }
      expected_length = (int) parsed;
    }
    // A 204 may carry Content-Length 0 but no other body framing. It returns an empty body without
    // reading further or checking for end of stream.
    if (status == 204) {
      if (transfer != null || expected_length > 0) {
        throw new IOException("http_204_framing");
      }
      mark(timings, VerificationTimings.Phase.body_begin);
      bodyBegin.run();
      mark(timings, VerificationTimings.Phase.body_return);
      return new byte[0];
    }
    mark(timings, VerificationTimings.Phase.body_begin);
    // bodyBegin runs once, after body_begin is marked, before any body byte is read.
    bodyBegin.run();
    var body = new ByteArrayOutputStream();
    if (transfer != null) {
      if (!"chunked".equalsIgnoreCase(transfer)) {
        throw new IOException("http_transfer");
      }
      while (true) {
        var size_text = line(input, header_bytes);
        // Chunk sizes are 1 to 8 hex digits with no extensions.
        if (!size_text.matches("[0-9a-fA-F]{1,8}")) {
          throw new IOException("http_chunk");
        }
        var size = Long.parseLong(size_text, 16);
        // The limit counts what is already collected; e.g. with bodyLimit 1000 and 900 bytes read,
        // a chunk of c8 (200) fails because 200 > 100.
        if (size > bodyLimit - body.size()) {
          throw new IOException("http_size");
        }
        if (size == 0) {
          break;
        }
        var chunk = new byte[(int) size];
        for (var offset = 0; offset < chunk.length; offset++) {
          var value = input.read();
          if (value < 0) {
            throw new EOFException("http_body");
          }
          chunk[offset] = (byte) value;
        }
        // Each chunk's data must be followed directly by CRLF, which reads as an empty line.
        if (!line(input, header_bytes).isEmpty()) {
          throw new IOException("http_chunk_crlf");
        }
        body.write(chunk);
      }
      // After the zero-size chunk only the closing empty line may follow, so trailer fields are
      // rejected.
      if (!line(input, header_bytes).isEmpty()) {
        throw new IOException("http_trailer");
      }
    } else if (expected_length >= 0) {
      var buffer = new byte[expected_length];
      for (var offset = 0; offset < buffer.length; offset++) {
        var value = input.read();
        if (value < 0) {
          throw new EOFException("http_body");
        }
        buffer[offset] = (byte) value;
      }
      body.write(buffer);
    } else {
      // Without framing the body runs to end of stream; the limit is checked before each byte, so
      // at most bodyLimit bytes are kept.
      while (true) {
        var value = input.read();
        if (value == -1) {
          break;
        }
        if (body.size() >= bodyLimit) {
          throw new IOException("http_size");
        }
        body.write(value);
      }
    }
    mark(timings, VerificationTimings.Phase.body_return);
    // For framed bodies the stream must end right after the body; unframed bodies have already
    // reached end of stream.
    if (transfer != null || expected_length >= 0) {
      mark(timings, VerificationTimings.Phase.eof_begin);
      if (input.read() != -1) {
        throw new IOException("http_extra");
      }
    }
    mark(timings, VerificationTimings.Phase.eof_return);
    if (status == 204 && body.size() != 0) {
      throw new IOException("http_204_body");
    }
    return body.toByteArray();
  }

  public static void mark(VerificationTimings.Probe timings, VerificationTimings.Phase phase) {
    if (timings != null) timings.mark(phase);
  }

  /**
   * Returns the line without its CRLF. A bare LF, a CR not followed by LF, or any byte outside
   * visible ASCII and space (tabs included) fails. End of stream before CRLF raises EOFException,
   * and every byte, the CRLF included, counts toward the shared 8192 limit.
   */
  public static String line(BufferedInputStream input, int[] used) throws IOException {
    var bytes = new ByteArrayOutputStream();
    var previous = -1;
    while (true) {
      var value = input.read();
      if (value == -1) {
        throw new EOFException("http_eof");
      }
      used[0] += 1;
      if (used[0] > 8192) {
        throw new IOException("headers_size");
      }
      if (previous == '\r' && value == '\n') {
        var data = bytes.toByteArray();
        return new String(data, 0, data.length - 1, StandardCharsets.US_ASCII);
      }
      if (value == '\n' || previous == '\r') {
        throw new IOException("http_line");
      }
      if (value == '\r' || (value >= 0x20 && value <= 0x7e)) {
        bytes.write(value);
        previous = value;
        continue;
      }
      throw new IOException("http_line");
    }
  }
}
