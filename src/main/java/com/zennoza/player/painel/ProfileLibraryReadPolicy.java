/*
 * Lets callers discard stale profile library reads using one generation counter per lane. Each
 * begin call bumps its lane and stamps the new ticket with that value. A ticket stays current only
 * while its owner matches and nothing has bumped its lane since.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

public final class ProfileLibraryReadPolicy {
    private long pageRequest;
    private long snapshotRequest;

    public final synchronized ProfileLibraryReadTicket beginPage(ProfileLibraryReadOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        this.pageRequest++;
        return new ProfileLibraryReadTicket(owner, ProfileLibraryReadLane.PAGE, this.pageRequest);
    }

    public final synchronized ProfileLibraryReadTicket beginSnapshot(ProfileLibraryReadOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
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
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        Intrinsics.checkNotNullParameter(owner, "owner");
        if (!Intrinsics.areEqual(ticket.getOwner(), owner)) {
            return false;
        }
        switch (ticket.getLane()) {
            case SNAPSHOT:
                return ticket.getRequest() == this.snapshotRequest;
            case PAGE:
                return ticket.getRequest() == this.pageRequest;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
