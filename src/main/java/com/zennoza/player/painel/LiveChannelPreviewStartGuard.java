/*
 * Keeps one flag so that only one preview start is pending at a time. request returns true once
 * and then refuses until started or cancel clears the flag.
 */
package com.zennoza.player.painel;

public final class LiveChannelPreviewStartGuard {
    private boolean scheduled;

    public final void cancel() {
        this.scheduled = false;
    }

    public final boolean request(boolean eligible, boolean alreadyPlaying, boolean blocked) {
        // A request is refused when not eligible, already playing, blocked or already pending, and
        // the flag is left unchanged.
        if (!eligible || alreadyPlaying || blocked || this.scheduled) {
            return false;
        }
        this.scheduled = true;
        return true;
    }

    public final void started() {
        this.scheduled = false;
    }
}
