/*
 * Turns a failed verification call into a short code, such as its retry category, failure code or
 * errno name.
 */
package com.example.vpnpreview;

@FunctionalInterface
interface ExceptionMapper {
    String apply(Exception failure);
}
