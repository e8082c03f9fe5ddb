/*
 * Window-insets listener chosen by kind: kind 0 pads the content view by the system-window insets,
 * sizes the status-bar backdrop to the top inset and consumes the insets, while other kinds hand
 * off to MainActivity.applyInsets.
 */
package com.example.vpnpreview;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final MainActivity activity;

    public InsetsListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View contentView, WindowInsets insets) {
        return switch (kind) {
            case 0 -> {
                contentView.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                int topInset = insets.getSystemWindowInsetTop();
                ViewGroup.LayoutParams lp = activity.statusBarBackdrop.getLayoutParams();
                // Layout params are reassigned only when the height differs, avoiding a needless
                // layout pass; for example, a 63 px top inset on a 0-high backdrop sets height 63
                // once and leaves it on later calls.
                if (lp.height != Math.max(0, topInset)) {
                    lp.height = Math.max(0, topInset);
                    activity.statusBarBackdrop.setLayoutParams(lp);
                }
                // Consuming here, and the display cutout too on API 28 and later, keeps child
                // views from applying the same insets again.
                WindowInsets result = insets.consumeSystemWindowInsets();
                yield Build.VERSION.SDK_INT >= 28 ? result.consumeDisplayCutout() : result;
            }
            default -> MainActivity.applyInsets(activity, contentView, insets);
        };
    }
}
