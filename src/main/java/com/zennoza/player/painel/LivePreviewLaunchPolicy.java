/*
 * Holds a single pending item id that one consume call checks and clears.
 */
package com.zennoza.player.painel;

import m2.StringPrefixKt;
import v1.Checks;

public final class LivePreviewLaunchPolicy {
    private String pendingItemId;

    public final void request(String itemId) {
        Checks.checkNotNullParameter(itemId, "itemId");
        this.pendingItemId = StringPrefixKt.isBlank(itemId) ? null : itemId;
    }

    /**
     * The pending id is cleared even on a mismatch, so a second call returns false. A null current
     * id, or a blank requested id, never matches.
     */
    public final boolean consume(String currentItemId) {
        String str = this.pendingItemId;
        this.pendingItemId = null;
        return currentItemId != null && Checks.areEqual(currentItemId, str);
    }

    public final void clear() {
        this.pendingItemId = null;
    }
}
