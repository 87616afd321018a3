/*
 * Deferred player-view task: kind 0 calls MainActivity.updatePlayerView and any other value
 * onRevealPlayerController, each given the PlayerView and the activity stored at creation.
 */
package com.zennoza.player.painel;

import androidx.media3.ui.PlayerView;

public final class ActivityActionRunnable implements Runnable {

    public final int kind;

    public final PlayerView target;
    public final MainActivity activity;

    /**
     * The player view comes before the activity, the same order both called methods take.
     */
    public ActivityActionRunnable(PlayerView activePlayerView, MainActivity activity, int i) {
        kind = i;
        this.target = activePlayerView;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.updatePlayerView(target, activity);
                return;
            default:
                MainActivity.onRevealPlayerController(target, activity);
        }
    }
}
