/*
 * Defers a call to MainActivity.invokeDeleteProfileConfirm with a stored activity and AlertDialog
 * so the call can be posted as a Runnable.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;

public final class DialogDismissTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    /**
     * Every branch makes the same call with the same two arguments, so any int given to the
     * constructor, inside or outside 0 to 3, gives the same result when the task runs.
     */
    @Override public final void run() {
        AlertDialog alertDialog = this.dialog;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                MainActivity.invokeDeleteProfileConfirm(mainActivity, alertDialog);
                break;
            case 1:
                MainActivity.invokeDeleteProfileConfirm(mainActivity, alertDialog);
                break;
            case 2:
                MainActivity.invokeDeleteProfileConfirm(mainActivity, alertDialog);
                break;
            case 3:
                MainActivity.invokeDeleteProfileConfirm(mainActivity, alertDialog);
                break;
            default:
                MainActivity.invokeDeleteProfileConfirm(mainActivity, alertDialog);
                break;
        }
    }

    public DialogDismissTask(MainActivity mainActivity, AlertDialog alertDialog, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }
}
