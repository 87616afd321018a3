/*
 * Holds a one-shot pending flag that starts true. Whichever of cancel or timeOut runs first clears
 * it, and timeOut returns true only when it is the call that cleared it, so a timeout after a
 * cancel reports false.
 */
package com.zennoza.player.painel;

public final class YouTubeTrailerReadyGate {
    private boolean pending = true;

    public final void cancel() {
        pending = false;
    }

    public final boolean isPending() {
        return pending;
    }

    public final boolean timeOut() {
        if (!pending) {
            return false;
        }
        pending = false;
        return true;
    }
}
