/*
 * Pairs a session and address, defaulting the protocol to what playbackProtocol detects in the
 * address.
 */
package com.zennoza.player.painel

import com.zennoza.player.AppSession
import com.zennoza.player.PlaybackProtocol
import com.zennoza.player.ModelsKt.playbackProtocol

data class LiveChannelPreviewSource(
    val session: AppSession,
    val address: String,
    val protocol: PlaybackProtocol = playbackProtocol(address),
)
