/*
 * Runs a verification network call with cancellation and at most one retry. Resources holds the
 * sockets and the DNS cancel hook owned by the current attempt. cancel() detaches them under the
 * lock, and raw/udp close any socket registered after cancellation. boundedRetry checks state,
 * opens a timing row, runs the call and records the outcome. On failure it retries only after
 * per-attempt flags are reset and every resource has been released. Budget supplies the remaining
 * time and validity used here and by TimedInputStream.
 */
package com.example.vpnpreview;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

final class VerificationTransport {
    /**
     * valid() false makes check throw; remainingMs feeds the retry decision and socket read
     * timeouts.
     */
    public interface Budget {
        int remainingMs();

        boolean valid();
    }

    @FunctionalInterface
    interface AttemptCall {
        byte[] run() throws IOException, InterruptedException;
    }

    /**
     * Plain fields are read and written under this object's monitor; the volatile ones are also
     * read and written outside it.
     */
    public static final class Resources {
        public Socket raw;
        public DatagramSocket udp;
        public Runnable dnsCancel;
        public boolean cancelled;
        public String cancellationCause = "none";
        public String failureCancellation = "none";
        public boolean failureCaptured;
        public String diagnosticFailureStage = "unknown";
        public volatile String lastRetryCause = "none";
        public volatile int attemptCount;
        public volatile String phase = "queued";
        public volatile String tlsOperation = "none";
        public VerificationTimings.Probe timing;

        /**
         * The socket is closed and the exception thrown after the lock is released, so close never
         * runs while holding the monitor.
         */
        public final void raw(Socket socket) throws IOException {
            boolean alreadyCancelled;
            synchronized (this) {
                alreadyCancelled = cancelled;
                if (!alreadyCancelled) raw = socket;
            }
            if (alreadyCancelled) {
                socket.close();
                throw new InterruptedIOException("cancelled");
            }
        }

        public final void udp(DatagramSocket socket) throws InterruptedIOException {
            boolean alreadyCancelled;
            synchronized (this) {
                alreadyCancelled = cancelled;
                if (!alreadyCancelled) udp = socket;
            }
            if (alreadyCancelled) {
                socket.close();
                throw new InterruptedIOException("cancelled");
            }
        }

        /**
         * Resources are detached under the lock and closed after it is released; close errors are
         * ignored. Once cancelled, a later call returns early because nothing remains to close.
         */
        public final void cancel() {
            Socket closingSocket;
            DatagramSocket closingUdp;
            Runnable closingDns;
            synchronized (this) {
                if (cancelled && raw == null && udp == null && dnsCancel == null) return;
                cancelled = true;
                phase = "closing";
                closingSocket = raw;
                raw = null;
                closingUdp = udp;
                udp = null;
                closingDns = dnsCancel;
                dnsCancel = null;
            }
            if (closingSocket != null) {
                try {
                    closingSocket.close();
                } catch (IOException ignored) {
                }
            }
            if (closingUdp != null) closingUdp.close();
            if (closingDns != null) {
                try {
                    closingDns.run();
                } catch (RuntimeException ignored) {
                }
            }
        }

        /**
         * The first cause wins here. The probe timing receives every call but keeps only its own
         * first cause. Any other cause throws.
         */
        public final synchronized void markCancellation(String cause) {
            if (!cause.equals("winner") && !cause.equals("cancelled")) {
                throw new IllegalArgumentException("cancellation_cause");
            }
            if ("none".equals(cancellationCause)) cancellationCause = cause;
            if (timing != null) timing.attemptCancellation(cause);
        }

        /**
         * Runs once per attempt. The stage comes from the active TLS operation name, checked
         * against the whitelist; failing that, from the latest row's stage; otherwise it stays
         * "unknown". boundedRetry clears failureCaptured before a retry.
         */
        public final synchronized void captureFailure() {
            if (failureCaptured) return;
            failureCancellation = cancellationCause;
            failureCaptured = true;
            if (timing != null) {
                String operation = tlsOperation;
                String stage = "unknown";
                VerificationAttemptTimings attempts = timing.attempts;
                synchronized (attempts) {
                    if (!"none".equals(operation)) {
                        stage = VerificationAttemptTimings.fixed(
                                operation, VerificationAttemptTimings.STAGES);
                    } else if (attempts.count > 0) {
                        stage = attempts.rows[attempts.count - 1].stage;
                    }
                }
                diagnosticFailureStage = stage;
                synchronized (timing.attempts) {
                    timing.attempts.markName("failure_observed");
                }
            }
        }

        public final synchronized boolean cancelled() {
            return cancelled;
        }

        public final void mark(VerificationTimings.Phase phase) {
            if (timing != null) timing.mark(phase);
        }

        /**
         * After captureFailure this returns the cause frozen at failure time; before it, the live
         * cause.
         */
        public final synchronized String failureCancellation() {
            return failureCaptured ? failureCancellation : cancellationCause;
        }

        /**
         * cancel() sets phase to "closing"; this overwrites it with "done".
         */
        public final void done() {
            cancel();
            phase = "done";
        }
    }

    /**
     * isInterrupted reads the interrupt flag without clearing it, so a thread that has been
     * interrupted keeps failing here.
     */
    public static void check(Resources resources, Budget budget) throws InterruptedIOException {
        if (resources.cancelled() || !budget.valid() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("cancelled");
        }
    }

    /**
     * Loops at most twice. A success marks the row as returned and returns the bytes. A failure is
     * recorded in the timing rows and then either rethrown or reset for another attempt.
     */
    public static byte[] boundedRetry(AttemptCall call, Resources resources,
            Budget budget, BooleanSupplier proofAllows,
            ExceptionMapper category, ExceptionMapper throwable,
            ExceptionMapper errno) throws IOException, InterruptedException {
        for (int number = 1; ; number++) {
            check(resources, budget);
            resources.attemptCount = number;
            if (resources.timing != null) {
                VerificationAttemptTimings attempts = resources.timing.attempts;
                synchronized (attempts) {
                    // A row is created only when number is exactly the next count, so there are at
                    // most two rows and no slot is skipped.
                    if (number >= 1 && number <= 2 && number == attempts.count + 1) {
                        attempts.rows[number - 1] = new VerificationAttemptTimings.Row();
                        attempts.count = number;
                        attempts.markName("attempt_begin");
                    }
                }
            }
            try {
                byte[] response = call.run();
                if (resources.timing != null) resources.timing.attemptReturned();
                return response;
            } catch (Exception failure) {
                // The failure is captured first so that diagnosticFailureStage is ready for
                // attemptFailure. Mapper errors fall back to "other" and "none" so they never
                // replace the original exception.
                resources.captureFailure();
                if (resources.timing != null) {
                    String failureClass;
                    try {
                        failureClass = throwable.apply(failure);
                    } catch (RuntimeException | LinkageError mapperFailure) {
                        failureClass = "other";
                    }
                    String errnoCode;
                    try {
                        errnoCode = errno.apply(failure);
                    } catch (RuntimeException | LinkageError mapperFailure) {
                        errnoCode = "none";
                    }
                    resources.timing.attemptFailure(resources.diagnosticFailureStage,
                            failureClass, errnoCode, resources.failureCancellation());
                }
                // A retry needs all of these: the first attempt, a category other than "none", a
                // valid budget with time left, the proof check passing, and no interrupt. For
                // example, a first failure with 500 ms left and the proof check true goes on to a
                // retry.
                String cause = category.apply(failure);
                if (number >= 2 || cause.equals("none") || !budget.valid()
                        || budget.remainingMs() <= 0 || !proofAllows.getAsBoolean()
                        || Thread.currentThread().isInterrupted()) {
                    throw failure;
                }
                // Retry only when nothing was cancelled and the previous attempt released its resources.
                synchronized (resources) {
                    if (!"none".equals(resources.cancellationCause)
                            || !"none".equals(resources.failureCancellation)
                            || resources.raw != null || resources.udp != null
                            || resources.dnsCancel != null) {
                        throw failure;
                    }
                    // Clearing these flags lets check pass again and lets captureFailure record
                    // the second attempt afresh; lastRetryCause keeps the category.
                    resources.cancelled = false;
                    resources.failureCaptured = false;
                    resources.failureCancellation = "none";
                    resources.tlsOperation = "none";
                    resources.diagnosticFailureStage = "unknown";
                    resources.lastRetryCause = cause;
                }
            }
        }
    }

    public final SSLSocketFactory tlsFactory;
    public final int port;

    /**
     * Uses the platform default TLS socket factory and port 443.
     */
    public VerificationTransport() {
        this.tlsFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        this.port = 443;
    }
}
