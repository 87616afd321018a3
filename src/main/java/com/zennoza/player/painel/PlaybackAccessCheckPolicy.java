/*
 * Tracks the latest playback access check so that late results from older checks can be ignored.
 * Each begin() issues a ticket carrying a new generation number. isCurrent() accepts a ticket only
 * while no newer begin() or cancel() has happened and the account, epoch and request id still
 * match. All methods share the monitor.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackAccessCheckPolicy {
    /**
     * Only rises. Every begin or cancel makes all earlier tickets stale.
     */
    private long generation;

    public final synchronized PlaybackAccessCheckTicket begin(String account, long epoch, int requestId) {
        Intrinsics.checkNotNullParameter(account, "account");
        long nextGeneration = this.generation + 1;
        this.generation = nextGeneration;
        return new PlaybackAccessCheckTicket(account, epoch, requestId, nextGeneration);
    }

    public final synchronized boolean isCurrent(PlaybackAccessCheckTicket ticket, String account, Long epoch, int requestId) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        Intrinsics.checkNotNullParameter(account, "account");
        if (ticket.getGeneration() == this.generation && Intrinsics.areEqual(ticket.getAccount(), account)) {
            long ticketEpoch = ticket.getEpoch();
            // A null epoch never matches, so a check is treated as stale while no epoch is known.
            if (epoch != null && ticketEpoch == epoch.longValue() && ticket.getRequestId() == requestId) {
                return true;
            }
        }
        return false;
    }

    public final synchronized void cancel() {
        this.generation++;
    }
}
