/*
 * Runnable that opens a catalog item for a session. It sends the item, the activity and a position
 * to onOpenCatalogItemSelected when mode is 0, or to onOpenSeriesSelected for any other mode.
 */
package com.zennoza.player.painel;

public final class CatalogItemTask implements Runnable {
    public final int mode;
    public final AppSession session;
    public final CatalogItem item;
    public final MainActivity activity;
    /**
     * Passed on unchanged; this class never checks its range.
     */
    public final int position;

    public CatalogItemTask(AppSession appSession, CatalogItem catalogItem, MainActivity mainActivity, int position, int mode) {
        this.mode = mode;
        this.session = appSession;
        this.item = catalogItem;
        this.activity = mainActivity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.onOpenCatalogItemSelected(this.session, this.item, this.activity, this.position);
                return;
            default:
                MainActivity.onOpenSeriesSelected(this.session, this.item, this.activity, this.position);
                return;
        }
    }
}
