/*
 * Click handler for the VPN toggle switch in the controls menu. It reads the switch's checked
 * state after the click and asks for START when checked or STOP when unchecked. It passes null
 * instead when the state the menu displayed was unavailable or already stopping.
 */
package com.example.vpnpreview;

import android.view.View;

public final class BrowserActivity$ToggleSwitchClickListener implements View.OnClickListener {
    public final BrowserActivity browserActivity;
    public final BrowserControlSession.DisplayedToggleIntent displayedToggleIntent;
    public final BrowserActivity.BrowserToggle browserToggle;

    public BrowserActivity$ToggleSwitchClickListener(BrowserActivity browserActivity, BrowserControlSession.DisplayedToggleIntent displayedToggleIntent, BrowserActivity.BrowserToggle browserToggle) {
        this.browserActivity = browserActivity;
        this.displayedToggleIntent = displayedToggleIntent;
        this.browserToggle = browserToggle;
    }

    @Override
    public final void onClick(View view) {
        boolean isChecked = browserToggle.isChecked();
        // Uses the state captured when the menu was drawn, not a fresh read, so the request
        // matches what the user saw.
        BrowserControlSession.VpnState vpnState = displayedToggleIntent.displayed;
        browserActivity.requestInlineControl(!vpnState.available || vpnState.stopping ? null : isChecked ? BrowserControlSession.Action.START : BrowserControlSession.Action.STOP);
    }
}
