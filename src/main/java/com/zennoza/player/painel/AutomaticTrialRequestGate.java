/*
 * Lets only the newest request act on its result, and only once. begin replaces the active ticket,
 * claim succeeds once for it, current tests it, and close disables the gate for good, after which
 * begin returns null. Every method is synchronized.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

public final class AutomaticTrialRequestGate {
    private Object active;
    private boolean claimed;
    private boolean closed;

    public final synchronized Object begin() {
        if (this.closed) {
            return null;
        }
        this.claimed = false;
        Object obj = new Object();
        this.active = obj;
        return obj;
    }

    /**
     * After begin returns A and then B, claim(A) is false, the first claim(B) is true, and a
     * second claim(B) is false.
     */
    public final synchronized boolean claim(Object ticket) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        if (!this.closed && this.active == ticket && !this.claimed) {
            this.claimed = true;
            return true;
        }
        return false;
    }

    public final synchronized boolean close() {
        if (this.closed) {
            return false;
        }
        this.closed = true;
        this.active = null;
        return true;
    }

    public final synchronized boolean current(Object ticket) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        return (this.closed || this.active != ticket) ? false : true;
    }

    public final synchronized boolean isClosed() {
        return this.closed;
    }
}
