/*
 * Runs deferred error handling for a dialog: MainActivity.onDiagnosticsSubmitError, given the
 * dialog, activity, Function0 and the Exception stored at creation. Kind 0 is the report after
 * sign-in, any other kind the one before; both share one diagnostics dialog and so one handler.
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
                MainActivity.onDiagnosticsSubmitError(dialog, activity, host, error);
        }
    }
}
