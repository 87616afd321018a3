/*
 * Runs one of several MainActivity failure handlers with a captured dialog, activity, selection
 * and exception. This lets the failure be reported later from whatever thread or queue receives
 * the Runnable. The integer kind chosen at construction decides which handler runs.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;

public final class DialogErrorRunnable implements Runnable {
    public final int kind;
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final CommercialUiSelection selection;
    public final Exception error;

    public DialogErrorRunnable(AlertDialog dialog, MainActivity activity,
            CommercialUiSelection selection, Exception error, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = activity;
        this.selection = selection;
        this.error = error;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 select the account information, renewal step, renewal checkout and renewal
        // payment failure handlers. Any other value falls through to onRenewalBeginFailed.
        switch (kind) {
            case 0 -> MainActivity.showAccountInformationFailure(dialog, activity, selection, error);
            case 1 -> MainActivity.renewalStepFailed(dialog, activity, selection, error);
            case 2 -> MainActivity.invokeRenewalCheckoutFailure(dialog, activity, selection, error);
            case 3 -> MainActivity.renewalPaymentFailed(dialog, activity, selection, error);
            default -> MainActivity.onRenewalBeginFailed(dialog, activity, selection, error);
        }
    }
}
