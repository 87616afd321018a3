/*
 * Routes a dialog button click to one of three static MainActivity handlers, chosen by the kind
 * fixed in the constructor. Each constructor stores its arguments in the same three Object slots,
 * so what selection, dialog and checkout hold depends on kind. onClick casts them back and
 * forwards them with the DialogInterface and the clicked button index.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zennoza.player.P2pPlaybackEngine;


public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    // Selects the MainActivity callback; the Object fields hold different types per kind.
    public final int kind;

    public final MainActivity activity;
    public final AppSession session;
    public final Object selection;
    public final Object dialog;
    public final Object checkout;

    /**
     * Kind 2: selection holds the P2pPlaybackEngine, dialog the MainActivity.ActivePlayback and checkout
     * the PlaybackAccessCheckTicket; onClick reaches this case through its default branch.
     */
    public ConfirmDialogClickListener(MainActivity activity, AppSession session, P2pPlaybackEngine p2pPlaybackEngine, MainActivity.ActivePlayback activePlaybackHandle, PlaybackAccessCheckTicket playbackAccessCheckTicket) {
        kind = 2;
        this.activity = activity;
        this.session = session;
        this.selection = p2pPlaybackEngine;
        this.dialog = activePlaybackHandle;
        this.checkout = playbackAccessCheckTicket;
    }

    /**
     * Kinds 1 and 0 take the same five types in different orders, so argument order alone picks
     * the overload and with it the handler; reordering arguments at a call site changes which
     * handler runs.
     */
    public ConfirmDialogClickListener(AlertDialog alertDialog, RenewalCheckout renewalCheckout, MainActivity activity, CommercialUiSelection commercialUiSelection, AppSession session) {
        kind = 1;
        this.dialog = alertDialog;
        this.checkout = renewalCheckout;
        this.activity = activity;
        this.selection = commercialUiSelection;
        this.session = session;
    }

    /**
     * Kind 0 leads to handleRenewalPlanClick and uses the same slot layout as kind 1.
     */
    public ConfirmDialogClickListener(MainActivity activity, CommercialUiSelection commercialUiSelection, AlertDialog alertDialog, AppSession session, RenewalCheckout renewalCheckout) {
        kind = 0;
        this.activity = activity;
        this.selection = commercialUiSelection;
        this.dialog = alertDialog;
        this.session = session;
        this.checkout = renewalCheckout;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Any kind other than 0 or 1 falls to default and is cast as kind 2, so slots of other
        // types would throw ClassCastException here.
        switch (kind) {
            case 0:
                // The account panel with the plans in place of the dialog; 1: the checkout's Pix.
                MainActivity.onRenewalAlertChoice((AlertDialog) dialog, activity, (CommercialUiSelection) selection, session, dialogInterface, i);
                return;
            case 1:
                ((AlertDialog) dialog).dismiss();
                activity.showRenewalPix(session, (RenewalCheckout) checkout);
                return;
            default:
                // While its check still owns the player, the player stops (which ends the check).
                if (PlaybackAccessCheckTicketKt.verifyAccountAfterP2pErrorOwnsPlayer(activity, (P2pPlaybackEngine) selection, (MainActivity.ActivePlayback) dialog, (PlaybackAccessCheckTicket) checkout, session))
                    activity.releasePlayer(true);
        }
    }
}
