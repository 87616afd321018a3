/*
 * Deferred player-view task: kind 0 calls MainActivity.updatePlayerView and any other value
 * onRevealPlayerController, each given the ActivePlayerView and the activity stored at creation.
 */
package com.zennoza.player.painel;

import playerui.ActivePlayerView;

public final class ActivityActionRunnable implements Runnable {

    public final int kind;

    public final ActivePlayerView target;
    public final MainActivity activity;

    /**
     * The player view comes before the activity, the same order both called methods take.
     */
    public ActivityActionRunnable(ActivePlayerView activePlayerView, MainActivity activity, int i) {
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
