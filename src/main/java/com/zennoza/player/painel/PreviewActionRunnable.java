/*
 * Deferred task on a LiveChannelPreviewView: kind 0 runs runStartTask and any other value
 * runPlaybackLimit, both static methods given only the view.
 */
package com.zennoza.player.painel;

public final class PreviewActionRunnable implements Runnable {

    public final int kind;

    public final LiveChannelPreviewView preview;

    public PreviewActionRunnable(LiveChannelPreviewView liveChannelPreviewView, int i) {
        kind = i;
        this.preview = liveChannelPreviewView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LiveChannelPreviewView.runStartTask(preview);
                return;
            default:
                LiveChannelPreviewView.runPlaybackLimit(preview);
        }
    }
}
