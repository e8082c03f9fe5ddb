/*
 * Shares one process-wide monitor object and a payment request counter.
 */
package com.example.vpnpreview;

import java.util.concurrent.atomic.AtomicInteger;

abstract class AccountIdentityLock {
    public static final Object LOCK = new Object();
    public static final AtomicInteger PAYMENT_REQUESTS = new AtomicInteger();
}
