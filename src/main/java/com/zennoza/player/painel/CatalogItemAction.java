/*
 * Bundles the activity, player view, session and catalog item as one immutable PlayerView.ControllerVisibilityListener; the
 * shown code only stores these values and adds no behaviour of its own.
 */
package com.zennoza.player.painel;

import androidx.media3.ui.PlayerView;

public final class CatalogItemAction implements PlayerView.ControllerVisibilityListener {

    public final MainActivity activity;
    public final PlayerView target;
    public final AppSession session;
    public final CatalogItem item;

    public CatalogItemAction(MainActivity activity, PlayerView target, AppSession session, CatalogItem item) {
        this.activity = activity;
        this.target = target;
        this.item = item;
        this.session = session;
    }
}
