/*
 * Click listener bound to an activity and a session. It calls MainActivity.onSessionClick for mode
 * 0 and onSessionAlternateClick for any other mode, passing the clicked view along.
 */
package com.zennoza.player;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AppSession session;
    public final int mode;

    public ActivityClickListener(MainActivity activity, AppSession session, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
    }

    public final void onClick(View view) {
        int mode = this.mode;
        AppSession session = this.session;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                MainActivity.onSessionClick(activity, session, view);
                return;
            // Any non-zero mode reaches the alternate handler.
            default:
                MainActivity.onSessionAlternateClick(activity, session, view);
                return;
        }
    }
}
