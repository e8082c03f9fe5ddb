/*
 * Holds one browser-control session that links a MainActivity host and a BrowserActivity page,
 * both held weakly, through a Phase state machine and two counters. operationEpoch fences inline,
 * bookmark and permission callbacks, and menuEpoch fences menu snapshot reads. Each callback
 * carries the epoch it was issued under and is ignored unless that epoch still matches, the same
 * host and live page remain, and the session is within 30 minutes of createdAt. Operation
 * callbacks must also arrive within 15 s of queuedAt, and menu reads within 2 s of menuReadAt.
 * closeInternal is the single terminal step: it moves the session to CLOSED, invalidates both
 * epochs and detaches the session from the registry and the host.
 */
package com.example.vpnpreview;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.LinkedHashMap;

/**
 * Bounded browser-control lease shared by MainActivity and BrowserActivity.
 *
 * <p>The browser page is held weakly, and callbacks are fenced by the operation
 * and menu epochs so a stale callback cannot act on newer state.
 */
final class BrowserControlSession {
	interface Host {
	}

	interface Page {
	}

	enum Action {
		OPEN_MODE,
		START,
		STOP
	}

	/** VPN state as shown by the browser menu. */
	static final class VpnState {
		final boolean available;
		final boolean connected;
		final boolean active;
		final boolean stopping;
		final String mode;
		final String selection;
		final String country;

		VpnState(boolean available, boolean connected, boolean active,
				boolean stopping, String mode, String selection, String country) {
			this.available = available;
			this.connected = connected;
			this.active = active;
			this.stopping = stopping;
			this.mode = mode;
			this.selection = selection;
			this.country = country;
		}

		static VpnState unavailable() {
			return new VpnState(false, false, false, false, "", "", "");
		}

		/** STOP needs an active VPN, START an inactive one. */
		boolean permits(Action action) {
			// An unavailable or stopping state blocks every action. OPEN_MODE always yields false
			// here, because only STOP with an active VPN or START with an inactive one passes.
			if (!available || stopping) return false;
			return action == Action.STOP ? active : action == Action.START && !active;
		}
	}

	/** Presentation cell owned by the browser menu. */
	static final class DisplayedToggleIntent {
		/**
		 * Starts as the unavailable state, so nothing counts as displayed until the refresher
		 * writes a real one.
		 */
		VpnState displayed = VpnState.unavailable();
	}

	enum Phase {
		IDLE,
		QUEUED,
		CONTROLS,
		INLINE_QUEUED,
		INLINE_RUNNING,
		INLINE_PERMISSION,
		BOOKMARK,
		CLOSED
	}
	/**
	 * 30 minutes of elapsed time, measured from createdAt by withinLifetime.
	 */
	private static final long MAX_SESSION_MS = 30 * 60 * 1000L;
	private static final long MENU_READ_TIMEOUT_MS = 2_000L;
	private static final long OPERATION_TIMEOUT_MS = 15_000L;

	static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Sessions are keyed by token. closeInternal removes its entry while holding the class lock.
	 */
	static final LinkedHashMap<String, BrowserControlSession> REGISTRY =
			new LinkedHashMap<>();

	final String token;
	final long createdAt;
	final WeakReference<Host> host;
	/**
	 * Starts cleared, so pageMatches and the live checks fail until a page is stored here.
	 */
	WeakReference<Page> page = new WeakReference<>(null);
	Phase phase = Phase.IDLE;
	Action action;
	long queuedAt;
	long operationEpoch;
	long menuEpoch;
	boolean menuOpen;
	boolean menuReadPending;
	long menuReadAt;

	BrowserControlSession(MainActivity host, String token, long createdAt) {
		this.host = new WeakReference<>(host);
		this.token = token;
		this.createdAt = createdAt;
	}

	/** Records a live menu revision and asks for one bounded snapshot. */
	void beginMenuPresentation(BrowserActivity page, long nowElapsed) {
		final Host live = host.get();
		if (!pageMatches(page)) return;
		// Incrementing before anything else invalidates any read posted for an earlier menu
		// revision. The menu is marked open even if the host check below fails and no read is
		// posted.
		final long epoch = ++menuEpoch;
		menuOpen = true;
		menuReadPending = false;
		if (!menuLive(live, epoch, nowElapsed)) return;
		menuReadAt = nowElapsed;
		menuReadPending = true;
		try {
			final MainActivity activity = (MainActivity) live;
			// The read runs later on the host's inline handler with the captured epoch, so
			// menuReadCurrent can reject it if the menu was closed or reopened in the meantime.
			activity.inlineHandler.post(() -> activity.browserReadInlineMenu(this, epoch));
		} catch (RuntimeException ignored) {
			// If the cast or the post throws, no read is outstanding, but the menu stays marked
			// open.
			menuReadPending = false;
		}
	}

	/** Ends a live menu revision. */
	void endMenuPresentation(Page page) {
		// The epoch moves only when something was open or pending, so repeated end calls do not
		// advance it.
		if (pageMatches(page) && (menuOpen || menuReadPending)) {
			menuEpoch++;
			menuOpen = false;
			menuReadPending = false;
		}
	}

	boolean controlsActive(Host live) {
		final Page current = page.get();
		return host.get() == live && phase == Phase.CONTROLS && current != null
				&& ((BrowserActivity) current).browserPageAlive()
				&& withinLifetime(SystemClock.elapsedRealtime());
	}

	boolean inlineCurrent(Host live, long expectedEpoch, long nowElapsed) {
		// IDLE is accepted as well as INLINE_RUNNING. The nowElapsed >= queuedAt check rejects
		// times earlier than the queueing, and the difference must be at most 15 000 ms.
		return (phase == Phase.INLINE_RUNNING || phase == Phase.IDLE)
				&& inlineLive(live, expectedEpoch, nowElapsed, true) &&
				nowElapsed >= queuedAt && nowElapsed - queuedAt <= OPERATION_TIMEOUT_MS;
	}

	void finishInline(Host live, long expectedEpoch) {
		// Only the host and epoch that issued the operation can finish it. The epoch itself is not
		// advanced here.
		if (host.get() != live || operationEpoch != expectedEpoch) return;
		if (phase == Phase.INLINE_QUEUED || phase == Phase.INLINE_RUNNING) {
			action = null;
			phase = Phase.IDLE;
		}
	}

	boolean inlinePermissionCurrent(MainActivity live, long expectedEpoch,
			long nowElapsed) {
		// Unlike the inline and bookmark checks, this passes false, so the page does not need to
		// be resumed.
		return phase == Phase.INLINE_PERMISSION
				&& inlineLive(live, expectedEpoch, nowElapsed, false)
				&& nowElapsed >= queuedAt
				&& nowElapsed - queuedAt <= OPERATION_TIMEOUT_MS;
	}

	/** Brings the browser back to the front once a pending inline permission returns. */
	void returnInlinePermission(MainActivity live, long expectedEpoch,
			long nowElapsed) {
		if (!inlinePermissionCurrent(live, expectedEpoch, nowElapsed)) return;
		final Page pageCallback = page.get();
		// The phase and epoch change before the relaunch, so a second return carrying the same
		// epoch fails the check above.
		phase = Phase.IDLE;
		operationEpoch++;
		try {
			final BrowserActivity activity = (BrowserActivity) pageCallback;
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				// The reorder-to-front and single-top flags bring the existing browser activity
				// forward rather than stacking a new instance.
				MainActivity.startExternalFlow(activity, new Intent(
						activity, BrowserActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		} catch (RuntimeException ignored) {
			// Any failure here, including a cleared page reference that makes the call throw, ends
			// the whole session.
			closeInternal();
		}
	}

	boolean bookmarkCurrent(Host live, long expectedEpoch, long nowElapsed) {
		return phase == Phase.BOOKMARK && (inlineLive(live, expectedEpoch, nowElapsed, true)) &&
				nowElapsed >= queuedAt &&
				nowElapsed - queuedAt <= OPERATION_TIMEOUT_MS;
	}

	void completeBookmark(Host live, long expectedEpoch,
			long nowElapsed, boolean success, String termination) {
		if (!bookmarkCurrent(live, expectedEpoch, nowElapsed)) return;
		final Page pageCallback = page.get();
		// The result is consumed once: the phase and epoch advance even when the dialog below no
		// longer matches and nothing is shown.
		phase = Phase.IDLE;
		operationEpoch++;
		final BrowserActivity activity = (BrowserActivity) pageCallback;
		// The open dialog must still belong to this exact epoch. A dialog reopened under a newer
		// epoch is left alone.
		if (!activity.browserPageResumed() || activity.bookmarkDialog == null
				|| activity.bookmarkEpoch != expectedEpoch) {
			return;
		}
		if (activity.bookmarkTimeout != null) {
			// Removing the pending timeout keeps it from firing after the result has already been
			// handled.
			activity.menuHandler.removeCallbacks(activity.bookmarkTimeout);
		}
		activity.bookmarkTimeout = null;
		activity.bookmarkEpoch = -1L;
		if (success) {
			activity.dismissBookmarkDialog();
			activity.feedback("收藏已保存到这台设备");
		} else {
			activity.bookmarkAdd.setEnabled(true);
			activity.bookmarkName.setEnabled(true);
			activity.bookmarkUrl.setEnabled(true);
			// On failure the inputs are re-enabled so the user can retry. The termination value
			// "save_unconfirmed" selects the message about an unconfirmed restore, and any other
			// value gets the generic retry message.
			activity.feedback("save_unconfirmed".equals(termination)
					? "未能确认保存，原记录恢复也未确认。请保留输入并重试。"
					: "未能确认保存，请检查名称、地址或本机存储后重试。");
		}
	}

	void cancelBookmark(Page pageCallback, long expectedEpoch) {
		if (pageMatches(pageCallback) && phase == Phase.BOOKMARK
				&& operationEpoch == expectedEpoch) {
			phase = Phase.IDLE;
			operationEpoch++;
		}
	}

	void closeInternal() {
		// The guard on CLOSED makes closing idempotent. Advancing both epochs invalidates every
		// outstanding menu and operation callback at once.
		if (phase != Phase.CLOSED) {
			menuEpoch++;
			menuOpen = false;
			menuReadPending = false;
			operationEpoch++;
			phase = Phase.CLOSED;
			action = null;
			page.clear();
			synchronized (BrowserControlSession.class) {
				REGISTRY.remove(token);
			}
			final Host live = host.get();
			if (live != null) {
				final MainActivity activity = (MainActivity) live;
				// The host is cleared only if it still points at this session, so closing an older
				// session cannot hide the return control of a newer one.
				if (activity.browserControl == this) {
					activity.browserControl = null;
					activity.browserReturnGeneration++;
					if (activity.browserReturn != null) {
						activity.browserReturn.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	boolean pageMatches(Page expected) {
		// A null page never matches, and a CLOSED session matches nothing.
		return expected != null && phase != Phase.CLOSED && page.get() == expected;
	}

	boolean menuLive(Host live, long expectedEpoch,
			long nowElapsed) {
		final Page current = page.get();
		return host.get() == live && live != null
				&& ((MainActivity) live).inlineShellReady()
				&& pageMatches(current) && current != null
				&& ((BrowserActivity) current).browserPageAlive()
				&& ((BrowserActivity) current).browserPageResumed()
				&& menuOpen && menuEpoch == expectedEpoch
				&& withinLifetime(nowElapsed);
	}

	boolean withinLifetime(long nowElapsed) {
		// For example, with createdAt 1 000, a now of 1 801 000 is still inside the lifetime
		// (difference 1 800 000), while 1 801 001 is outside it. Times earlier than createdAt are
		// rejected.
		return nowElapsed >= createdAt && nowElapsed - createdAt <= MAX_SESSION_MS;
	}

	boolean inlineLive(Host live, long expectedEpoch,
			long nowElapsed, boolean requirePageResumed) {
		final Page current = page.get();
		// The only phase tested here is not CLOSED. Callers add their own phase checks.
		return host.get() == live && live != null
				&& ((MainActivity) live).browserControlsAvailable()
				&& operationEpoch == expectedEpoch
				&& phase != Phase.CLOSED && current != null
				&& ((BrowserActivity) current).browserPageAlive()
				&& (!requirePageResumed || ((BrowserActivity) current).browserPageResumed())
				&& withinLifetime(nowElapsed);
	}

	boolean menuReadCurrent(Host live, long expectedEpoch,
			long nowElapsed) {
		// A snapshot is accepted only while a read is pending, the menu revision is unchanged, and
		// at most 2 000 ms have passed since menuReadAt.
		return menuReadPending && menuLive(live, expectedEpoch, nowElapsed)
				&& nowElapsed >= menuReadAt
				&& nowElapsed - menuReadAt <= MENU_READ_TIMEOUT_MS;
	}

}
