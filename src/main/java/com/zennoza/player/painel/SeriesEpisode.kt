/*
 * Describes one episode; coordinatesKnown defaults to true, and image, overview, duration and
 * tmdbTitle are optional.
 */
package com.zennoza.player.painel

data class SeriesEpisode(
    val id: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val containerExtension: String,
    val coordinatesKnown: Boolean = true,
    val imagePath: String? = null,
    val overview: String? = null,
    val durationMinutes: Int? = null,
    val tmdbTitle: String? = null
)
