/*
 * Dialog click listener that wraps one Function0. On a button press it passes the callback,
 * with the dialog and the index, to one of eight MainActivity handlers picked by mode.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * The only captured value; all eight handlers receive the same callback, and mode alone
     * decides which of them runs.
     */
    public final Function0 target;

    public DialogButtonClickListener(Function0 actionCallback, int mode) {
        this.mode = mode;
        this.target = actionCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity.showPlaybackFailureDismiss(this.target, dialogInterface, which);
                return;
            case 1:
                MainActivity.invokeCallbackOnClick(this.target, dialogInterface, which);
                return;
            case 2:
                MainActivity.invokeDiagnosticsSubmit(this.target, dialogInterface, which);
                return;
            case 3:
                MainActivity.invokeUpdateDiagnosticsRequest(this.target, dialogInterface, which);
                return;
            case 4:
                MainActivity.invokeCallbackOnConfirm(this.target, dialogInterface, which);
                return;
            case 5:
                MainActivity.invokeCallbackOnChoice(this.target, dialogInterface, which);
                return;
            case 6:
                MainActivity.submitPreLoginDiagnosticsDismiss(this.target, dialogInterface, which);
                return;
            // Mode 7 and any value outside 0 to 6 reach runDiagnosticConfirmAction.
            default:
                MainActivity.runDiagnosticConfirmAction(this.target, dialogInterface, which);
                return;
        }
    }
}
