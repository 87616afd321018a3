/*
 * Blocks each failed key for 120 seconds after pause and keeps at most five keys, evicting the one
 * paused longest ago. All methods synchronize on the instance.
 */
package com.zennoza.player.painel;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

public final class HeroTrailerCooldown {
    private final LinkedHashMap<String, Long> failures = new LinkedHashMap<>();

    public final synchronized boolean blocked(String key, long nowMs) {
        Intrinsics.checkNotNullParameter(key, "key");
        Long until = (Long) this.failures.get(key);
        if (until == null) {
            return false;
        }
        // A negative clock value never blocks, and an entry that has expired is removed during the
        // lookup.
        if (nowMs >= 0 && nowMs < until.longValue()) {
            return true;
        }
        this.failures.remove(key);
        return false;
    }

    public final synchronized void pause(String key, long nowMs) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Blank keys are ignored.
        if (!StringsKt.isBlank(key)) {
            // Negative times count as 0, and the deadline stops at Long.MAX_VALUE instead of
            // overflowing.
            long current = nowMs < 0 ? 0 : nowMs;
            long until = 120000 > Long.MAX_VALUE - current ? Long.MAX_VALUE : current + 120000;
            // Removing the key first moves a re-paused key to the end of the insertion order, so
            // eviction always drops the key paused longest ago.
            this.failures.remove(key);
            this.failures.put(key, Long.valueOf(until));
            while (this.failures.size() > 5) {
                LinkedHashMap<String, Long> linkedHashMap = this.failures;
                Set<String> keySet = linkedHashMap.keySet();
                Intrinsics.checkNotNullExpressionValue(keySet, "failures.keys");
                linkedHashMap.remove(CollectionsKt.first(keySet));
            }
        }
    }

    public final synchronized void clear() {
        this.failures.clear();
    }
}
