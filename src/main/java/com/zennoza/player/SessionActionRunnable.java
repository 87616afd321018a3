/*
 * Runnable that passes a session and activity to one MainActivity static method chosen by mode:
 * applySession for 0, refreshSession for 1 and reloadSession otherwise.
 */
package com.zennoza.player;

public final class SessionActionRunnable implements Runnable {
    public final AppSession session;
    public final MainActivity activity;
    public final int mode;

    /**
     * The two-argument form always selects mode 0.
     */
    public SessionActionRunnable(AppSession session, MainActivity activity) {
        this.mode = 0;
        this.session = session;
        this.activity = activity;
    }

    public SessionActionRunnable(MainActivity activity, AppSession session, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
    }

    public final void run() {
        int mode = this.mode;
        MainActivity activity = this.activity;
        AppSession session = this.session;
        switch (mode) {
            case 0:
                MainActivity.applySession(session, activity);
                return;
            case 1:
                MainActivity.refreshSession(session, activity);
                return;
            // Every mode other than 0 and 1 reloads.
            default:
                MainActivity.reloadSession(session, activity);
                return;
        }
    }
}
