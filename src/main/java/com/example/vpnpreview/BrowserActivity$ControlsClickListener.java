/*
 * Click handler used for two controls, chosen by kind. Case 0 toggles the VPN from the
 * state the menu displayed: STOP when it shows active, START otherwise, and null when that state
 * is unavailable or stopping. The default case opens the controls menu for the given BrowserGlyph.
 */
package com.example.vpnpreview;

import android.view.View;

public final class BrowserActivity$ControlsClickListener implements View.OnClickListener {
    public final int kind;
    public final BrowserActivity browserActivity;
    public final Object target;

    public BrowserActivity$ControlsClickListener(BrowserActivity browserActivity, Object target, int kind) {
        this.kind = kind;
        this.browserActivity = browserActivity;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // target holds a different type per case, so each branch casts it to its own type.
                BrowserControlSession.DisplayedToggleIntent displayedToggleIntent = (BrowserControlSession.DisplayedToggleIntent) this.target;
                BrowserControlSession.VpnState vpnState = displayedToggleIntent.displayed;
                browserActivity.requestInlineControl(!vpnState.available || vpnState.stopping ? null : vpnState.active ? BrowserControlSession.Action.STOP : BrowserControlSession.Action.START);
                return;
            }
            default: {
                BrowserActivity.BrowserGlyph browserGlyph = (BrowserActivity.BrowserGlyph) this.target;
                browserActivity.showControlsMenu(browserGlyph);
                return;
            }
        }
    }
}
