/*
 * Runs one of four runtime tasks chosen by the id given to the constructor: 0 ends the session
 * when the account identity is no longer current, 1 is the expiry timer, 2 is the renewal timer,
 * which only hands work to the io executor, and any other id performs the blocking renewal
 * request. The request path publishes its client in the runtime so close or end can cancel it,
 * applies the new lease through the guard under the runtime's lock, and then re-arms timers, ends
 * the session, or schedules a backoff retry depending on the failure code.
 */
package com.example.vpnpreview;

import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public final class PaidSessionRuntime$RuntimeTask implements Runnable {
    public final int kind;
    public final PaidSessionRuntime paidSessionRuntime;

    public PaidSessionRuntime$RuntimeTask(PaidSessionRuntime paidSessionRuntime, int kind) {
        this.kind = kind;
        this.paidSessionRuntime = paidSessionRuntime;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (!paidSessionRuntime.latest.identity.current()) {
                    paidSessionRuntime.end("account_session_changed");
                    return;
                }
                return;
            case 1:
                boolean expired;
                // The recheck under the lock matters because a renewal may have moved the deadline
                // after this task was scheduled; a stale expiry task then finds time left and does
                // nothing.
                synchronized (paidSessionRuntime) {
                    expired = !paidSessionRuntime.closed
                            && paidSessionRuntime.guard.remaining(SystemClock.elapsedRealtime()) == 0L;
                }
                if (expired) {
                    paidSessionRuntime.end("paid_authorization_expired");
                }
                return;
            case 2:
                // Handing off to io keeps the timer thread free, so expiry can still fire while a
                // request blocks.
                synchronized (paidSessionRuntime) {
                    if (!paidSessionRuntime.closed) {
                        paidSessionRuntime.io.execute(new PaidSessionRuntime$RuntimeTask(paidSessionRuntime, 3));
                    }
                }
                return;
            default:
                if (paidSessionRuntime.closed) {
                    return;
                }
                PaidAccessClient client = new PaidAccessClient(paidSessionRuntime.context);
                paidSessionRuntime.client = client;
                // A close that ran before client was published found nothing to cancel, so this
                // path cancels the new client itself.
                if (paidSessionRuntime.closed) {
                    client.cancelled = true;
                    HttpURLConnection httpURLConnection = client.connection;
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                        return;
                    }
                    return;
                }
                try {
                    PaidAccessClient.Grant grant = client.acquire(paidSessionRuntime.latest.identity);
                    boolean renewed;
                    synchronized (paidSessionRuntime) {
                        // A grant that arrives after close or end is discarded here.
                        if (paidSessionRuntime.closed) {
                            return;
                        }
                        renewed = paidSessionRuntime.guard.renew(grant.lease, SystemClock.elapsedRealtime());
                        if (renewed) {
                            paidSessionRuntime.latest = grant;
                            paidSessionRuntime.failures = 0;
                        }
                    }
                    if (renewed) {
                        paidSessionRuntime.arm();
                    } else {
                        // A lease the guard refuses ends the session rather than retrying.
                        paidSessionRuntime.end("paid_authorization_changed");
                    }
                    return;
                } catch (Exception e) {
                    String code;
                    // A Failure keeps its own code, plain IOExceptions count as transient network
                    // loss, and TLS errors or anything else count as rejection.
                    if (e instanceof PaidAccessClient.Failure) {
                        code = ((PaidAccessClient.Failure) e).code;
                    } else if (e instanceof IOException && !(e instanceof SSLException)) {
                        code = "PAID_NETWORK_UNAVAILABLE";
                    } else {
                        code = "PAID_AUTH_REJECTED";
                    }
                    // If the account identity changed, the session ends as account_session_changed
                    // unless the code already names a device replacement or invalid session, which
                    // keep their own stop reason below.
                    if (!paidSessionRuntime.latest.identity.current() && !"ACCOUNT_DEVICE_REPLACED".equals(code) && !"ACCOUNT_SESSION_INVALID".equals(code)) {
                        paidSessionRuntime.end("account_session_changed");
                        return;
                    }
                    if (!"MEMBERSHIP_REQUIRED".equals(code) && !"MEMBERSHIP_EXPIRED".equals(code)) {
                        if ("ACCOUNT_SESSION_INVALID".equals(code) || "ACCOUNT_DEVICE_REPLACED".equals(code) || "account_session_changed".equals(code) || "PAID_AUTH_REJECTED".equals(code)) {
                            paidSessionRuntime.end("PAID_AUTH_REJECTED".equals(code) ? "paid_authorization_revoked" : PaidAccessClient.sessionStopReason(code));
                            return;
                        } else {
                            // 暫時性錯誤：在租約到期前以指數退避重試續期。
                            synchronized (paidSessionRuntime) {
                                int attempt = paidSessionRuntime.failures;
                                paidSessionRuntime.failures = attempt + 1;
                                long remaining = paidSessionRuntime.guard.remaining(SystemClock.elapsedRealtime());
                                long delay;
                                if (remaining <= 1000L) {
                                    delay = -1L;
                                } else {
                                    // Attempts 0, 1, 2 and 3 or more wait 1,000, 2,000, 4,000 and
                                    // 8,000 ms, always leaving 1,000 ms before the deadline: with
                                    // 5,000 ms left on attempt 3 the delay is 4,000; with 1,000 ms
                                    // or less no retry is scheduled and the expiry task ends the
                                    // session.
                                    delay = Math.min(1000L << Math.min(3, Math.max(0, attempt)), remaining - 1000L);
                                }
                                if (!paidSessionRuntime.closed && delay > 0L) {
                                    paidSessionRuntime.renewal = paidSessionRuntime.timer.schedule(new PaidSessionRuntime$RuntimeTask(paidSessionRuntime, 2), delay, TimeUnit.MILLISECONDS);
                                }
                                return;
                            }
                        }
                    } else {
                        paidSessionRuntime.end("paid_membership_expired");
                        return;
                    }
                } finally {
                    // Cleared only if it still points at this request's client, so a client
                    // published by a later request is kept.
                    if (paidSessionRuntime.client == client) {
                        paidSessionRuntime.client = null;
                    }
                }
        }
    }
}
