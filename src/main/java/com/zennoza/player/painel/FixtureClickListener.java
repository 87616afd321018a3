/*
 * Click listener for a SportsFixture view that passes the activity, session, fixture and clicked
 * view to one of three static MainActivity handlers.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class FixtureClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AppSession session;
    public final SportsFixture fixture;

    @Override public final void onClick(View view) {
        // 0 goes to onFixtureClick, 1 to onFixtureOptionClick, and 2 or any other int to
        // onFixtureButtonClick; the same fixture instance is passed on every click of that view.
        switch (mode) {
            case 0:
                MainActivity.onFixtureClick(activity, session, fixture, view);
                break;
            case 1:
                MainActivity.onFixtureOptionClick(activity, session, fixture, view);
                break;
            default:
                MainActivity.onFixtureButtonClick(activity, session, fixture, view);
                break;
        }
    }

    public FixtureClickListener(MainActivity mainActivity, AppSession appSession, SportsFixture sportsFixture, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.session = appSession;
        this.fixture = sportsFixture;
    }
}
