package com.zennoza.player.painel;

/**
 * Defers catalog playback actions for one item. It captures the list position, activity, item,
 * session and a label, and run forwards them in the same order to the handler chosen by kind.
 */
public final class MainActivityCatalogRunnable implements Runnable {
    public final int kind;

    public final int position;

    public final CatalogItem item;

    public final MainActivity activity;

    public final AppSession session;

    public final String label;

    /**
     * Always builds kind 2, the second live variant fallback. The other kinds need the general
     * constructor.
     */
    public MainActivityCatalogRunnable(int position, 
            MainActivity activity, CatalogItem item, AppSession session, String label) {
        this.kind = 2;
        this.position = position;
        this.activity = activity;
        this.item = item;
        this.session = session;
        this.label = label;
    }

    public MainActivityCatalogRunnable(
            MainActivity activity, AppSession session, CatalogItem item, 
            int position, String label, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.item = item;
        this.position = position;
        this.label = label;
    }

    @Override
    public final void run() {
        // Kind 0 opens playback for the item and kind 1 retries the live variant fallback. Kind 2
        // and any other value run tryLiveVariantFallback2.
        switch (kind) {
            case 0 -> MainActivity.openCatalogItemPlayback(
                    position, activity, item, session, label);
            case 1 -> MainActivity.tryLiveVariantFallbackRetry(
                    position, activity, item, session, label);
            default -> MainActivity.tryLiveVariantFallback2(
                    position, activity, item, session, label);
        }
    }
}
