/*
 * Click handler for the VPN toggle switch in the controls menu. It reads the switch's checked
 * state after the click and asks for START when checked or STOP when unchecked. It passes null
 * instead when the state the menu displayed was unavailable or already stopping.
 */
package com.example.vpnpreview;

import android.view.View;

public final /* synthetic */ class BrowserActivity$ToggleSwitchClickListener implements View.OnClickListener {
    public final /* synthetic */ BrowserActivity f$0;
    public final /* synthetic */ BrowserControlSession.DisplayedToggleIntent f$1;
    public final /* synthetic */ BrowserActivity.BrowserToggle f$2;

    public /* synthetic */ BrowserActivity$ToggleSwitchClickListener(BrowserActivity browserActivity, BrowserControlSession.DisplayedToggleIntent displayedToggleIntent, BrowserActivity.BrowserToggle browserToggle) {
        this.f$0 = browserActivity;
        this.f$1 = displayedToggleIntent;
        this.f$2 = browserToggle;
    }

    @Override
    public final void onClick(View view) {
        BrowserActivity browserActivity = this.f$0;
        BrowserControlSession.DisplayedToggleIntent displayedToggleIntent = this.f$1;
        BrowserActivity.BrowserToggle browserToggle = this.f$2;
        int i = BrowserActivity.INK;
        boolean isChecked = browserToggle.isChecked();
        // Uses the state captured when the menu was drawn, not a fresh read, so the request
        // matches what the user saw.
        BrowserControlSession.VpnState vpnState = displayedToggleIntent.displayed;
        browserActivity.requestInlineControl(!vpnState.available || vpnState.stopping ? null : isChecked ? BrowserControlSession.Action.START : BrowserControlSession.Action.STOP);
    }
}
