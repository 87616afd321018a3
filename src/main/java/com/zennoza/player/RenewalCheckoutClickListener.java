/*
 * Captures the activity, session, renewal checkout, a status TextView and a button, so that each
 * click calls MainActivity.refreshPaymentStatus with them and the clicked view.
 */
package com.zennoza.player;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class RenewalCheckoutClickListener implements View.OnClickListener {
    public final Button button;
    public final MainActivity activity;
    public final AppSession session;
    public final RenewalCheckout checkout;
    public final TextView statusText;

    public RenewalCheckoutClickListener(MainActivity mainActivity, AppSession appSession, RenewalCheckout renewalCheckout, TextView textView, Button button) {
        this.activity = mainActivity;
        this.session = appSession;
        this.checkout = renewalCheckout;
        this.statusText = textView;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The arguments go in a different order from the constructor's, with the button first and
        // the clicked view last.
        MainActivity.refreshPaymentStatus(this.button, this.activity, this.session, this.checkout, this.statusText, view);
    }
}
