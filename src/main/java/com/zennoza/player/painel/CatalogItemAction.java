/*
 * Bundles the activity, player view, session and catalog item as one immutable PlayerView.ControllerVisibilityListener: the
 * controller of the player screen's view shows only while MainActivity's reveal gate lets it.
 */
package com.zennoza.player.painel;

import android.os.SystemClock;
import android.view.View;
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

    /** A "visible" callback counts only while the reveal gate accepts it; otherwise the controller hides again. */
    @Override
    public void onVisibilityChanged(int visibility) {
        if (target != activity.getActivePlayerView()) return;
        boolean visible = visibility == View.VISIBLE;
        if (visible && !activity.getPlayerControllerRevealGate().acceptsVisibleCallback(SystemClock.elapsedRealtime())) {
            target.hideController();
            return;
        }
        activity.setPlayerControllerVisible(visible);
    }
}
