/*
 * Reports a general failure of a sports load, but only while sports mode is on.
 */
package com.zennoza.player.painel

internal class LoadSportsReportFailure(
    private val activity: MainActivity,
    private val silent: Boolean,
    private val cached: SportsScheduleSnapshotCache.Snapshot?,
    private val session: AppSession,
    private val failure: Exception
) : () -> Unit {
    override fun invoke() {
        if (!activity.sportsMode) return
        // Only a non-silent load with no cached snapshot shows the error on home, using the
        // default games message. Silent or cached loads keep what is on screen and try again
        // later.
        if (!silent && cached == null) {
            activity.catalogLoading = false
            activity.catalogError = UserFacingErrors.INSTANCE.message(failure, "Nao foi possivel carregar os jogos.")
            activity.showHome(session)
        } else {
            activity.scheduleSportsRefresh(session)
        }
    }

}
