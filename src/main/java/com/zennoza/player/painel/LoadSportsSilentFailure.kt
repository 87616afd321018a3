/*
 * Handles a catalog failure in a sports load while sports mode is on. A non-silent load with no
 * cached snapshot goes to catalog error handling; any other case just schedules another refresh.
 */
package com.zennoza.player.painel

internal class LoadSportsSilentFailure(
    private val activity: MainActivity,
    private val silent: Boolean,
    private val cached: SportsScheduleSnapshotCache.Snapshot?,
    private val session: AppSession,
    private val failure: CatalogException
) : () -> Unit {
    override fun invoke() {
        if (!activity.sportsMode) return
        if (!silent && cached == null) {
            activity.handleCatalogError(session, failure)
        } else {
            activity.scheduleSportsRefresh(session)
        }
    }

}
