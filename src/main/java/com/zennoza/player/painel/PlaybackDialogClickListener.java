/*
 * Dialog click listener that captures everything needed to start one playback. On a button press
 * it passes all of it, together with the pressed dialog and button index, to
 * MainActivity.showPlaybackWithResumeChoice2. Nothing changes after construction, so repeated
 * clicks pass identical inputs.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class PlaybackDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Handed first to the handler, exactly as given; this class does no check, so zero or negative
     * values pass through unchanged.
     */
    public final long startPosition;
    public final MainActivity activity;
    public final AppSession session;
    public final CatalogUiSnapshot snapshot;
    public final CatalogItem item;
    public final String title;
    public final String url;
    public final String subtitle;
    public final MainActivity.ActivePlayback playback;
    public final String source;

    public PlaybackDialogClickListener(MainActivity mainActivity, AppSession appSession, CatalogUiSnapshot catalogUiSnapshot, CatalogItem catalogItem, String title, String url, String subtitle, MainActivity.ActivePlayback activePlayback, String source, long startPosition) {
        this.startPosition = startPosition;
        this.activity = mainActivity;
        this.session = appSession;
        this.snapshot = catalogUiSnapshot;
        this.item = catalogItem;
        this.title = title;
        this.url = url;
        this.subtitle = subtitle;
        this.playback = activePlayback;
        this.source = source;
    }

    @Override
    public final void onClick(DialogInterface playbackDialog, int choice) {
        // choice is the framework's which value and is passed on unread; what each index means is
        // left entirely to the handler.
        MainActivity.showPlaybackWithResumeChoice2(this.startPosition, this.activity, this.session, this.snapshot, this.item, this.title, this.url, this.subtitle, this.playback, this.source, playbackDialog, choice);
    }
}
