/*
 * Reacts to an AlertDialog being dismissed by calling one of three MainActivity handlers with the
 * activity, the stored dialog and the dismissed DialogInterface.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {

    public final int kind;

    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissListener2(MainActivity activity, AlertDialog alertDialog, int i) {
        kind = i;
        this.activity = activity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Kind 0 is the expired-account dialog, which nothing keeps, so its dismissal has nothing to
        // undo; 1 goes to confirmCloseAppOnDismissAlt; any other value is the account check's
        // waiting dialog, whose dismissal ends the check while it is still the check's.
        switch (kind) {
            case 0:
                return;
            case 1:
                MainActivity.confirmCloseAppOnDismissAlt(activity, dialog, dialogInterface);
                return;
            default:
                if (activity.getPlaybackAccessCheckDialog() == dialog) activity.cancelPlaybackAccessCheck();
        }
    }
}
