/*
 * Defers a failure report for an Exception to MainActivity, keeping the index, activity and
 * session alongside it.
 */
package com.zennoza.player.painel;

public final class ExceptionTask implements Runnable {
    public final int mode;
    public final int index;
    public final MainActivity activity;
    public final Exception exception;
    public final AppSession session;

    @Override public final void run() {
        // Mode 0 reports a home failure, 1 a catalog failure, and any other value a series
        // failure; all three take the same four arguments in the same order, with the index first.
        switch (mode) {
            case 0:
                MainActivity.openHomeFailure(index, activity, exception, session);
                break;
            case 1:
                MainActivity.openCatalogFailure(index, activity, exception, session);
                break;
            default:
                MainActivity.openSeriesFailure(index, activity, exception, session);
                break;
        }
    }

    public ExceptionTask(int i, MainActivity mainActivity, Exception exception, AppSession appSession, int mode) {
        this.mode = mode;
        this.index = i;
        this.activity = mainActivity;
        this.exception = exception;
        this.session = appSession;
    }
}
