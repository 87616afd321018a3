/*
 * Where a profile stopped in one title: the media kind and item id it belongs to, the episode when
 * it is a series, and the position and duration in milliseconds.
 */
package com.zennoza.player.painel

data class PlaybackProgress(
    val mediaKind: String,
    val itemId: String,
    val episodeId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
)
