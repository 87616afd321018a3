/*
 * Dialog button listener for the renewal discovery step: kind 0 calls
 * MainActivity.onRenewalDiscoveryChoice and any other value onRenewalDiscoveryConfirmed.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class RenewalDiscoveryClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final MainActivity activity;
    public final AppSession session;
    public final CommercialUiSelection selection;
    public final RenewalDiscovery discovery;

    public RenewalDiscoveryClickListener(MainActivity activity, CommercialUiSelection commercialUiSelection, AppSession session, RenewalDiscovery renewalDiscovery, int i) {
        kind = i;
        this.activity = activity;
        this.selection = commercialUiSelection;
        this.session = session;
        this.discovery = renewalDiscovery;
    }

    /**
     * Both handlers get the stored selection, session and discovery plus the dialog and i, which
     * per DialogInterface.OnClickListener is either a button constant or the position of the
     * chosen list item.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                MainActivity.onRenewalDiscoveryChoice(activity, selection, session, discovery, dialogInterface, i);
                return;
            default:
                MainActivity.onRenewalDiscoveryConfirmed(activity, selection, session, discovery, dialogInterface, i);
        }
    }
}
