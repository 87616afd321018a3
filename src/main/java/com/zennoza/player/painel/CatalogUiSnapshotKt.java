/*
 * Reuses a cached catalog UI snapshot only if it equals the current one and its age is between 0
 * and ttlMillis inclusive; if the clock has gone backwards, the cache is rejected.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

public final class CatalogUiSnapshotKt {
    public static final boolean reusableCatalogUiCache(CatalogUiSnapshot cached, CatalogUiSnapshot current, long cachedAtMillis, long nowMillis, long ttlMillis) {
        return (cached == null || !Intrinsics.areEqual(cached, current) || nowMillis < cachedAtMillis || nowMillis - cachedAtMillis > ttlMillis) ? false : true;
    }
}
