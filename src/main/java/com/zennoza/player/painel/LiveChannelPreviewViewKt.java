/*
 * Maps the live preview mute setting to audio values, and shows video only when the preview is
 * both enabled and ready.
 */
package com.zennoza.player.painel;

public final class LiveChannelPreviewViewKt {

    public static final LiveChannelPreviewAudioPolicy liveChannelPreviewAudioPolicy(boolean muted) {
        // Muted gives volume 0.0 with both flags false; unmuted gives volume 1.0 with both flags
        // true.
        return new LiveChannelPreviewAudioPolicy(muted ? 0.0f : 1.0f, !muted, !muted);
    }

    public static final boolean liveChannelPreviewShowsVideo(boolean enabled, boolean ready) {
        return enabled && ready;
    }
}
