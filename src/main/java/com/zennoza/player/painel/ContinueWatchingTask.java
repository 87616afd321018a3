/*
 * Defers loading the continue-watching list for a profile, carrying the session, profile, activity
 * and ContinueWatchingTicket. The mode is never passed in: the constructor that built the task
 * alone decides which loader runs.
 */
package com.zennoza.player.painel;

public final class ContinueWatchingTask implements Runnable {
    public final int mode;
    public final AppSession session;
    public final AppProfile profile;
    public final MainActivity activity;
    public final ContinueWatchingTicket ticket;

    @Override public final void run() {
        switch (mode) {
            case 0:
                MainActivity.loadContinueWatching(session, profile, activity, ticket);
                break;
            default:
                MainActivity.loadContinueWatchingWithProfile(session, profile, activity, ticket);
                break;
        }
    }

    /**
     * Putting the session first selects mode 0, loadContinueWatching.
     */
    public ContinueWatchingTask(AppSession appSession, AppProfile appProfile, MainActivity mainActivity, ContinueWatchingTicket continueWatchingTicket) {
        this.mode = 0;
        this.session = appSession;
        this.profile = appProfile;
        this.activity = mainActivity;
        this.ticket = continueWatchingTicket;
    }

    /**
     * Putting the activity first selects mode 1, loadContinueWatchingWithProfile; both
     * constructors take the same four values, so argument order alone picks the loader.
     */
    public ContinueWatchingTask(MainActivity mainActivity, AppSession appSession, AppProfile appProfile, ContinueWatchingTicket continueWatchingTicket) {
        this.mode = 1;
        this.activity = mainActivity;
        this.session = appSession;
        this.profile = appProfile;
        this.ticket = continueWatchingTicket;
    }
}
