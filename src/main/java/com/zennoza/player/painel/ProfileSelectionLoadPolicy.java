/*
 * Tracks the one profile selection load whose result may still be applied. begin replaces the
 * active ticket with one stamped by a fresh request number, and invalidate bumps the number and
 * clears the ticket. isCurrent requires the active ticket to equal the given one, the account to
 * match, and a non-null selection epoch equal to the ticket's.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileSelectionLoadPolicy {
    private ProfileSelectionTicket active;
    private long request;

    public final synchronized ProfileSelectionTicket begin(String account, long selectionEpoch) {
        Intrinsics.checkNotNullParameter(account, "account");
        this.request++;
        this.active = new ProfileSelectionTicket(account, selectionEpoch, this.request);
        return this.active;
    }

    public final synchronized void invalidate() {
        this.request++;
        this.active = null;
    }

    public final synchronized boolean isCurrent(ProfileSelectionTicket ticket, String account, Long selectionEpoch) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        Intrinsics.checkNotNullParameter(account, "account");
        return Intrinsics.areEqual(this.active, ticket) && Intrinsics.areEqual(ticket.getAccount(), account) && selectionEpoch != null && ticket.getSelectionEpoch() == selectionEpoch.longValue();
    }
}
