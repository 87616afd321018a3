/*
 * Tracks one viewport item so that a load fires only when it becomes eligible, and stops
 * everything for good once it is cancelled.
 */
package com.zennoza.player.painel;

public final class CatalogViewportEntry {
    private boolean cancelled;
    private boolean visible;

    public final void cancel() {
        this.cancelled = true;
        this.visible = false;
    }

    /**
     * Returns true only on the change from not visible to eligible. Two eligible updates in a row
     * give true, then false; becoming ineligible resets this. A detached adapter cancels the entry
     * permanently.
     */
    public final boolean update(boolean viewportMounted, boolean bound, boolean active, boolean adapterAttached) {
        if (!adapterAttached) {
            cancel();
        }
        if (this.cancelled) {
            return false;
        }
        boolean eligible = viewportMounted && bound && active;
        boolean shouldLoad = eligible && !this.visible;
        this.visible = eligible;
        return shouldLoad;
    }
}
