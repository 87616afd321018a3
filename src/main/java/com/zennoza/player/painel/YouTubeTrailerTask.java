/*
 * Lets a YouTubeTrailerDialog post one of six focus or player steps as a Runnable; each task holds
 * the dialog and a mode chosen by its creator, and run hands the dialog to the matching static
 * method.
 */
package com.zennoza.player.painel;

public final class YouTubeTrailerTask implements Runnable {
    public final int mode;
    public final YouTubeTrailerDialog dialog;

    @Override public final void run() {
        YouTubeTrailerDialog youTubeTrailerDialog = this.dialog;
        // Modes 0 to 4 map one to one onto the cases below; 5 or any other value, including
        // negative ones, ends in focusWebViewOnShow.
        switch (mode) {
            case 0:
                // The player-ready handler sits on the nested YouTubePlayerBridge type, while
                // every other mode calls a static method on the dialog class itself.
                YouTubeTrailerDialog.YouTubePlayerBridge.handlePlayerReady(youTubeTrailerDialog);
                break;
            case 1:
                YouTubeTrailerDialog.focusFullscreenButton(youTubeTrailerDialog);
                break;
            case 2:
                YouTubeTrailerDialog.restoreReturnFocus(youTubeTrailerDialog);
                break;
            case 3:
                YouTubeTrailerDialog.requestWebViewFocus(youTubeTrailerDialog);
                break;
            case 4:
                YouTubeTrailerDialog.focusRemotePlayPause(youTubeTrailerDialog);
                break;
            default:
                YouTubeTrailerDialog.focusWebViewOnShow(youTubeTrailerDialog);
                break;
        }
    }

    public YouTubeTrailerTask(YouTubeTrailerDialog youTubeTrailerDialog, int i) {
        this.mode = i;
        this.dialog = youTubeTrailerDialog;
    }
}
