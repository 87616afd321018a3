/*
 * Posts a step that needs only the MainActivity as a Runnable: mode 0 checks favorite team games,
 * 1 refreshes the home screen, and any other value schedules the deferred home presentation
 * resume.
 */
package com.zennoza.player.painel;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    @Override public final void run() {
        switch (mode) {
            case 0:
                MainActivity.checkFavoriteTeamGames2(this.activity);
                break;
            case 1:
                MainActivity.refreshHomeScreen(this.activity);
                break;
            default:
                MainActivity.scheduleDeferredHomePresentationResume2(this.activity);
                break;
        }
    }

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }
}
