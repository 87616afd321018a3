/*
 * Holds a session, series and episode and, when invoked, plays that episode through the activity.
 */
package com.zennoza.player.painel

class PlayEpisodeAction(
    private val activity: MainActivity,
    private val session: AppSession,
    private val series: CatalogItem,
    private val episode: SeriesEpisode
) : () -> Unit {

    override fun invoke() {
        activity.playEpisode(session, series, episode)
    }
}
