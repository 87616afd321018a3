/*
 * Holds a single pending item id that one consume call checks and clears.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LivePreviewLaunchPolicy {
    private String pendingItemId;

    public final void request(String itemId) {
        Intrinsics.checkNotNullParameter(itemId, "itemId");
        this.pendingItemId = StringsKt.isBlank(itemId) ? null : itemId;
    }

    /**
     * The pending id is cleared even on a mismatch, so a second call returns false. A null current
     * id, or a blank requested id, never matches.
     */
    public final boolean consume(String currentItemId) {
        String str = this.pendingItemId;
        this.pendingItemId = null;
        return currentItemId != null && Intrinsics.areEqual(currentItemId, str);
    }

    public final void clear() {
        this.pendingItemId = null;
    }
}
