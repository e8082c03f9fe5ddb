/*
 * Click listener whose kind picks the action: kind 0 sends the MainActivity target back to the
 * controlled browser, and any other kind treats the target as a recovery overlay, clears
 * rendererRetried on its activity and recreates that activity.
 */
package com.example.vpnpreview;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MainActivityClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> ((MainActivity) target).returnToControlledBrowser();
            default -> {
                MainActivity activity = ((MainActivity.RecoveryOverlay) target).activity;
                activity.rendererRetried = false;
                activity.recreate();
            }
        }
    }
}
