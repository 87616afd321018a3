/*
 * Runnable that applies one of three MainActivity actions to a view: applyViewState for mode 0,
 * onAppContentViewClicked for mode 1, and resetViewState for mode 2 or any other value.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class ViewActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final View view;

    /**
     * The activity and the view are passed to every handler in the same order.
     */
    public ViewActionTask(MainActivity mainActivity, View view, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.applyViewState(this.activity, this.view);
                return;
            case 1:
                MainActivity.onAppContentViewClicked(this.activity, this.view);
                return;
            default:
                MainActivity.resetViewState(this.activity, this.view);
                return;
        }
    }
}
