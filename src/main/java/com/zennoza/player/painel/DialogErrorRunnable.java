/*
 * Reports a renewal step's failure with a captured dialog, activity, selection and exception. This
 * lets the failure be reported later from whatever thread or queue receives the Runnable. The
 * integer kind chosen at construction names the step.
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
        // Kinds 0 to 3 are the account information, renewal step, renewal checkout and renewal
        // payment failures, any other value the renewal's begin. Each is reported as
        // MainActivity.renewalTask reports a renewal step's failure: the dialog closes and, while
        // the account is the same, the reason shows.
        dialog.dismiss();
        if (activity.activeCommercialSelection(selection))
            activity.showRenewalError(UserFacingErrors.INSTANCE.message(error, "Nao foi possivel consultar a renovacao."));
    }
}
