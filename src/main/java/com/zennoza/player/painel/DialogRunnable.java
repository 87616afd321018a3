/*
 * Runs deferred dialog work that carries a message: kind 0 calls MainActivity.showDialogMessage
 * and any other kind finishDialogWithMessage, both given the same dialog, activity, Function0
 * and string.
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
                MainActivity.finishDialogWithMessage(dialog, activity, host, message);
        }
    }
}
