/*
 * Runs deferred error handling for a dialog: kind 0 calls MainActivity.onDiagnosticsSubmitError
 * and any other kind finishDialogWithError, each given the dialog, activity, Function0 and
 * the Exception stored at creation.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;

import kotlin.jvm.functions.Function0;

public final class ErrorRunnable implements Runnable {

    public final int kind;

    public final AlertDialog dialog;
    public final MainActivity activity;
    public final Function0 host;
    public final Exception error;

    /**
     * Same layout as DialogRunnable, but carries an Exception instead of a message.
     */
    public ErrorRunnable(AlertDialog alertDialog, MainActivity activity, Function0 actionCallback, Exception exception, int i) {
        kind = i;
        this.dialog = alertDialog;
        this.activity = activity;
        this.host = actionCallback;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onDiagnosticsSubmitError(dialog, activity, host, error);
                return;
            default:
                MainActivity.finishDialogWithError(dialog, activity, host, error);
        }
    }
}
