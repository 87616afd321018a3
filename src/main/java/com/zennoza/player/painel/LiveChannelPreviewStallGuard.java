/*
 * Tracks one stall deadline for the live channel preview. begin sets the deadline on the first
 * stalled call and keeps it on later ones, and a call with stalled false clears it, as recovered
 * does. With a 5000 ms timeout, begin at 1000 returns 6000, begin again at 3000 still returns
 * 6000, expired(6000) is true and remainingMs(7000) returns 0.
 */
package com.zennoza.player.painel;

public final class LiveChannelPreviewStallGuard {
    private Long deadlineMs;
    private final long timeoutMs;

    public LiveChannelPreviewStallGuard(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public final Long begin(boolean stalled, long nowMs) {
        if (!stalled) {
            recovered();
            return null;
        }
        Long deadline = this.deadlineMs;
        if (deadline != null) {
            return deadline;
        }
        long newDeadline = this.timeoutMs + nowMs;
        this.deadlineMs = Long.valueOf(newDeadline);
        return Long.valueOf(newDeadline);
    }

    public final boolean expired(long nowMs) {
        Long deadline = this.deadlineMs;
        // Without a running deadline this is always false.
        return deadline != null && nowMs >= deadline.longValue();
    }

    public final void recovered() {
        this.deadlineMs = null;
    }

    /**
     * Returns null when no stall is being timed, and never a negative value once the deadline has
     * passed.
     */
    public final Long remainingMs(long nowMs) {
        Long deadline = this.deadlineMs;
        Long remaining = null;
        if (deadline != null) {
            long deadlineValue = deadline.longValue();
            long difference = deadlineValue - nowMs;
            if (difference < 0) {
                difference = 0;
            }
            remaining = Long.valueOf(difference);
        }
        return remaining;
    }
}
