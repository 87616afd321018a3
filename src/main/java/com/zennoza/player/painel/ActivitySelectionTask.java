/*
 * Carries an index, activity, commercial selection, catalog item and session so a playback
 * preparation step in MainActivity can run later as a Runnable.
 */
package com.zennoza.player.painel;

public final class ActivitySelectionTask implements Runnable {
    public final int mode;
    public final int index;
    public final MainActivity activity;
    public final CommercialUiSelection selection;
    public final CatalogItem item;
    public final AppSession session;

    /**
     * Both branches pass the five values in the same order; mode 0 picks preparePlaybackRetry and
     * any other value picks preparePlaybackFromItem.
     */
    @Override public final void run() {
        switch (mode) {
            case 0:
                MainActivity.preparePlaybackRetry(index, activity, selection, item, session);
                break;
            default:
                MainActivity.preparePlaybackFromItem(index, activity, selection, item, session);
                break;
        }
    }

    /**
     * The index comes first and mode last, so arguments (3, activity, selection, item, session, 0)
     * post a retry for index 3.
     */
    public ActivitySelectionTask(int i, MainActivity mainActivity, CommercialUiSelection commercialUiSelection, CatalogItem item, AppSession appSession, int mode) {
        this.mode = mode;
        this.index = i;
        this.activity = mainActivity;
        this.selection = commercialUiSelection;
        this.item = item;
        this.session = appSession;
    }
}
