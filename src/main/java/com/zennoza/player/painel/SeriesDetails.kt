/*
 * Groups a series' identifier and title with its list of seasons.
 */
package com.zennoza.player.painel

data class SeriesDetails(
    val id: String,
    val title: String,
    val seasons: List<SeriesSeason>
)
