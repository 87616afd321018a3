/*
 * Holds one playable source: id, name, primary and backup address, short title, subtitles and
 * naming flags.
 */
package com.zennoza.player

data class PlaybackSource(
    val id: Long,
    val name: String,
    val address: String,
    val backupAddress: String = "",
    val shortTitle: String = "",
    val subtitles: List<SubtitleSource> = emptyList(),
    val hasProviderId: Boolean = true,
    val legacyGeneratedName: String? = null,
)
