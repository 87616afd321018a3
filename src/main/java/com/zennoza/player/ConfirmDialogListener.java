/*
 * Dialog button listener that hands the activity, session, dialog, pressed button and one item to
 * MainActivity. Mode 0 treats the item as an AppSection, and any other mode treats it as a
 * RenewalOffer.
 */
package com.zennoza.player;

import android.content.DialogInterface;

public final class ConfirmDialogListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final AppSession session;
    /**
     * Untyped so that one class serves both modes. The mode given to the constructor must match
     * the item's type, or the cast in onClick fails.
     */
    public final Object item;
    public final int mode;

    public ConfirmDialogListener(MainActivity activity, AppSession session, Object item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
        this.item = item;
    }

    public final void onClick(android.content.DialogInterface dialog, int which) {
        int mode = this.mode;
        AppSession session = this.session;
        MainActivity activity = this.activity;
        Object item = this.item;
        switch (mode) {
            case 0:
                MainActivity.onSectionDialogClick(activity, session, (AppSection) item, dialog, which);
                return;
            default:
                MainActivity.onRenewalOfferDialogClick(activity, session, (RenewalOffer) item, dialog, which);
                return;
        }
    }
}
