/*
 * Passes window-inset handling straight to a static method on BrowserActivity, which returns the
 * insets it produces.
 */
package com.example.vpnpreview;

import android.view.View;
import android.view.WindowInsets;

public final class BrowserActivity$SystemBarInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        return BrowserActivity.padToSystemBars(view, windowInsets);
    }
}
