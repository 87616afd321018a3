/*
 * Runnable that passes a session, a content item and the activity to MainActivity. It shows the
 * item for mode 0 and refreshes it otherwise.
 */
package com.zennoza.player;

public final class ContentItemRunnable implements Runnable {
    public final AppSession session;
    public final ContentItem item;
    public final MainActivity activity;
    public final int mode;

    /**
     * The order of the constructor arguments selects the mode: session first gives 0 and item
     * first gives 1. The fields are the same either way.
     */
    public ContentItemRunnable(AppSession session, ContentItem item, MainActivity activity) {
        this.mode = 0;
        this.session = session;
        this.item = item;
        this.activity = activity;
    }

    public ContentItemRunnable(ContentItem item, MainActivity activity, AppSession session) {
        this.mode = 1;
        this.item = item;
        this.activity = activity;
        this.session = session;
    }

    public final void run() {
        int mode = this.mode;
        AppSession session = this.session;
        MainActivity activity = this.activity;
        ContentItem item = this.item;
        switch (mode) {
            case 0:
                MainActivity.showContentItem(session, item, activity);
                return;
            default:
                MainActivity.refreshContentItem(session, item, activity, activity.getGeneration());
                return;
        }
    }
}
