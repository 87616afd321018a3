/*
 * Lets callers discard stale profile library reads using one generation counter per lane. Each
 * begin call bumps its lane and stamps the new ticket with that value. A ticket stays current only
 * while its owner matches and nothing has bumped its lane since.
 */
package com.zennoza.player.painel;

import u1.NoWhenBranchException;
import v1.Checks;

public final class ProfileLibraryReadPolicy {
    private long pageRequest;
    private long snapshotRequest;

    public final synchronized ProfileLibraryReadTicket beginPage(ProfileLibraryReadOwner owner) {
        Checks.checkParameter(owner, "owner");
        this.pageRequest++;
        return new ProfileLibraryReadTicket(owner, ProfileLibraryReadLane.PAGE, this.pageRequest);
    }

    public final synchronized ProfileLibraryReadTicket beginSnapshot(ProfileLibraryReadOwner owner) {
        Checks.checkParameter(owner, "owner");
        this.snapshotRequest++;
        return new ProfileLibraryReadTicket(owner, ProfileLibraryReadLane.SNAPSHOT, this.snapshotRequest);
    }

    /**
     * The page and snapshot lanes are independent, so invalidatePage leaves snapshot tickets
     * current; this method bumps both.
     */
    public final synchronized void invalidateAll() {
        this.snapshotRequest++;
        this.pageRequest++;
    }

    public final synchronized void invalidatePage() {
        this.pageRequest++;
    }

    public final synchronized void invalidateSnapshot() {
        this.snapshotRequest++;
    }

    /**
     * Example: beginPage returns request 1 and a second beginPage returns 2, after which the first
     * ticket reports false.
     */
    public final synchronized boolean isCurrent(ProfileLibraryReadTicket ticket, ProfileLibraryReadOwner owner) {
        Checks.checkParameter(ticket, "ticket");
        Checks.checkParameter(owner, "owner");
        if (!Checks.areEqual(ticket.getOwner(), owner)) {
            return false;
        }
        switch (ticket.getLane()) {
            case SNAPSHOT:
                return ticket.getRequest() == this.snapshotRequest;
            case PAGE:
                return ticket.getRequest() == this.pageRequest;
            default:
                throw new NoWhenBranchException();
        }
    }
}
