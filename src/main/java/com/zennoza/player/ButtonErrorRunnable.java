/*
 * Defers showing an exception on a button and a text view to MainActivity, as a payment error or a
 * login error.
 */
package com.zennoza.player;

import android.widget.Button;
import android.widget.TextView;

public final class ButtonErrorRunnable implements Runnable {
    public final int kind;
    public final Button button;
    public final TextView textView;
    public final Exception error;

    /**
     * The (TextView, Exception, Button) order sets kind 0, which leads to showPaymentError; the
     * (Button, TextView, Exception) order sets kind 1, which leads to showLoginError.
     */
    public ButtonErrorRunnable(TextView textView, Exception exc, Button button) {
        this.kind = 0;
        this.textView = textView;
        this.error = exc;
        this.button = button;
    }

    public ButtonErrorRunnable(Button button, TextView textView, Exception exc) {
        this.kind = 1;
        this.button = button;
        this.textView = textView;
        this.error = exc;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Button button = this.button;
        TextView textView = this.textView;
        Exception exc = this.error;
        switch (i) {
            case 0:
                MainActivity.showPaymentError(button, textView, exc);
                return;
            default:
                MainActivity.showLoginError(button, textView, exc);
                return;
        }
    }
}
