/*
 * Defers a step of the renewal payment flow. Kind 0 checks the payment of a checkout for a
 * session, and kind 1 applies a JSON response to the status text and the button. Both kinds carry
 * the activity, a TextView and a button, and they share two Object fields whose type depends on
 * the kind.
 */
package com.zennoza.player;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public final class AccountStatusRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * The AppSession for kind 0, or the JSONObject response for kind 1.
     */
    public final Object source;
    /**
     * The RenewalCheckout for kind 0, or a String for kind 1, which is passed unchanged to
     * applyRenewalResponse.
     */
    public final Object detail;
    public final TextView statusText;
    public final Button button;

    public AccountStatusRunnable(MainActivity mainActivity, AppSession appSession, RenewalCheckout renewalCheckout, TextView textView, Button button) {
        this.kind = 0;
        this.activity = mainActivity;
        this.source = appSession;
        this.detail = renewalCheckout;
        this.statusText = textView;
        this.button = button;
    }

    public AccountStatusRunnable(TextView textView, JSONObject jSONObject, MainActivity mainActivity, String str, Button button) {
        this.kind = 1;
        this.statusText = textView;
        this.source = jSONObject;
        this.activity = mainActivity;
        this.detail = str;
        this.button = button;
    }

    @Override
    public final void run() {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        Button button = this.button;
        TextView textView = this.statusText;
        Object detail = this.detail;
        Object source = this.source;
        switch (i) {
            case 0:
                MainActivity.checkRenewalPayment(mainActivity, (AppSession) source, (RenewalCheckout) detail, textView, button);
                return;
            default:
                MainActivity.applyRenewalResponse(textView, (JSONObject) source, mainActivity, (String) detail, button);
                return;
        }
    }
}
