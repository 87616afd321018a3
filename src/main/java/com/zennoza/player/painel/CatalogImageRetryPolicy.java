/*
 * Tracks a retry deadline per address. failed stores the current time plus a delay, and canAttempt
 * refuses that address until the clock reaches the deadline. Times come from the injected now
 * callback, whose result must be a Number.
 */
package com.zennoza.player.painel;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

/* Depois de uma falha, bloqueia novas tentativas para o endereco ate o prazo registrado. */
public final class CatalogImageRetryPolicy {
    private final Function0 now;
    private final ConcurrentHashMap<String, Long> deadlines;

    public CatalogImageRetryPolicy(final Function0 now) {
        Intrinsics.checkNotNullParameter(now, "now");
        this.now = now;
        this.deadlines = new ConcurrentHashMap<String, Long>();
    }

    public final boolean canAttempt(final String address) {
        Intrinsics.checkNotNullParameter(address, "address");
        final Long value = this.deadlines.get(address);
        // Allowed when no deadline is stored or the deadline has been reached, so a zero delay
        // blocks nothing.
        return value == null || value <= ((Number) this.now.invoke()).longValue();
    }

    public final void clear() {
        this.deadlines.clear();
    }

    public final void failed(final String address, final long delay) {
        Intrinsics.checkNotNullParameter(address, "address");
        // At 512 entries the whole map is emptied before the insert, which also lifts every
        // pending block.
        if (this.deadlines.size() >= 512) {
            this.deadlines.clear();
        }
        this.deadlines.put(address, ((Number) this.now.invoke()).longValue() + delay);
    }
}
