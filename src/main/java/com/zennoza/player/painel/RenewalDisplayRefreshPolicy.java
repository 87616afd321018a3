/*
 * Throttles refreshes of a renewal display. begin hands out at most one outstanding ticket per
 * selection, and finish releases it. A refresh is considered only when an immediate display exists
 * for the snapshot and the snapshot is at least ten minutes old. Switching to a different
 * selection clears the throttle and any outstanding ticket, and the caller must pass the active
 * ticket to finish before begin can issue another.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

public final class RenewalDisplayRefreshPolicy {
    private CommercialUiSelection selection;
    private Long lastAttemptAtMs;
    private RenewalDisplayRefreshTicket active;
    private long sequence;

    public final RenewalDisplayRefreshTicket begin(RenewalDisplaySnapshot snapshot, CommercialUiSelection selected, long nowMs) {
        Long l;
        Intrinsics.checkNotNullParameter(snapshot, "snapshot");
        Intrinsics.checkNotNullParameter(selected, "selected");
        // 600000 ms is ten minutes, so a snapshot created nine minutes ago yields null.
        if (RenewalApiClientKt.immediateRenewalDisplay(snapshot, selected, false, nowMs) == null || nowMs - snapshot.getCreatedAtMs() < 600000L) {
            return null;
        }
        if (!Intrinsics.areEqual(this.selection, selected)) {
            this.selection = selected;
            this.lastAttemptAtMs = null;
            this.active = null;
        }
        if (this.active != null) {
            return null;
        }
        l = this.lastAttemptAtMs;
        // At most one refresh attempt per minute.
        if (!(l != null ? nowMs >= l && nowMs - l < 60000L : false)) {
            this.lastAttemptAtMs = nowMs;
            // The incremented sequence makes each ticket distinct from every earlier one.
            return this.active = new RenewalDisplayRefreshTicket(snapshot, ++this.sequence);
        }
        return null;
    }

    public final boolean finish(RenewalDisplayRefreshTicket ticket) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        // A stale ticket, such as one issued before a selection change, returns false and leaves
        // the active ticket in place.
        if (!Intrinsics.areEqual(this.active, ticket)) {
            return false;
        }
        this.active = null;
        return true;
    }
}
