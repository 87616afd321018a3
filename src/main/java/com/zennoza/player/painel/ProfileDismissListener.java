/*
 * Dismiss listener tied to one ProfileSelectionTicket. When the dialog closes, it passes the
 * ticket and the dialog to confirmDeleteProfileAction for mode 0, or to
 * showProfileManagementDismiss otherwise.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class ProfileDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;
    public final ProfileSelectionTicket ticket;

    public ProfileDismissListener(MainActivity mainActivity, ProfileSelectionTicket profileSelectionTicket, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.ticket = profileSelectionTicket;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                MainActivity.confirmDeleteProfileAction(this.activity, this.ticket, dialogInterface);
                return;
            default:
                MainActivity.showProfileManagementDismiss(this.activity, this.ticket, dialogInterface);
                return;
        }
    }
}
