/*
 * Holds the arguments for one of two MainActivity calls so the call can run later as a Runnable;
 * run reads mode and forwards the stored fields with the casts that call needs. The constructor
 * used fixes which call runs: the AlertDialog constructor sets mode 1 and the catalog constructor
 * sets mode 0.
 */
package com.zennoza.player.painel;

import android.app.AlertDialog;

public final class DeferredMainActivityTask implements Runnable {
    public final int mode;
    /**
     * payload, selection and extra are typed Object because they hold different types per mode;
     * run casts them back, so in mode 1 payload is an AlertDialog and in mode 0 a
     * CatalogNavigationRefreshSelection.
     */
    public final Object payload;
    public final MainActivity activity;
    public final Object selection;
    public final Object extra;
    public final AppSession session;
    public final boolean flag;

    @Override public final void run() {
        switch (mode) {
            case 0:
                MainActivity.invokeCatalogNavigationRefresh(activity, session, (CatalogNavigationRefreshSelection) payload, (CatalogApiClient) selection, (CatalogUiResult) extra, flag);
                break;
            // Only mode 1 reaches this branch, since no constructor sets any value other than 0 or
            // 1: the offers read again after a payment show as the account panel in place of the
            // dialog; flag is not passed on.
            default:
                activity.showAccountPanel(session, (CommercialUiSelection) selection, (RenewalDiscovery) extra, (AlertDialog) payload);
                break;
        }
    }

    public DeferredMainActivityTask(AlertDialog alertDialog, MainActivity activity, CommercialUiSelection commercialUiSelection, RenewalDiscovery renewalDiscovery, AppSession appSession, boolean flag) {
        this.mode = 1;
        this.payload = alertDialog;
        this.activity = activity;
        this.selection = commercialUiSelection;
        this.extra = renewalDiscovery;
        this.session = appSession;
        this.flag = flag;
    }

    public DeferredMainActivityTask(MainActivity activity, AppSession session, CatalogNavigationRefreshSelection catalogNavigationRefreshSelection, CatalogApiClient catalogApiClient, CatalogUiResult catalogUiResult, boolean flag) {
        this.mode = 0;
        this.activity = activity;
        this.session = session;
        this.payload = catalogNavigationRefreshSelection;
        this.selection = catalogApiClient;
        this.extra = catalogUiResult;
        this.flag = flag;
    }
}
