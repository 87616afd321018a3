/*
 * Describes one season; episodeCount is stored apart from episodes, so the two need not match.
 */
package com.zennoza.player.painel

data class SeriesSeason(
    val number: Int,
    val name: String,
    val episodeCount: Int,
    val episodes: List<SeriesEpisode>
)
