/*
 * Posts a deferred call that needs an integer position and one target. Kind 0 forwards a YouTube
 * player error code to its dialog's bridge, while other kinds pass the position to
 * createBrowseViewPageSpan with a GridLayoutManager target.
 */
package com.zennoza.player.painel;

import androidx.recyclerview.widget.GridLayoutManager;

public final class GridScrollRunnable implements Runnable {
    public final int kind;

    public final Object target;

    public final int position;

    public GridScrollRunnable(int position, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void run() {
        // The target's expected type depends on kind: kind 0 must be a YouTubeTrailerDialog, and
        // others a GridLayoutManager.
        switch (kind) {
            case 0 -> {
                YouTubeTrailerDialog.YouTubePlayerBridge.handlePlayerError(
                        (YouTubeTrailerDialog) target, position);
            }
            default -> {
                MainActivity.createBrowseViewPageSpan(
                        (GridLayoutManager) target, position);
            }
        }
    }
}
