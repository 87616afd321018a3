/*
 * Buffers deferred configuration values, one per kind, until a caller takes one. Setup always
 * outranks warmup in both take and pendingKind.
 */
package com.zennoza.player;

import kotlin.jvm.functions.Function1;

/**
 * Holds at most one pending setup and one pending warmup; taking returns
 * the setup when present and clears both.
 */
public final class TvBusDeferredConfigurationSlot<T> {
    private T pendingSetup;
    private T pendingWarmup;

    /** Stores the value in the slot for its kind, replacing any earlier one. */
    public final void offer(TvBusDeferredConfigurationKind kind, T value) {
        // Offering null empties that slot; a null kind makes the switch throw
        // NullPointerException.
        switch (kind) {
            case SETUP:
                pendingSetup = value;
                break;
            case WARMUP:
                pendingWarmup = value;
                break;
            default:
                break;
        }
    }

    public final T take() {
        // When both slots are pending, the warmup is discarded together with the setup rather than
        // kept for a later take.
        T value = pendingSetup != null ? pendingSetup : pendingWarmup;
        clear();
        return value;
    }

    public final void removeSetupIf(Function1 predicate) {
        T setup = pendingSetup;
        // The predicate must return a Boolean. Only the setup slot is touched, so a pending warmup
        // survives.
        if (setup != null && ((Boolean) predicate.invoke(setup)).booleanValue()) pendingSetup = null;
    }

    public final void clear() { pendingSetup = null; pendingWarmup = null; }

    public final TvBusDeferredConfigurationKind pendingKind$app_release() {
        if (pendingSetup != null) return TvBusDeferredConfigurationKind.SETUP;
        if (pendingWarmup != null) return TvBusDeferredConfigurationKind.WARMUP;
        return null;
    }
}
