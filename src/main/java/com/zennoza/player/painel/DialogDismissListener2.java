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
        // Kind 0 goes to showExpiredAccountDismiss, 1 to confirmCloseAppOnDismissAlt, and any
        // other value to onAccountVerifyP2pErrorDismissed.
        switch (kind) {
            case 0:
                MainActivity.showExpiredAccountDismiss(activity, dialog, dialogInterface);
                return;
            case 1:
                MainActivity.confirmCloseAppOnDismissAlt(activity, dialog, dialogInterface);
                return;
            default:
                MainActivity.onAccountVerifyP2pErrorDismissed(activity, dialog, dialogInterface);
        }
    }
}
