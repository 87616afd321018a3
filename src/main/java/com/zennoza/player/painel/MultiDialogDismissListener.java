/*
 * One dismiss listener shared by three dialog owners; mode says which owner the stored target is
 * and which handler gets the dismissed DialogInterface.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class MultiDialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object target;

    @Override public final void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                AutomaticTrialDialog.onDialogDismissed((AutomaticTrialDialog) this.target, dialogInterface);
                break;
            case 1:
                MainActivity.handleDialogDismiss((MainActivity) this.target, dialogInterface);
                break;
            default:
                YouTubeTrailerDialog.onDialogDismissed((YouTubeTrailerDialog) this.target, dialogInterface);
                break;
        }
    }

    /**
     * The target is untyped, so mode and target must match: mode 0 needs an AutomaticTrialDialog,
     * 1 a MainActivity, any other value a YouTubeTrailerDialog, or onDismiss throws
     * ClassCastException.
     */
    public MultiDialogDismissListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }
}
