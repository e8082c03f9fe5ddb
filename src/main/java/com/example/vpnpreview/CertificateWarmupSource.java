/*
 * Empty interface; warmup setup passes an anonymous instance of it.
 */
package com.example.vpnpreview;

interface CertificateWarmupSource {
}
