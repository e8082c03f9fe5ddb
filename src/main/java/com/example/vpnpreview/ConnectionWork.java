/*
 * A process-wide atomic counter, inFlight, shared through a static field.
 */
package com.example.vpnpreview;

import java.util.concurrent.atomic.AtomicInteger;

abstract class ConnectionWork {
	static final AtomicInteger inFlight = new AtomicInteger();
}
