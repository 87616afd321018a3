/*
 * View click listener bound to one catalog tile and session. On a click it passes them, with the
 * clicked view, to the live-category handler when mode is 0, or to the general tile handler
 * otherwise.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class CatalogTileClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AppSession session;
    public final CatalogTile tile;

    public CatalogTileClickListener(MainActivity mainActivity, AppSession appSession, CatalogTile catalogTile, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.session = appSession;
        this.tile = catalogTile;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity.onLiveCategoryRowClicked(this.activity, this.session, this.tile, view);
                return;
            // Every non-zero mode lands here.
            default:
                MainActivity.onCatalogTileClicked(this.activity, this.session, this.tile, view);
                return;
        }
    }
}
