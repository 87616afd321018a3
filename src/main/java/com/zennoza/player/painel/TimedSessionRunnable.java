/*
 * Runs a session task that needs a long time value: kind 0 calls MainActivity.prewarmLoginCatalog2
 * and kind 1 runSportsRefresh, each with the activity, the stored long and the session.
 */
package com.zennoza.player.painel;

public final class TimedSessionRunnable implements Runnable {

    public final int kind;

    public final MainActivity activity;
    public final long timeMillis;
    public final AppSession session;

    /**
     * Argument order picks the kind: the long before the session gives 1, the session before the
     * long gives 0; both fill the same fields.
     */
    public TimedSessionRunnable(MainActivity action, long j, AppSession playerAction) {
        kind = 1;
        this.activity = action;
        this.timeMillis = j;
        this.session = playerAction;
    }

    public TimedSessionRunnable(MainActivity action, AppSession playerAction, long j) {
        kind = 0;
        this.activity = action;
        this.session = playerAction;
        this.timeMillis = j;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.prewarmLoginCatalog2(activity, timeMillis, session);
                return;
            default:
                MainActivity.runSportsRefresh(activity, timeMillis, session);
        }
    }
}
