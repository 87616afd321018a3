/*
 * Fetches sports fixtures for a date and sport. It throws CancellationException whenever this
 * load's generation and request id are no longer current.
 */
package com.zennoza.player.painel

import java.util.concurrent.CancellationException

internal class LoadSportsFixturesFetch(
    private val activity: MainActivity,
    private val generation: Long,
    private val requestId: Int,
    private val session: AppSession,
    private val date: String,
    private val requestedSport: String
) : () -> List<SportsFixture> {
    override fun invoke(): List<SportsFixture> {
        if (!activity.sportsLoadCurrent(generation, requestId)) throw CancellationException()
        return CatalogApiClient().loadSportsFixtures(session.token, date, requestedSport).also {
            // Checked again after the network call, so a result that went stale during the fetch
            // is thrown away instead of returned.
            if (!activity.sportsLoadCurrent(generation, requestId)) throw CancellationException()
        }

    }
}
