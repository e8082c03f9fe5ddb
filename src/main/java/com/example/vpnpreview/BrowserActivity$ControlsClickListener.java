/*
 * Click handler used for two controls, chosen by $r8$classId. Case 0 toggles the VPN from the
 * state the menu displayed: STOP when it shows active, START otherwise, and null when that state
 * is unavailable or stopping. The default case opens the controls menu for the given BrowserGlyph.
 */
package com.example.vpnpreview;

import android.view.View;

public final /* synthetic */ class BrowserActivity$ControlsClickListener implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ BrowserActivity f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ BrowserActivity$ControlsClickListener(BrowserActivity browserActivity, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = browserActivity;
        this.f$1 = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0: {
                // f$1 holds a different type per case, so each branch casts it to its own type.
                BrowserControlSession.DisplayedToggleIntent displayedToggleIntent = (BrowserControlSession.DisplayedToggleIntent) this.f$1;
                BrowserActivity browserActivity = this.f$0;
                int i = BrowserActivity.INK;
                BrowserControlSession.VpnState vpnState = displayedToggleIntent.displayed;
                browserActivity.requestInlineControl(!vpnState.available || vpnState.stopping ? null : vpnState.active ? BrowserControlSession.Action.STOP : BrowserControlSession.Action.START);
                return;
            }
            default: {
                BrowserActivity.BrowserGlyph browserGlyph = (BrowserActivity.BrowserGlyph) this.f$1;
                BrowserActivity browserActivity = this.f$0;
                int i = BrowserActivity.INK;
                browserActivity.showControlsMenu(browserGlyph);
                return;
            }
        }
    }
}
