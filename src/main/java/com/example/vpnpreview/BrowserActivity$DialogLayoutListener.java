/*
 * Sizes a dialog window to fit the visible part of the screen on every layout pass, such as when
 * the keyboard opens or closes. Width is capped at 360dp and at the visible width less 24dp.
 * Height is the content's measured height, capped at the visible height less 24dp.
 */
package com.example.vpnpreview;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

public final class BrowserActivity$DialogLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public BrowserActivity$DialogLayoutListener(BrowserActivity activity, LinearLayout layout, Window window) {
        this.activity = activity;
        this.layout = layout;
        this.window = window;
    }

    public final BrowserActivity activity;
    public final LinearLayout layout;
    public final Window window;

    @Override
    public final void onGlobalLayout() {
        Rect visibleFrame = new Rect();
        activity.root.getWindowVisibleDisplayFrame(visibleFrame);
        int availableWidth = visibleFrame.width() - activity.dp(24);
        // Example: a 300dp-wide visible frame gives min(360, 276) = 276dp; the max with 1 keeps
        // the width positive on a very narrow frame.
        int width = Math.max(1, Math.min(activity.dp(360), availableWidth));
        int widthSpecification = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        // Height is measured unbounded to get the content's full natural height before it is
        // capped.
        int heightSpecification = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(widthSpecification, heightSpecification);
        int maximumHeight = Math.max(1, visibleFrame.height() - activity.dp(24));
        int height = Math.min(maximumHeight, layout.getMeasuredHeight());
        // setLayout runs only when the size actually changed, so the window is not laid out again
        // when nothing differs.
        if (window.getAttributes().width != width || window.getAttributes().height != height) {
            window.setLayout(width, height);
        }
    }

}
