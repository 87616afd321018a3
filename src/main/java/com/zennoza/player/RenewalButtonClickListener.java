/*
 * Forwards a click to one of two static MainActivity handlers, together with the captured button,
 * activity and renewal checkout. Which constructor built the listener decides which handler runs.
 */
package com.zennoza.player;

import android.view.View;
import android.widget.Button;

public final class RenewalButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Button button;
    public final MainActivity activity;
    public final RenewalCheckout checkout;

    /**
     * The two constructors take the same three values and differ only in parameter order: this
     * order sets kind 0 for copyPixCode, the other sets kind 1.
     */
    public RenewalButtonClickListener(MainActivity mainActivity, RenewalCheckout renewalCheckout, Button button) {
        this.kind = 0;
        this.activity = mainActivity;
        this.checkout = renewalCheckout;
        this.button = button;
    }

    public RenewalButtonClickListener(Button button, MainActivity mainActivity, RenewalCheckout renewalCheckout) {
        this.kind = 1;
        this.button = button;
        this.activity = mainActivity;
        this.checkout = renewalCheckout;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        Button button = this.button;
        MainActivity mainActivity = this.activity;
        RenewalCheckout renewalCheckout = this.checkout;
        // Only kind 0 reaches copyPixCode, and any other kind reaches openCheckoutUrl; the clicked
        // view is always passed last.
        switch (i) {
            case 0:
                MainActivity.copyPixCode(button, mainActivity, renewalCheckout, view);
                return;
            default:
                MainActivity.openCheckoutUrl(button, mainActivity, renewalCheckout, view);
                return;
        }
    }
}
