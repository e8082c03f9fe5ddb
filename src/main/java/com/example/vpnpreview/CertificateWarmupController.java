/*
 * Runs the native system-certificate warmup on the supplied executor, with at most one run in
 * flight. Work is tracked by a generation counter. foreground() with a new source takes ownership,
 * bumps the generation, invalidates the native snapshot when loaded is set, and requests a run.
 * The same source only re-requests a run when none is running and none has succeeded. run() takes
 * the request under the lock, calls native code outside it, then records warmed, native_failed or
 * stale and schedules again if a new request arrived meanwhile. snapshot() copies the state into
 * an immutable Snapshot that can render itself as JSON.
 */
package com.example.vpnpreview;

import io.nekohasekai.libbox.Libbox;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** One foreground-eligible kick-off source and one idle executor runner. */
final class CertificateWarmupController {
	long generation;
	boolean loaded;
	boolean eligible;
	boolean succeeded;
	long token;
	boolean tokenValid;
	boolean startup;
	boolean running;
	boolean requested;
	Object owner;
	/**
	 * A value of -1 means no run has started or finished yet. These values, and the other
	 * timestamps, are System.nanoTime converted to milliseconds.
	 */
	long started = -1;
	long finished = -1;
	long runGeneration = -1;
	long runEpoch = -1;
	String outcome = "idle";
	private final Executor executor;

	/**
	 * Handed over where a task controller is asked for (the timings argument here, the tasks of
	 * DnsSendState); nothing reads it, so it has no members.
	 */
	static final class TaskController {
	}

	CertificateWarmupController(Object listener, ExecutorService executor, Object timings) {
		this.executor = executor;
	}

	synchronized void foreground(Object source) {
		// A repeat call from the current owner keeps the generation. It only re-requests a run
		// when nothing is running and the last run did not succeed.
		if (this.owner == source && eligible) {
			startup = false;
			if (!running && !succeeded) {
				requested = true;
				schedule();
			}
			return;
		}
		this.owner = source;
		eligible = true;
		startup = false;
		change(true);
	}

	void change(boolean warm) {
		// Bumping the generation marks any in-flight run as stale when it completes.
		generation++;
		succeeded = false;
		requested = warm;
		if (loaded) {
			try {
				// Clearing tokenValid first means that if the native call throws, snapshot reports
				// the epoch as -1 instead of a superseded token.
				tokenValid = false;
				token = Libbox.invalidateSystemCertificateSnapshot();
				tokenValid = true;
			} catch (RuntimeException | LinkageError ignored) {
				// Clearing requested here means the schedule() call below does nothing after a
				// failed invalidation.
				requested = false;
				outcome = "invalidate_failed";
				finished = System.nanoTime() / 1_000_000L;
			}
		}
		schedule();
	}

	synchronized Snapshot snapshot() {
		return new Snapshot(generation, loaded && tokenValid ? token : -1,
				!eligible ? "none" : startup ? "startup_lease" : "resumed",
				running, requested, runGeneration, runEpoch, started, finished,
				outcome);
	}

	void schedule() {
		// Setting running before handing off to the executor prevents a second schedule() from
		// queuing a duplicate run.
		if (!eligible || !requested || running) return;
		running = true;
		try {
			executor.execute(this::run);
		} catch (RuntimeException ignored) {
			// A rejected execute leaves the controller idle with no pending request, so a later
			// foreground() can try again.
			running = false;
			requested = false;
			outcome = "executor_rejected";
			finished = System.nanoTime() / 1_000_000L;
		}
	}

	private void run() {
		final long laneGeneration;
		synchronized (CertificateWarmupController.this) {
			// The request may have been withdrawn after scheduling, for example by a failed
			// invalidation. In that case the run releases running and exits.
			if (!requested) {
				running = false;
				return;
			}
			requested = false;
			laneGeneration = generation;
			runGeneration = laneGeneration;
			runEpoch = loaded && tokenValid ? token : -1;
			started = System.nanoTime() / 1_000_000L;
			outcome = "running";
		}
		String text;
		try {
			// Called outside the lock, so foreground() and snapshot() are not blocked during
			// native work. Null stands for any native failure.
			text = Libbox.warmSystemCertificates(laneGeneration);
		} catch (RuntimeException | LinkageError ignored) {
			text = null;
		}
		synchronized (CertificateWarmupController.this) {
			running = false;
			finished = System.nanoTime() / 1_000_000L;
			// A generation change during the run makes the result stale. succeeded is left as
			// change() set it, which is false.
			if (generation != laneGeneration) {
				outcome = "stale";
			} else if (text != null) {
				succeeded = true;
				outcome = "warmed";
			} else {
				succeeded = false;
				outcome = "native_failed";
			}
			// A change during the run may have requested another pass.
			schedule();
		}
	}

	static final class Snapshot {
		final long generation;
		final long epoch;
		final String ownerState;
		final boolean running;
		final boolean requested;
		final long runGeneration;
		final long runEpoch;
		final long startedMonotonicMs;
		final long finishedMonotonicMs;
		final String outcome;

		Snapshot(long generation, long epoch, String ownerState, boolean running,
				boolean requested, long runGeneration, long runEpoch,
				long startedMonotonicMs, long finishedMonotonicMs,
				String outcome) {
			this.generation = generation;
			this.epoch = epoch;
			this.ownerState = ownerState;
			this.running = running;
			this.requested = requested;
			this.runGeneration = runGeneration;
			this.runEpoch = runEpoch;
			this.startedMonotonicMs = startedMonotonicMs;
			this.finishedMonotonicMs = finishedMonotonicMs;
			this.outcome = outcome;
		}

		/**
		 * Produces a flat JSON object, for example
		 * {"generation":2,"epoch":-1,"ownerState":"resumed",...,"outcome":"warmed"}.
		 */
		String json() {
			return "{\"generation\":" + generation
					+ ",\"epoch\":" + epoch
					+ ",\"ownerState\":\"" + ownerState
					+ "\",\"running\":" + running
					+ ",\"requested\":" + requested
					+ ",\"runGeneration\":" + runGeneration
					+ ",\"runEpoch\":" + runEpoch
					+ ",\"startedMonotonicMs\":" + startedMonotonicMs
					+ ",\"finishedMonotonicMs\":" + finishedMonotonicMs
					+ ",\"outcome\":\"" + outcome + "\"}";
		}
	}
}
