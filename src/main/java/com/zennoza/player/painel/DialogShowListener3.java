/*
 * Show listener that, once the dialog appears, passes the captured AlertDialog and the shown
 * DialogInterface to the close-app handler for mode 0, or to YouTubeTrailerDialog.onFallbackShown
 * for any other mode.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final int mode;
    public final AlertDialog dialog;

    public DialogShowListener3(AlertDialog alertDialog, int mode) {
        this.mode = mode;
        this.dialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                MainActivity.confirmCloseAppDismiss(this.dialog, dialogInterface);
                return;
            default:
                YouTubeTrailerDialog.onFallbackShown(this.dialog, dialogInterface);
                return;
        }
    }
}
