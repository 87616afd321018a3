/*
 * Dialog click listener that, depending on mode, casts its three untyped fields back into the
 * arguments of a profile-deletion, diagnostic-confirmation or renewal-alert handler. The field
 * names fit only mode 0; in the other modes the fields hold unrelated types.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zennoza.player.PlayerUpdate;

import kotlin.jvm.functions.Function0;

public final class ProfileDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object ticket;
    public final Object profile;
    public final Object session;

    /**
     * mode must match the stored types. Mode 0 expects a ProfileSelectionTicket, an AppProfile and
     * an AppSession; mode 1 expects a String, a PlayerUpdate and an Function0. Any other
     * value is read with the mode 2 layout.
     */
    public ProfileDialogClickListener(MainActivity mainActivity, Object ticket, Object profile, Object session, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.ticket = ticket;
        this.profile = profile;
        this.session = session;
    }

    /**
     * Fixes mode 2 and puts the AlertDialog in ticket and the selection in profile, the slots the
     * default branch reads.
     */
    public ProfileDialogClickListener(AppSession appSession, CommercialUiSelection commercialUiSelection, MainActivity mainActivity, AlertDialog alertDialog) {
        this.mode = 2;
        this.ticket = alertDialog;
        this.activity = mainActivity;
        this.profile = commercialUiSelection;
        this.session = appSession;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MainActivity.deleteProfileConfirmed(this.activity, (ProfileSelectionTicket) this.ticket, (AppProfile) this.profile, (AppSession) this.session, dialogInterface, which);
                return;
            case 1:
                MainActivity.confirmDiagnosticSubmission2(this.activity, (String) this.ticket, (PlayerUpdate) this.profile, (Function0) this.session, dialogInterface, which);
                return;
            default:
                MainActivity.onRenewalAlertChoice((AlertDialog) this.ticket, this.activity, (CommercialUiSelection) this.profile, (AppSession) this.session, dialogInterface, which);
                return;
        }
    }
}
