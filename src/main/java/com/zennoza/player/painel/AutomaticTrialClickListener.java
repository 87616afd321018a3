/*
 * One click listener class serving three buttons of an AutomaticTrialDialog; mode picks which
 * static dialog handler gets the dialog and the clicked view.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class AutomaticTrialClickListener implements View.OnClickListener {
    public final int mode;
    public final AutomaticTrialDialog dialog;

    @Override public final void onClick(View view) {
        switch (mode) {
            case 0:
                AutomaticTrialDialog.onCountryButtonClick(this.dialog, view);
                break;
            case 1:
                AutomaticTrialDialog.onResendClick(this.dialog, view);
                break;
            default:
                AutomaticTrialDialog.onSendClick(this.dialog, view);
                break;
        }
    }

    /**
     * mode is stored as given: 0 routes to onCountryButtonClick, 1 to onResendClick, and any other
     * value, such as 2 or -1, to onSendClick.
     */
    public AutomaticTrialClickListener(AutomaticTrialDialog automaticTrialDialog, int i) {
        this.mode = i;
        this.dialog = automaticTrialDialog;
    }
}
