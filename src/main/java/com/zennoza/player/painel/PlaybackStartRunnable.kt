/*
 * Captures every argument of MainActivity.openPlaybackScreen at construction and passes them,
 * unchanged and in the same order, when run, so the playback screen can be opened later from a
 * posted task.
 */
package com.zennoza.player.painel

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import kotlin.jvm.internal.Ref
import androidx.media3.exoplayer.ExoPlayer

/**
 * Opens the playback screen with the captured playback state.
 */
class PlaybackStartRunnable(
    val activity: MainActivity,
    holder: ExoPlayer,
    val history: ChannelOpenHistory,
    val item: CatalogItem,
    val preparedSourceList: String,
    val timestamp: Long,
    val source: DefaultBandwidthMeter,
    val url: String,
    val session: AppSession,
    val token: String,
    val state: Ref.BooleanRef,
    val tag: String,
    val playback: MainActivity.ActivePlayback,
) : Runnable {
    val holder: ExoPlayer = holder

    override fun run() {
        MainActivity.openPlaybackScreen(
            activity, holder, history, item, preparedSourceList, timestamp, source, url, session, token, state, tag,
            playback,
        )
    }
}
