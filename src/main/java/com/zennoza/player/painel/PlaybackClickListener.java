/*
 * Forwards a dialog button press to MainActivity.startPlaybackFromDialog. The item, activity,
 * session, stream URL, title, subtitle, quality, active playback and start time are captured at
 * construction. They are passed on together with the dialog and the pressed button index. All
 * fields are final, so every click replays exactly the values the listener was built with.
 */
package com.zennoza.player.painel;

import android.content.DialogInterface;

public final class PlaybackClickListener implements DialogInterface.OnClickListener {
    public final CatalogItem item;
    public final MainActivity activity;
    public final AppSession session;
    public final String streamUrl;
    public final String title;
    public final String subtitle;
    public final String quality;
    public final MainActivity.ActivePlayback playback;
    public final long startTime;

    public PlaybackClickListener(CatalogItem item, MainActivity activity, AppSession session,
            String streamUrl, String title, String subtitle, String quality, MainActivity.ActivePlayback playback,
            long startTime) {
        this.item = item;
        this.activity = activity;
        this.session = session;
        this.streamUrl = streamUrl;
        this.title = title;
        this.subtitle = subtitle;
        this.quality = quality;
        this.playback = playback;
        this.startTime = startTime;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.startPlaybackFromDialog(item, activity, session, streamUrl, title, subtitle, quality, playback, startTime, dialog, which);
    }
}
