/*
 * Handles the two buttons of TvBusRestartActivity: kind 0 calls onRelaunchClicked and any other
 * value onTerminateRetryClicked, each given the activity and the clicked view.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class RestartClickListener implements View.OnClickListener {

    public final int kind;

    public final TvBusRestartActivity activity;

    public RestartClickListener(TvBusRestartActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                TvBusRestartActivity.onRelaunchClicked(activity, view);
                return;
            default:
                TvBusRestartActivity.onTerminateRetryClicked(activity, view);
        }
    }
}
