/*
 * Cancel listener shared by several MainActivity dialogs; it stores one target and a mode, and
 * hands the target and the cancelled DialogInterface to the handler chosen by mode.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    /**
     * An Function0 for modes 0 to 5 and a MainActivity for any other mode; the constructor does not
     * check the pairing, so a mismatch throws ClassCastException when the dialog is cancelled.
     */
    public final Object target;

    @Override public final void onCancel(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                MainActivity.onActionDialogCancel((Function0) this.target, dialogInterface);
                break;
            case 1:
                MainActivity.onDiagnosticsDialogDismiss((Function0) this.target, dialogInterface);
                break;
            case 2:
                MainActivity.onChoiceDialogCancel((Function0) this.target, dialogInterface);
                break;
            case 3:
                MainActivity.submitDiagnosticsDismiss((Function0) this.target, dialogInterface);
                break;
            case 4:
                MainActivity.onNoticeDialogCancel((Function0) this.target, dialogInterface);
                break;
            case 5:
                MainActivity.onDiagnosticSubmitConfirmed((Function0) this.target, dialogInterface);
                break;
            // Mode 6 or any value outside 0 to 5 arrives here; this is the only branch whose
            // target is the activity itself.
            default:
                MainActivity.onChannelRecordingsDismissed((MainActivity) this.target, dialogInterface);
                break;
        }
    }

    public DialogCancelListener(Object target, int i) {
        this.mode = i;
        this.target = target;
    }
}
