/*
 * Bundles the activity, player view, session and catalog item as one immutable ActionHandler; the
 * shown code only stores these values and adds no behaviour of its own.
 */
package com.zennoza.player.painel;

import playerui.ActionHandler;
import playerui.ActivePlayerView;

public final class CatalogItemAction implements ActionHandler {

    public final MainActivity activity;
    public final ActivePlayerView target;
    public final AppSession session;
    public final CatalogItem item;

    public CatalogItemAction(MainActivity activity, ActivePlayerView target, AppSession session, CatalogItem item) {
        this.activity = activity;
        this.target = target;
        this.item = item;
        this.session = session;
    }
}
