/*
 * Runnable that performs one of two history actions for a session and profile. Which one runs is
 * fixed by the constructor's argument order, since mode is never a parameter.
 */
package com.zennoza.player.painel;

public final class ProfileSessionTask implements Runnable {
    public final int mode;
    public final AppSession session;
    public final AppProfile profile;
    public final MainActivity activity;

    /**
     * Activity-first argument order selects mode 0, which runs clearProfileHistory.
     */
    public ProfileSessionTask(MainActivity mainActivity, AppSession appSession, AppProfile appProfile) {
        this.mode = 0;
        this.activity = mainActivity;
        this.session = appSession;
        this.profile = appProfile;
    }

    /**
     * Session-first argument order selects mode 1, which runs confirmClearHistory2. Both handlers
     * take the session, profile and activity in that order.
     */
    public ProfileSessionTask(AppSession appSession, AppProfile appProfile, MainActivity mainActivity) {
        this.mode = 1;
        this.session = appSession;
        this.profile = appProfile;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.clearProfileHistory(this.session, this.profile, this.activity);
                return;
            default:
                MainActivity.confirmClearHistory2(this.session, this.profile, this.activity);
                return;
        }
    }
}
