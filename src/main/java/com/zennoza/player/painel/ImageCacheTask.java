/*
 * Runnable that asks a CatalogImageLoader to drain visible artwork for one request id and one
 * weakly held view reference.
 */
package com.zennoza.player.painel;

import java.lang.ref.WeakReference;

public final class ImageCacheTask implements Runnable {
    public final int mode;
    public final CatalogImageLoader loader;
    public final long id;
    /**
     * Held weakly so that a pending task does not keep its view alive; the loader receives the
     * reference itself, not the view.
     */
    public final WeakReference viewRef;

    public ImageCacheTask(CatalogImageLoader catalogImageLoader, long id, WeakReference weakReference, int mode) {
        this.mode = mode;
        this.loader = catalogImageLoader;
        this.id = id;
        this.viewRef = weakReference;
    }

    @Override
    public final void run() {
        // Every mode, whether 0, 1 or another value, makes the same call.
        switch (this.mode) {
            case 0:
                CatalogImageLoader.drainVisibleArtworkIfCurrent(this.loader, this.id, this.viewRef);
                return;
            case 1:
                CatalogImageLoader.drainVisibleArtworkIfCurrent(this.loader, this.id, this.viewRef);
                return;
            default:
                CatalogImageLoader.drainVisibleArtworkIfCurrent(this.loader, this.id, this.viewRef);
                return;
        }
    }
}
