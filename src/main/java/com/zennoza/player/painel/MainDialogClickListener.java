/*
 * Dialog click listener with one untyped target. By mode, it casts the target to MainActivity for
 * four dialog handlers, or to YouTubeTrailerDialog for the fallback-open handler.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * The target's type must fit the mode: modes 0 to 3 need a MainActivity and any other value a
     * YouTubeTrailerDialog, or the cast throws.
     */
    public final Object target;

    public MainDialogClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity.onLoginDialogDismiss((MainActivity) this.target, which, dialogInterface);
                return;
            case 1:
                MainActivity.onListDialogItemChosen((MainActivity) this.target, which, dialogInterface);
                return;
            case 2:
                MainActivity.onOptionsDialogItemChosen((MainActivity) this.target, which, dialogInterface);
                return;
            case 3:
                MainActivity.confirmCloseAppOnDismiss((MainActivity) this.target, which, dialogInterface);
                return;
            default:
                // This handler takes the dialog before which, the reverse of the MainActivity
                // handlers above.
                YouTubeTrailerDialog.onFallbackOpenClicked((YouTubeTrailerDialog) this.target, dialogInterface, which);
                return;
        }
    }
}
