/*
 * Verifies Ed25519 signatures with BigInteger arithmetic mod P = 2^255 - 19. Points are
 * four-element arrays in extended coordinates X, Y, Z, T, where x = X/Z, y = Y/Z and T = XY/Z.
 * decode builds points from 32-byte encodings through recoverX, add and mul combine them, and
 * equal compares them. verify checks that s times B equals R plus h times A, where h is the
 * SHA-512 hash of R, the key and the message.
 */
package com.example.vpnpreview;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Ed25519 signature verification using BigInteger arithmetic.
 */
final class Ed25519Verify {
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255)
        .subtract(BigInteger.valueOf(19));
    static final BigInteger L = BigInteger.ONE.shiftLeft(252)
        .add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger D = BigInteger.valueOf(-121665)
        .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    private static final BigInteger I = BigInteger.valueOf(2)
        .modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    private static final BigInteger TWO = BigInteger.valueOf(2);
    static final BigInteger[] B;

    static {
        final BigInteger y = BigInteger.valueOf(4)
            .multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        final BigInteger x = recoverX(y, 0);
        B = new BigInteger[] {
            x, y, BigInteger.ONE, x.multiply(y).mod(P)
        };
    }

    private Ed25519Verify() {
    }

    private static BigInteger recoverX(final BigInteger y, final int sign) {
        if (y.compareTo(P) >= 0) return null;
        final BigInteger y2 = y.multiply(y).mod(P);
        // Solves the curve equation for x squared: (y^2 - 1)/(D*y^2 + 1).
        final BigInteger x2 = y2.subtract(BigInteger.ONE)
            .multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P);
        if (x2.signum() == 0) return sign == 0 ? BigInteger.ZERO : null;
        BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(x2).mod(P).equals(BigInteger.ZERO)) {
            x = x.multiply(I).mod(P);
        }
        if (!x.multiply(x).subtract(x2).mod(P).equals(BigInteger.ZERO)) {
            return null;
        }
        // Picks the root whose low bit matches the sign; x = 0 with sign 1 was rejected above.
        if (x.testBit(0) != (sign == 1)) x = P.subtract(x);
        return x;
    }

    static BigInteger[] add(final BigInteger[] p, final BigInteger[] q) {
        // This addition formula also doubles a point, which mul relies on when it calls add(q, q).
        final BigInteger aa = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P);
        final BigInteger bb = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P);
        final BigInteger cc = TWO.multiply(p[3]).multiply(q[3]).multiply(D).mod(P);
        final BigInteger dd = TWO.multiply(p[2]).multiply(q[2]).mod(P);
        final BigInteger ee = bb.subtract(aa);
        final BigInteger ff = dd.subtract(cc);
        final BigInteger gg = dd.add(cc);
        final BigInteger hh = bb.add(aa);
        return new BigInteger[] {
            ee.multiply(ff).mod(P),
            gg.multiply(hh).mod(P),
            ff.multiply(gg).mod(P),
            ee.multiply(hh).mod(P)
        };
    }

    static BigInteger[] mul(final BigInteger scalar, BigInteger[] point) {
        // Starts at the identity (0, 1, 1, 0) and doubles, then adds per bit from the top, so
        // scalar 5 (binary 101) goes P, 2P, 4P + P.
        BigInteger[] q = {
            BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO
        };
        for (int i = scalar.bitLength() - 1; i >= 0; i--) {
            q = add(q, q);
            if (scalar.testBit(i)) q = add(q, point);
        }
        return q;
    }

    static boolean equal(final BigInteger[] p, final BigInteger[] q) {
        // Cross-multiplies by the other point's Z, so different scalings of one point compare
        // equal.
        return p[0].multiply(q[2]).subtract(q[0].multiply(p[2])).mod(P).signum() == 0 &&
            p[1].multiply(q[2]).subtract(q[1].multiply(p[2])).mod(P).signum() == 0;
    }

    static BigInteger le(final byte[] bytes, final int offset, final int length) {
        // The extra leading zero byte keeps the value non-negative; bytes 01 02 read as 0x0201 =
        // 513.
        final byte[] be = new byte[length + 1];
        for (int i = 0; i < length; i++) be[length - i] = bytes[offset + i];
        return new BigInteger(be);
    }

    static BigInteger[] decode(final byte[] input) {
        return decode(input, 0);
    }

    private static BigInteger[] decode(final byte[] input, final int offset) {
        final byte[] encoded = new byte[32];
        System.arraycopy(input, offset, encoded, 0, encoded.length);
        final int signBit = encoded[31] >> 7 & 1;
        // The top bit of byte 31 is the sign of x and is cleared before y is read.
        encoded[31] &= 0x7f;
        final BigInteger y = le(encoded, 0, encoded.length);
        final BigInteger x = recoverX(y, signBit);
        return x == null ? null : new BigInteger[] {
            x, y, BigInteger.ONE, x.multiply(y).mod(P)
        };
    }

    static boolean verify(final byte[] publicKey, final byte[] message, final byte[] signature) {
        try {
            if (publicKey == null || publicKey.length != 32 ||
                signature == null || signature.length != 64 || message == null) {
                return false;
            }
            final BigInteger[] a = decode(publicKey, 0);
            if (a == null) return false;
            final BigInteger[] r = decode(signature, 0);
            if (r == null) return false;
            final BigInteger s = le(signature, 32, 32);
            // s must lie below the group order L.
            if (s.compareTo(L) >= 0) return false;
            final MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(signature, 0, 32);
            sha512.update(publicKey);
            sha512.update(message);
            final BigInteger h = le(sha512.digest(), 0, 64).mod(L);
            return equal(mul(s, B), add(r, mul(h, a)));
        } catch (Exception ignored) {
            return false;
        }
    }
}
