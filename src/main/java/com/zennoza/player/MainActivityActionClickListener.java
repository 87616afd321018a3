/*
 * Maps an integer kind to one of seven MainActivity actions, so one listener class serves several
 * buttons that need only the activity.
 */
package com.zennoza.player;

import android.view.View;

public final class MainActivityActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityActionClickListener(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 5 each select a named action; any other value, negatives included, opens the
        // demo session.
        switch (this.kind) {
            case 0:
                MainActivity.logout(this.activity, view);
                return;
            case 1:
                MainActivity.backFromFullError(this.activity, view);
                return;
            case 2:
                MainActivity.retryBrowseFromError(this.activity, view);
                return;
            case 3:
                MainActivity.openUpdaterSettings(this.activity, view);
                return;
            case 4:
                MainActivity.openSettingsFromTopBar(this.activity, view);
                return;
            case 5:
                MainActivity.openUpdaterFromRenewal(this.activity, view);
                return;
            default:
                MainActivity.openDemoSession(this.activity, view);
                return;
        }
    }
}
