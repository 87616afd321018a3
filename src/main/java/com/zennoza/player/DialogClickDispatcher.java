/*
 * Dialog button listener that forwards the dialog and the pressed button to AppUpdater when mode
 * is 0, and to MainActivity otherwise.
 */
package com.zennoza.player;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;

public final class DialogClickDispatcher implements android.content.DialogInterface.OnClickListener {
    public final Object target;
    public final int mode;

    public DialogClickDispatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    public final void onClick(android.content.DialogInterface dialog, int which) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                // In mode 0 the target must be a Function0; any other mode casts it to
                // MainActivity.
                AppUpdater.onUpdateDialogClick((Function0) target, dialog, which);
                return;
            default:
                MainActivity.onDialogButtonClick((MainActivity) target, dialog, which);
                return;
        }
    }
}
