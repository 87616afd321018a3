/*
 * Deferred work for a catalog item: run calls one of three static MainActivity playback methods
 * with the activity, player view, session and item stored at creation, chosen by kind.
 */
package com.zennoza.player.painel;

import androidx.media3.ui.PlayerView;

public final class CatalogRunnable implements Runnable {

    public final int kind;

    public final MainActivity activity;
    public final PlayerView target;
    public final AppSession session;
    public final CatalogItem item;

    /**
     * The constructor takes item before session, but every call in run passes session before item.
     * Kind 0 selects onPlaybackScreenShown, 1 openPlaybackFromItem, and any other value
     * openPlaybackScreen.
     */
    public CatalogRunnable(MainActivity activity, PlayerView target, CatalogItem item, AppSession session, int t) {
        this.kind = t;
        this.activity = activity;
        this.target = target;
        this.session = session;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onPlaybackScreenShown(activity, target, session, item);
                return;
            case 1:
                MainActivity.openPlaybackFromItem(activity, target, session, item);
                return;
            default:
                MainActivity.openPlaybackScreen(activity, target, session, item);
        }
    }
}
