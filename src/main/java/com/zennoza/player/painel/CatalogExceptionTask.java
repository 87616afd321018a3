/*
 * Defers reporting a CatalogException to MainActivity, carrying the index, activity and session
 * that the failure handler takes.
 */
package com.zennoza.player.painel;

public final class CatalogExceptionTask implements Runnable {
    public final int mode;
    public final int index;
    public final MainActivity activity;
    public final AppSession session;
    public final CatalogException exception;

    @Override public final void run() {
        // Mode 0 reports a catalog load failure; every other value reports a tile page load
        // failure. The index is passed through unchanged in both cases.
        switch (mode) {
            case 0:
                MainActivity.invokeCatalogLoadFailure(index, activity, session, exception);
                break;
            default:
                MainActivity.invokeTilePageLoadFailure(index, activity, session, exception);
                break;
        }
    }

    public CatalogExceptionTask(int i, MainActivity mainActivity, AppSession appSession, CatalogException catalogException, int mode) {
        this.mode = mode;
        this.index = i;
        this.activity = mainActivity;
        this.session = appSession;
        this.exception = catalogException;
    }
}
