/*
 * Tracks the latest playback access check so that late results from older checks can be ignored.
 * Each begin() issues a ticket carrying a new generation number. isCurrent() accepts a ticket only
 * while no newer begin() or cancel() has happened and the account, epoch and request id still
 * match. All methods share the monitor.
 */
package com.zennoza.player.painel;

import util.Checks;

public final class PlaybackAccessCheckPolicy {
    /**
     * Only rises. Every begin or cancel makes all earlier tickets stale.
     */
    private long generation;

    public final synchronized PlaybackAccessCheckTicket begin(String account, long epoch, int requestId) {
        Checks.requireParameter(account, "account");
        long nextGeneration = this.generation + 1;
        this.generation = nextGeneration;
        return new PlaybackAccessCheckTicket(account, epoch, requestId, nextGeneration);
    }

    public final synchronized boolean isCurrent(PlaybackAccessCheckTicket ticket, String account, Long epoch, int requestId) {
        Checks.requireParameter(ticket, "ticket");
        Checks.requireParameter(account, "account");
        if (ticket.getGeneration() == this.generation && Checks.areEqual(ticket.getAccount(), account)) {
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
