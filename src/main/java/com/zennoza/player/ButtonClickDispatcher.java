/*
 * Click listener that carries up to three objects and routes each click to a static handler picked
 * by kind, casting the objects to the types that handler takes. Kind 0 goes to AppUpdater; kinds 1
 * to 4 and the default go to MainActivity handlers.
 */
package com.zennoza.player;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class ButtonClickDispatcher implements View.OnClickListener {
    public final Object owner;
    public final Object session;
    public final Object payload;
    public final int kind;

    public ButtonClickDispatcher(Object owner, int kind, Object session, Object payload) { this.owner = owner; this.kind = kind; this.session = session; this.payload = payload; }
    /**
     * Kind 1 shortcut: the button is stored in payload, so the cast of payload to Button in case 1
     * holds.
     */
    public ButtonClickDispatcher(MainActivity owner, AppSession session, Button button) { this.kind = 1; this.payload = button; this.owner = owner; this.session = session; }

    @Override public void onClick(View view) {
        switch (kind) {
            case 0: AppUpdater.onUpdateButtonClick((AppUpdater) owner, (TextView) session, (Button) payload, view); break;
            case 1: MainActivity.onSessionButtonClick((Button) payload, (MainActivity) owner, (AppSession) session, view); break;
            case 2: MainActivity.onRenewalCheckoutClick((MainActivity) owner, (AppSession) session, (RenewalCheckout) payload, view); break;
            case 3: MainActivity.onRenewalOfferClick((MainActivity) owner, (AppSession) session, (RenewalOffer) payload, view); break;
            // In kind 4 the roles are swapped: session holds the PlayerMenu and payload holds the
            // AppSession.
            case 4: MainActivity.onPlayerMenuClick((MainActivity) owner, (PlayerMenu) session, (AppSession) payload, view); break;
            default: MainActivity.onContentItemClick((MainActivity) owner, (AppSession) session, (ContentItem) payload, view); break;
        }
    }
}
