/*
 * Loads the sports fixtures for a date and sport, provided the profile selection stays the same
 * for the whole load.
 */
package com.zennoza.player.painel

import java.util.concurrent.CancellationException

internal class SportsScheduleWork(
    private val activity: MainActivity,
    private val selection: CommercialUiSelection,
    private val session: AppSession,
    private val date: String,
    private val requestedSport: String,
) : () -> List<SportsFixture> {
    override fun invoke(): List<SportsFixture> {
        // Checked before and after the call. A selection change at either point throws instead of
        // returning stale fixtures.
        if (!activity.activeStableProfileSelection(selection)) throw CancellationException()
        val result = CatalogApiClient().loadSportsFixtures(session.token, date, requestedSport)
        if (!activity.activeStableProfileSelection(selection)) throw CancellationException()
        return result
    }
}
