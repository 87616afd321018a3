/*
 * Key listener that passes each key event on its view to one of four MainActivity handlers chosen
 * by mode. It returns that handler's result, which tells Android whether the event was consumed.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;

public final class ActivityKeyListener implements View.OnKeyListener {
    public final int mode;
    public final MainActivity activity;

    public ActivityKeyListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (this.mode) {
            case 0:
                return MainActivity.handleFavoriteSportsKey(this.activity, view, keyCode, event);
            case 1:
                return MainActivity.handleNavigationKey(this.activity, view, keyCode, event);
            case 2:
                return MainActivity.showChannelPickerKey(this.activity, view, keyCode, event);
            // Mode 3 and every value outside 0 to 2 end up here.
            default:
                return MainActivity.showChannelPickerKeyAlt(this.activity, view, keyCode, event);
        }
    }
}
