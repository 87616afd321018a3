/*
 * Runnable that delivers a message to PlaybackActivity: mode 0 shows it as status, 1 as an error,
 * and any other mode through showMessage.
 */
package com.zennoza.player;

public final class PlaybackStatusRunnable implements Runnable {
    public final PlaybackActivity activity;
    public final String message;
    public final int mode;

    public PlaybackStatusRunnable(PlaybackActivity activity, int mode, String message) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    public final void run() {
        int mode = this.mode;
        String message = this.message;
        PlaybackActivity activity = this.activity;
        switch (mode) {
            case 0:
                PlaybackActivity.showStatus(activity, message);
                return;
            case 1:
                PlaybackActivity.showError(activity, message);
                return;
            // All modes above 1 fall through to showMessage.
            default:
                PlaybackActivity.showMessage(activity, message);
                return;
        }
    }
}
