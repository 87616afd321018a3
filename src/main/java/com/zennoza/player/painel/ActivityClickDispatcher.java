/*
 * Routes a click to one of three MainActivity button handlers that need only the activity and the
 * view: kind 0 the primary, 1 the secondary and any other value the tertiary handler.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class ActivityClickDispatcher implements View.OnClickListener {

    public final int kind;

    public final MainActivity activity;

    public ActivityClickDispatcher(MainActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity.onPrimaryButtonClick(activity, view);
                return;
            case 1:
                MainActivity.onSecondaryButtonClick(activity, view);
                return;
            default:
                MainActivity.onTertiaryButtonClick(activity, view);
        }
    }
}
