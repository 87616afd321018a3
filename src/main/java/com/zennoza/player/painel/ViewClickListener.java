/*
 * View click listener that wraps one Function0. It routes each click, with the clicked view,
 * to one of ten handlers in MainActivity, ProfileChooserView and YouTubeTrailerDialog, chosen by
 * mode.
 */
package com.zennoza.player.painel;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ViewClickListener implements View.OnClickListener {
    /**
     * Modes 0 to 6 go to MainActivity, 7 to ProfileChooserView and 8 to YouTubeTrailerDialog; 9
     * and every other value reach onIconButtonClicked.
     */
    public final int mode;
    public final Function0 target;

    public ViewClickListener(Function0 actionCallback, int mode) {
        this.mode = mode;
        this.target = actionCallback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity.onActionButtonClick(this.target, view);
                return;
            case 1:
                MainActivity.onSportsFilterClick(this.target, view);
                return;
            case 2:
                MainActivity.favoriteTeamRowClick(this.target, view);
                return;
            case 3:
                MainActivity.onPanelButtonClick(this.target, view);
                return;
            case 4:
                MainActivity.onRowButtonClick(this.target, view);
                return;
            case 5:
                MainActivity.onMenuButtonClick(this.target, view);
                return;
            case 6:
                MainActivity.onSearchPanelClick(this.target, view);
                return;
            case 7:
                ProfileChooserView.invokeCallback(this.target, view);
                return;
            case 8:
                YouTubeTrailerDialog.onRemoteButtonClicked(this.target, view);
                return;
            default:
                YouTubeTrailerDialog.onIconButtonClicked(this.target, view);
                return;
        }
    }
}
