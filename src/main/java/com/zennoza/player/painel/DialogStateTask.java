/*
 * Wraps one Function0 value so it can be handed, as a Runnable, to one of seven static entry points
 * spread across CatalogApiClient, MainActivity.SearchEditText, TvBusProcessRestarter,
 * LiveChannelPreviewView and PlaybackAccessCheckRunner.
 */
package com.zennoza.player.painel;

import kotlin.jvm.functions.Function0;

public final class DialogStateTask implements Runnable {
    public final int mode;
    public final Function0 state;

    @Override public final void run() {
        // Each mode from 0 to 5 has its own target; 6 and any other value run
        // runAbortPendingRestart. The same state object is passed in every case.
        switch (mode) {
            case 0:
                CatalogApiClient$Companion$baselineWarmup$1.runWork(this.state);
                break;
            case 1:
                CatalogApiClient$loadHomeOnce$5.runWork(this.state);
                break;
            case 2:
                MainActivity.SearchEditText.invokePreImeBack(this.state);
                break;
            case 3:
                TvBusProcessRestarter$restart$4.postAbort(this.state);
                break;
            case 4:
                LiveChannelPreviewView.invokeCallback(this.state);
                break;
            case 5:
                PlaybackAccessCheckRunner.runCheck(this.state);
                break;
            default:
                TvBusProcessRestarter.runAbortPendingRestart(this.state);
                break;
        }
    }

    public DialogStateTask(Function0 callback, int i) {
        this.mode = i;
        this.state = callback;
    }
}
