/*
 * Runnable that posts an address event for a playback attempt back into PlaybackActivity, choosing
 * update, error or result for mode 0, 1 or any other value.
 */
package com.zennoza.player;

public final class PlaybackAddressRunnable implements Runnable {
    public final PlaybackActivity activity;
    /**
     * Forwarded unchanged, together with the address, to whichever handler the mode selects.
     */
    public final int index;
    public final String address;
    public final int mode;

    public PlaybackAddressRunnable(PlaybackActivity activity, int index, String address, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
        this.address = address;
    }

    public final void run() {
        int mode = this.mode;
        PlaybackActivity activity = this.activity;
        String address = this.address;
        int index = this.index;
        switch (mode) {
            case 0:
                PlaybackActivity$startAddress$1.postAddressUpdate(activity, index, address);
                return;
            case 1:
                PlaybackActivity$startAddress$1.postAddressError(activity, index, address);
                return;
            // Modes other than 0 and 1 report a result.
            default:
                PlaybackActivity$startAddress$1.postAddressResult(activity, index, address);
                return;
        }
    }
}
