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
     * Mode 0 retries the item as RetryPlaybackAuto does, any other value plays it; MainActivity.playItem
     * draws its own request and selection, so index and selection are not passed on.
     */
    @Override public final void run() {
        switch (mode) {
            case 0:
                new RetryPlaybackAuto(activity, session, item).invoke();
                break;
            default:
                activity.playItem(session, item, null);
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
