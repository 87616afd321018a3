/*
 * Captures every argument of MainActivity.openPlaybackScreen at construction and passes them,
 * unchanged and in the same order, when run, so the playback screen can be opened later from a
 * posted task. The holder is kept under the type v_2 rather than the i0_2 it was given.
 */
package com.zennoza.player.painel

import k0.f_2
import kotlin.jvm.internal.o_2
import x.i0_2
import x.v_2

/**
 * Opens the playback screen with the captured playback state.
 */
class PlaybackStartRunnable(
    val activity: MainActivity,
    holder: i0_2,
    val history: ChannelOpenHistory,
    val item: CatalogItem,
    val preparedSourceList: String,
    val timestamp: Long,
    val source: f_2,
    val url: String,
    val session: AppSession,
    val token: String,
    val state: o_2,
    val tag: String,
    val playback: MainActivity.ActivePlayback,
) : Runnable {
    val holder: v_2 = holder

    override fun run() {
        MainActivity.openPlaybackScreen(
            activity, holder, history, item, preparedSourceList, timestamp, source, url, session, token, state, tag,
            playback,
        )
    }
}
