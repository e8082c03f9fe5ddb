/*
 * A self-reposting Runnable keeps an open VPN popup menu in sync with the activity. On each pass
 * it reads the VPN state and updates the status label, the toggle, the row and favorite
 * enablement, and the mode text. It then records the shown state in the shared
 * DisplayedToggleIntent and resizes the popup to fit the space below the anchor. It keeps
 * reposting itself every 500 ms through the activity's menuHandler until the popup is no longer
 * the activity's menu, is dismissed, or the activity is finishing or destroyed.
 */
package com.example.vpnpreview;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/** Refreshes the VPN menu while its PopupWindow remains attached. */
final class BrowserMenuRefresher implements Runnable {
	/**
	 * Lets the first pass run before the popup is showing, so it can set the height before the
	 * window appears. Every later pass requires the popup to be showing.
	 */
	private boolean firstPresentation = true;

	private final BrowserActivity browserActivity;

	private final PopupWindow ownedMenu;

	private final TextView connectionView;

	private final BrowserActivity.BrowserToggle toggle;

	private final LinearLayout vpnRow;

	private final LinearLayout favorite;

	private final TextView modeDetailView;

	private final BrowserControlSession.DisplayedToggleIntent displayedIntent;

	private final View anchorView;

	private final ScrollView menuScroll;

	BrowserMenuRefresher(
			BrowserActivity browserActivity,
			PopupWindow ownedMenu,
			TextView connectionView,
			BrowserActivity.BrowserToggle toggle,
			LinearLayout vpnRow,
			LinearLayout favorite,
			TextView modeDetailView,
			BrowserControlSession.DisplayedToggleIntent displayedIntent,
			View anchorView,
			ScrollView menuScroll
	) {
		this.browserActivity = browserActivity;
		this.ownedMenu = ownedMenu;
		this.connectionView = connectionView;
		this.toggle = toggle;
		this.vpnRow = vpnRow;
		this.favorite = favorite;
		this.modeDetailView = modeDetailView;
		this.displayedIntent = displayedIntent;
		this.anchorView = anchorView;
		this.menuScroll = menuScroll;
	}

	@Override
	public void run() {
		final BrowserActivity activity = browserActivity;
		// Every cycle revalidates both activity ownership and this exact menu instance.
		if (activity.menu != ownedMenu || activity.isFinishing() || activity.isDestroyed()
				|| (!firstPresentation && !ownedMenu.isShowing())) {
			// Returning without reposting ends this refresher's loop permanently, because nothing
			// else in this class posts it again.
			return;
		}
		// From here on, a dismissed popup stops the loop on the next pass.
		firstPresentation = false;

		final BrowserControlSession.VpnState vpnState = activity.vpnMenuState();
		final boolean inlinePending = vpnState.stopping;
		final boolean vpnControlAvailable = vpnState.available;
		connectionView.setText(!vpnControlAvailable ? "VPN状态暂不可用"
				: vpnState.connected ? "VPN已连接" : "VPN未连接");
		toggle.setChecked(vpnState.active);
		// The toggle and the row are disabled while a stop is in progress or an inline operation
		// is busy. Favorite ignores the stopping flag and depends only on availability and inline
		// busyness.
		toggle.setEnabled(vpnControlAvailable && !inlinePending
				&& !activity.inlineBusy());
		vpnRow.setEnabled(vpnControlAvailable && !inlinePending
				&& !activity.inlineBusy());
		favorite.setEnabled(vpnControlAvailable && !activity.inlineBusy());
		// Unknown mode values fall back to the pending-confirmation label. The country suffix is
		// added only when country is non-empty, so mode "global", selection "auto" and an empty
		// country give just the mode label, " - " and the auto-selection label.
		modeDetailView.setText(!vpnControlAvailable ? "浏览控制已失效，点此安全返回主页"
				: "当前为：" + ("global".equals(vpnState.mode) ? "全部应用加速"
						: "fast".equals(vpnState.mode) ? "只加速国外网站"
						: "game".equals(vpnState.mode) ? "自选应用加速"
						: "模式待确认")
						+ " - "
						+ ("auto".equals(vpnState.selection) ? "自动选择线路" : "手动选择线路")
						+ (vpnState.country.isEmpty() ? "" : "：".concat(vpnState.country)));
		// Stores exactly the state this pass rendered into the shared presentation cell.
		displayedIntent.displayed = vpnState;

		final Rect screenVisibleFrame = new Rect();
		activity.root.getWindowVisibleDisplayFrame(screenVisibleFrame);
		final int[] anchorLocation = new int[2];
		anchorView.getLocationOnScreen(anchorLocation);
		final View anchor = anchorView;
		// This is the space between the anchor's bottom edge and the bottom of the visible window
		// frame. For example, bottom 2000, anchor top 150 and height 100 give 1750. The floor of 1
		// keeps the AT_MOST spec from receiving zero or a negative size.
		final int availableHeight = Math.max(1,
				screenVisibleFrame.bottom - anchorLocation[1] - anchor.getHeight());
		final PopupWindow window = ownedMenu;
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(
				window.getWidth(), View.MeasureSpec.EXACTLY);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(
				availableHeight, View.MeasureSpec.AT_MOST);
		final ScrollView scroll = menuScroll;
		// EXACTLY width and AT_MOST height make the measured height the scroll content's natural
		// height, capped by the available space.
		scroll.measure(widthSpec, heightSpec);
		final int clampedHeight = Math.min(availableHeight,
				scroll.getMeasuredHeight());
		// While the popup is showing, update() is called only when the height actually differs,
		// which avoids a relayout every 500 ms. Before it is shown, setHeight is applied when the
		// popup appears.
		if (window.isShowing()) {
			if (window.getHeight() != clampedHeight) {
				window.update(window.getWidth(), clampedHeight);
			}
		} else {
			window.setHeight(clampedHeight);
		}
		activity.menuHandler.postDelayed(this, 500L);
	}
}
