/*
 * Static wrappers over window-insets APIs: one lets hidden system bars reappear transiently on
 * swipe, and the other two set the given inset types to zero on a WindowInsets.Builder, either as
 * normal insets or as insets that ignore visibility, returning the builder.
 */
package com.example.vpnpreview;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public abstract class InsetsApiHelpers {
    public static void setSystemBarsSwipeBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static WindowInsets.Builder setInsets(WindowInsets.Builder builder, int insetTypes) {
        return builder.setInsets(insetTypes, Insets.NONE);
    }

    public static WindowInsets.Builder setIgnoringVisibilityInsets(WindowInsets.Builder builder, int insetTypes) {
        return builder.setInsetsIgnoringVisibility(insetTypes, Insets.NONE);
    }
}
