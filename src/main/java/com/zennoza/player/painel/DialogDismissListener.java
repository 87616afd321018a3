/*
 * Routes a dialog dismissal to the owning helper together with the AlertDialog it was built for.
 * Kind 0 expects owner to be an AutomaticTrialDialog and any other kind a YouTubeTrailerDialog. A
 * mismatched owner fails with a ClassCastException when the dialog is dismissed.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;

    public final Object owner;

    public final AlertDialog dialog;

    public DialogDismissListener(Object owner, 
            AlertDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0 -> AutomaticTrialDialog.onCountryPickerDismiss(
                    (AutomaticTrialDialog) owner, dialog, dialogInterface);
            default -> YouTubeTrailerDialog.onFallbackDismissed(
                    (YouTubeTrailerDialog) owner, dialog, dialogInterface);
        }
    }
}
