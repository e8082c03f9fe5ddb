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

	/** What the session calls back on its browser page (BrowserActivity is the only one). */
	interface Page {
		void bookmarkResult(long id, boolean saved, String reason);

		boolean browserPageAlive();

		boolean browserPageResumed();

		void cancelPermissionReturn();

		void preparePermissionReturn();

		void returnToExistingPage();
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

		/** The menu's connection line for this state. */
		String connectionLabel() {
			return !available ? "VPN状态暂不可用" : connected ? "VPN已连接" : "VPN未连接";
		}
	}

	/** Presentation cell owned by the browser menu. */
	static final class DisplayedToggleIntent {
		/**
		 * Starts as the unavailable state, so nothing counts as displayed until the refresher
		 * writes a real one.
		 */
		VpnState displayed = VpnState.unavailable();

		/** Records the state the menu has just drawn. */
		void displayed(VpnState state) {
			displayed = state;
		}

		/** The toggle's new checked value read against the drawn state; null when it allows none. */
		Action fromSwitchChecked(boolean checked) {
			return !displayed.available || displayed.stopping ? null
					: checked ? Action.START : Action.STOP;
		}

		/** A tap on the VPN row flips the drawn state; null when it allows no action. */
		Action fromRowClick() {
			return !displayed.available || displayed.stopping ? null
					: displayed.active ? Action.STOP : Action.START;
		}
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
	static final long MAX_SESSION_MS = 30 * 60 * 1000L;
	private static final long MENU_READ_TIMEOUT_MS = 2_000L;
	static final long OPERATION_TIMEOUT_MS = 15_000L;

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

	/**
	 * Joins a newly created browser page to the session its token names. Returns null when there
	 * is no token (the registry was full), or the session is unknown, closed, past its lifetime,
	 * without a live host, or already held by another live page. A page that is finishing or
	 * destroyed, as when the activity is recreated, gives way to the new one.
	 */
	static BrowserControlSession attach(String token, BrowserActivity page, long now) {
		if (token == null || page == null) return null;
		synchronized (BrowserControlSession.class) {
			final BrowserControlSession session = REGISTRY.get(token);
			if (session == null || session.phase == Phase.CLOSED) return null;
			final Page held = session.page.get();
			final Host live = session.host.get();
			if ((held != null && held != page && held.browserPageAlive())
					|| !session.withinLifetime(now) || live == null
					|| !((MainActivity) live).browserControlsAvailable()) {
				return null;
			}
			session.page = new WeakReference<>(page);
			return session;
		}
	}

	/** The host's VPN state for the menu, or the unavailable state once the session is stale. */
	VpnState snapshot(BrowserActivity page) {
		final Host live = host.get();
		if (!pageMatches(page) || live == null
				|| !withinLifetime(SystemClock.elapsedRealtime())) {
			return VpnState.unavailable();
		}
		return ((MainActivity) live).browserVpnState();
	}

	/** The mode and route text shown under "变更模式/线路" for an available state. */
	String menuDetail(BrowserActivity page, VpnState state, long now) {
		if (!pageMatches(page) || !withinLifetime(now) || !state.available) {
			return "浏览控制已失效，点此安全返回主页";
		}
		return "当前为：" + ("global".equals(state.mode) ? "全部应用加速"
				: "fast".equals(state.mode) ? "只加速国外网站"
				: "game".equals(state.mode) ? "自选应用加速"
				: "模式待确认")
				+ " - "
				+ ("auto".equals(state.selection) ? "自动选择线路" : "手动选择线路")
				+ (state.country.isEmpty() ? "" : "：".concat(state.country));
	}

	/**
	 * Queues a bookmark save on the host's local page. Returns the operation epoch the result will
	 * carry, or -1 when the name, the URL or the session refuses it. A name must be 1 to 200
	 * characters, not blank, with no control or format character.
	 */
	long requestBookmark(BrowserActivity page, String name, String url, long now) {
		final Host live = host.get();
		if (!pageMatches(page) || phase != Phase.IDLE
				|| !inlineLive(live, operationEpoch, now, true) || name == null
				|| name.trim().isEmpty() || name.length() > 200
				|| !NavigationRequest.parse(url).accepted) {
			return -1L;
		}
		for (int index = 0; index < name.length(); index++) {
			if (Character.isISOControl(name.charAt(index))
					|| Character.getType(name.charAt(index)) == Character.FORMAT) {
				return -1L;
			}
		}
		queuedAt = now;
		final long epoch = ++operationEpoch;
		phase = Phase.BOOKMARK;
		try {
			final MainActivity activity = (MainActivity) live;
			activity.inlineHandler.post(new MainActivityTask(activity, this, epoch, name,
					NavigationRequest.parse(url).url));
			return epoch;
		} catch (RuntimeException unused) {
			// Anything posted under the old epoch no longer matches once it moves again.
			phase = Phase.IDLE;
			operationEpoch++;
			return -1L;
		}
	}

	/** True while an inline VPN start or stop of this page is queued, running or awaiting consent. */
	boolean inlineBusy(BrowserActivity page) {
		return pageMatches(page) && (phase == Phase.INLINE_QUEUED
				|| phase == Phase.INLINE_RUNNING || phase == Phase.INLINE_PERMISSION);
	}

	/**
	 * Queues an inline START or STOP from the browser menu on the host's inline handler, where
	 * BrowserSessionRunnable kind 0 runs it. False when the session, the page or the VPN state
	 * does not allow it.
	 */
	boolean requestInline(BrowserActivity page, Action action, long now) {
		final Host live = host.get();
		if (action == null || !pageMatches(page) || phase != Phase.IDLE || live == null
				|| !inlineLive(live, operationEpoch, now, true)
				|| !((MainActivity) live).browserVpnState().permits(action)) {
			return false;
		}
		this.action = action;
		queuedAt = now;
		final long epoch = ++operationEpoch;
		phase = Phase.INLINE_QUEUED;
		try {
			final MainActivity activity = (MainActivity) live;
			activity.inlineHandler.post(new BrowserSessionRunnable(activity, this, epoch, 0));
			return true;
		} catch (RuntimeException unused) {
			this.action = null;
			phase = Phase.IDLE;
			operationEpoch++;
			return false;
		}
	}

	/**
	 * Hands a native action (OPEN_MODE) to the host, which brings the shell forward and runs it on
	 * the local page. False when the session is not ready or the host refuses the hand-off.
	 */
	boolean request(BrowserActivity page, Action action, long now) {
		final Host live = host.get();
		// A double tap, or a tap on a stale menu, finds the phase moved and queues nothing.
		if (!pageMatches(page) || phase != Phase.IDLE || live == null
				|| !inlineLive(live, operationEpoch, now, true)) {
			return false;
		}
		this.action = action;
		queuedAt = now;
		operationEpoch++;
		phase = Phase.QUEUED;
		try {
			((MainActivity) live).showBrowserControls(this);
			return true;
		} catch (RuntimeException unused) {
			// Back to IDLE so the user can retry; the bumped epoch is kept.
			this.action = null;
			phase = Phase.IDLE;
			return false;
		}
	}

	/** Ends the session when its own page goes away. */
	void close(BrowserActivity page) {
		if (pageMatches(page)) closeInternal();
	}

	/**
	 * The page left the foreground. Only its menu presentation ends: the QUEUED, CONTROLS and
	 * INLINE_PERMISSION hand-offs pause the page on purpose and must survive it.
	 */
	void pagePaused(BrowserActivity page) {
		endMenuPresentation(page);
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
			activity.inlineHandler.post(new BrowserSessionRunnable(activity, this, epoch, 1));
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
				&& current.browserPageAlive()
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
				&& current.browserPageAlive()
				&& current.browserPageResumed()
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
				&& current.browserPageAlive()
				&& (!requirePageResumed || current.browserPageResumed())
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
