/*
 * Keeps one atomic generation counter: code takes a number from next or invalidate when it starts
 * async work, then checks isCurrent later to see whether the counter has moved since.
 */
package com.zennoza.player.painel;

import java.util.concurrent.atomic.AtomicLong;

public final class SportsAsyncGeneration {
    private final AtomicLong value = new AtomicLong(0L);

    public final long current() {
        return this.value.get();
    }

    public final long invalidate() {
        return this.value.incrementAndGet();
    }

    public final boolean isCurrent(long generation) {
        return this.value.get() == generation;
    }

    public final long next() {
        return this.value.incrementAndGet();
    }
}
