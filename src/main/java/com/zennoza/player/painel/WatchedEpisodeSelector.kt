/*
 * Yields a season's episodes lazily, in list order, unfiltered.
 */
package com.zennoza.player.painel

private object WatchedEpisodeSelector : Function1<SeriesSeason, Sequence<SeriesEpisode>> {

    override fun invoke(season: SeriesSeason): Sequence<SeriesEpisode> = season.episodes.asSequence()
}
