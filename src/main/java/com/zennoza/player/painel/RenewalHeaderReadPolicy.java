/*
 * Tracks one in-flight read of the renewal header and decides whether a failed read is retried.
 * begin always replaces the active ticket, so older tickets stop being current. completed accepts
 * the active ticket only once and may return a delayed retry, with at most two per selection.
 * reset drops all state. Every method is synchronized, so these fields change together under one
 * lock.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

public final class RenewalHeaderReadPolicy {
    private CommercialUiSelection selection;
    private RenewalHeaderReadTicket active;
    private boolean completed;
    private long sequence;
    private int retryCount;

    public final synchronized RenewalHeaderReadTicket begin(CommercialUiSelection current) {
        Intrinsics.checkNotNullParameter(current, "current");
        // The retry budget resets only when the selection changes, so calling begin again for the
        // same selection keeps the count.
        if (!Intrinsics.areEqual(this.selection, current)) {
            this.selection = current;
            this.retryCount = 0;
        }
        this.completed = false;
        this.active = new RenewalHeaderReadTicket(current, ++this.sequence);
        return this.active;
    }

    public final synchronized RenewalHeaderRetry completed(RenewalHeaderReadTicket ticket, Boolean trialAvailable, SafeCommercialFailure failure) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        // Completions for a stale ticket, or a second completion for the active one, are ignored.
        if (!Intrinsics.areEqual(this.active, ticket) || this.completed) {
            return null;
        }
        this.completed = true;
        // Any known trial answer, true or false, counts as success, and non-retryable failures end
        // the attempt.
        if (trialAvailable != null || !RenewalHeaderReadPolicyKt.retryableHeaderFailure(failure)) {
            return null;
        }
        // Two retries at most: after 2 s, then after 8 s.
        long delayMs;
        switch (this.retryCount) {
            case 0:
                delayMs = 2000L;
                break;
            case 1:
                delayMs = 8000L;
                break;
            default:
                return null;
        }
        // On a third failure retryCount is already 2, so the default branch returns null.
        this.retryCount += 1;
        return new RenewalHeaderRetry(ticket, delayMs);
    }

    public final synchronized boolean isCurrent(RenewalHeaderReadTicket ticket) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        return Intrinsics.areEqual(this.active, ticket);
    }

    public final synchronized void reset() {
        this.selection = null;
        this.active = null;
        this.completed = false;
        this.retryCount = 0;
        // Bumping the sequence keeps the next ticket number distinct from any issued before the
        // reset.
        ++this.sequence;
    }
}
