/*
 * Runs deferred dialog work that carries a message: MainActivity.showDialogMessage, given the
 * dialog, activity, Function0 and string. Kind 0 is the report after sign-in, any other kind the
 * one before; both share one diagnostics dialog and so one handler.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;

import kotlin.jvm.functions.Function0;

public final class DialogRunnable implements Runnable {

    public final int kind;

    public final AlertDialog dialog;
    public final MainActivity activity;
    public final Function0 host;
    public final String message;

    /**
     * Same layout as ErrorRunnable, but with a String instead of an Exception.
     */
    public DialogRunnable(AlertDialog alertDialog, MainActivity activity, Function0 actionCallback, String str, int i) {
        kind = i;
        this.dialog = alertDialog;
        this.activity = activity;
        this.host = actionCallback;
        this.message = str;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.showDialogMessage(dialog, activity, host, message);
                return;
            default:
                MainActivity.showDialogMessage(dialog, activity, host, message);
        }
    }
}
