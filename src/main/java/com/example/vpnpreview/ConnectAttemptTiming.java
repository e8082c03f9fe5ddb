/*
 * Records, for one connect attempt, the millisecond offset from startedMonotonicMs at which each
 * Event first occurred, both for the attempt and for up to two candidates. Keys are lower-cased
 * event names in insertion order, offsets are clamped at zero, and the first mark for a name wins.
 * Marks are accepted only while outcome is "running" or "verified". finish() switches the outcome
 * to cancelled or failed, after which everything is ignored. All methods lock the instance, and
 * candidates() returns deep copies so readers never touch live maps.
 */
package com.example.vpnpreview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Phase timings for one connect attempt and its candidates. */
final class ConnectAttemptTiming {
	static final class Candidate {
		final int ordinal;
		final String publicId;
		long sessionId;
		String startupJson = "{}";
		final LinkedHashMap<String, Long> phases = new LinkedHashMap<>();

		Candidate(int ordinal, String publicId) {
			this.ordinal = ordinal;
			this.publicId = publicId;
		}

		/**
		 * Copies the phase map too, so a copy stays stable while the original keeps changing.
		 */
		Candidate(Candidate source) {
			ordinal = source.ordinal;
			publicId = source.publicId;
			sessionId = source.sessionId;
			startupJson = source.startupJson;
			phases.putAll(source.phases);
		}
	}

	enum Event {
		CONNECT_ENTRY,
		PERMISSION_CHECK,
		PERMISSION_RESULT,
		START_QUEUED,
		WORKER_START,
		START_RETURN,
		CANDIDATE_VERDICT,
		FALLBACK_QUEUED,
		FALLBACK_WORKER,
		STOP_ENTER,
		STOP_RETURN,
		NATIVE_VERIFIED_PUBLISH,
		MAIN_DISPATCH,
		UI_ACK,
		UI_ACK_ELIGIBLE,
		ACK_STATUS_BUILD_BEGIN,
		ACK_STATUS_BUILD_END,
		HISTORY_WRITE_QUEUED,
		HISTORY_WRITE_BEGIN,
		HISTORY_WRITE_END,
		CANCELLED,
		FAILED
	}

	final long generation;
	final long startedMonotonicMs;
	final long dispatchSequence;
	long ackSequence = -1;
	String outcome = "running";
	final ArrayList<Candidate> candidates = new ArrayList<>(2);
	final LinkedHashMap<String, Long> phases = new LinkedHashMap<>();

	ConnectAttemptTiming(long generation, long startedMonotonicMs) {
		this.generation = generation;
		this.startedMonotonicMs = startedMonotonicMs;
		dispatchSequence = -1;
		// Records connect_entry at offset 0. Its timestamp equals startedMonotonicMs.
		mark(Event.CONNECT_ENTRY, startedMonotonicMs);
	}

	synchronized boolean accepting() {
		return "running".equals(outcome) || "verified".equals(outcome);
	}

	synchronized int beginCandidate(String publicId, long beforeMonotonicMs) {
		// New candidates are accepted only while running, not once verified, and at most two per
		// attempt. A return of 0 means refused, since ordinals start at 1.
		if (!"running".equals(outcome) || candidates.size() >= 2) return 0;
		final Candidate candidate = new Candidate(candidates.size() + 1, publicId);
		// For example, a start at 1 000 and beforeMonotonicMs 1 250 give start_queued = 250. A
		// timestamp earlier than the start is clamped to 0.
		candidate.phases.put(Event.START_QUEUED.name().toLowerCase(Locale.ROOT),
				Math.max(0, beforeMonotonicMs - startedMonotonicMs));
		candidates.add(candidate);
		mark(Event.START_QUEUED, beforeMonotonicMs);
		return candidate.ordinal;
	}

	/** Binds a native session and its startup status to a candidate. */
	synchronized void bindSession(int ordinal, long sessionId, String startupJson) {
		// Ordinals are 1-based. Non-positive session ids are ignored.
		if (ordinal < 1 || ordinal > candidates.size() || sessionId <= 0) return;
		final Candidate candidate = candidates.get(ordinal - 1);
		// The first session bound to a candidate sticks: a different id is ignored, while the same
		// id may still refresh the startup JSON.
		if (candidate.sessionId != 0 && candidate.sessionId != sessionId) return;
		candidate.sessionId = sessionId;
		// A null string, or one longer than 16 384 characters, keeps the previous JSON, which
		// starts as "{}".
		if (startupJson != null && startupJson.length() <= 16_384) {
			candidate.startupJson = startupJson;
		}
	}

	/** Records one candidate boundary. */
	synchronized void candidateMark(int ordinal, Event event, long monotonicMs) {
		if (!accepting() || ordinal < 1 || ordinal > candidates.size()) return;
		// putIfAbsent keeps the first time recorded for an event, so repeated boundaries do not
		// move it.
		candidates.get(ordinal - 1).phases.putIfAbsent(
				event.name().toLowerCase(Locale.ROOT),
				Math.max(0, monotonicMs - startedMonotonicMs));
	}

	synchronized ArrayList<Candidate> candidates() {
		final ArrayList<Candidate> result = new ArrayList<>(candidates.size());
		for (Candidate candidate : candidates) result.add(new Candidate(candidate));
		return result;
	}

	synchronized void finish(boolean cancelled, long monotonicMs) {
		if (!accepting()) return;
		// The mark is recorded before the outcome changes, because mark() refuses input once the
		// outcome is no longer accepting.
		mark(cancelled ? Event.CANCELLED : Event.FAILED, monotonicMs);
		outcome = cancelled ? "cancelled" : "failed";
	}

	synchronized void mark(Event event, long monotonicMs) {
		if (!accepting()) return;
		phases.putIfAbsent(event.name().toLowerCase(Locale.ROOT),
				Math.max(0, monotonicMs - startedMonotonicMs));
	}

	synchronized String outcome() {
		return outcome;
	}

	synchronized void retainSessionDiagnostic(String startupJson, long sessionId) {
		for (Candidate candidate : candidates) {
			// This only reaches candidates already bound to this id, so its effect is to refresh
			// their startup JSON.
			if (candidate.sessionId == sessionId && sessionId > 0) {
				bindSession(candidate.ordinal, sessionId, startupJson);
			}
		}
	}

	synchronized boolean sessionMatches(long sessionId) {
		// Only the most recent candidate's session counts. After a fallback, a session from the
		// first candidate no longer matches.
		return accepting() && !candidates.isEmpty() && sessionId > 0
				&& candidates.get(candidates.size() - 1).sessionId == sessionId;
	}
}
