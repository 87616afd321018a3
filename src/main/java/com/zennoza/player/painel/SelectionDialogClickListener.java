/*
 * Dialog click listener shared by several renewal and commercial dialogs. Each instance keeps one
 * CommercialUiSelection and one session, and passes them, together with the dialog and the pressed
 * index, to the handler chosen by mode.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class SelectionDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Values 0 to 3 pick a named handler; 4 and any other value fall through to
     * onCommercialDialogClick.
     */
    public final int mode;
    public final MainActivity activity;
    public final CommercialUiSelection selection;
    public final AppSession session;

    public SelectionDialogClickListener(MainActivity mainActivity, CommercialUiSelection commercialUiSelection, AppSession appSession, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.selection = commercialUiSelection;
        this.session = appSession;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity.onRenewalPlanChosen(this.activity, this.selection, this.session, dialogInterface, which);
                return;
            case 1:
                MainActivity.showExpiredAccountDialog2(this.activity, this.selection, this.session, dialogInterface, which);
                return;
            case 2:
                MainActivity.onRenewalDialogClick(this.activity, this.selection, this.session, dialogInterface, which);
                return;
            case 3:
                MainActivity.onSelectionDialogClick(this.activity, this.selection, this.session, dialogInterface, which);
                return;
            default:
                MainActivity.onCommercialDialogClick(this.activity, this.selection, this.session, dialogInterface, which);
                return;
        }
    }
}
