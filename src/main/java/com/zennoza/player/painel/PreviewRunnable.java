/*
 * Deferred task for a LiveChannelPreviewView: kind 0 calls releasePreviewIfCurrent and any other
 * kind pausePreviewIfCurrent. Each call passes the view together with the index and string
 * captured when the task was built, so the values are fixed at construction, not at run time.
 */
package com.zennoza.player.painel;

public final class PreviewRunnable implements Runnable {

    public final int kind;

    public final LiveChannelPreviewView preview;
    public final int index;
    public final String text;

    public PreviewRunnable(LiveChannelPreviewView liveChannelPreviewView, int i, String str, int i2) {
        kind = i2;
        this.preview = liveChannelPreviewView;
        this.index = i;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LiveChannelPreviewView.releasePreviewIfCurrent(preview, index, text);
                return;
            default:
                LiveChannelPreviewView.pausePreviewIfCurrent(preview, index, text);
        }
    }
}
