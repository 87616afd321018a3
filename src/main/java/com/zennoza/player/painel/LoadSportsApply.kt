/*
 * Applies a finished sports fixtures load to the activity. The result is used only while sports
 * mode is on and the same sport and profile are still selected; otherwise it is dropped.
 */
package com.zennoza.player.painel

internal class LoadSportsApply(
    private val activity: MainActivity,
    private val requestedSport: String,
    private val requestedProfile: AppProfile,
    private val fixtures: List<SportsFixture>,
    private val date: String,
    private val session: AppSession
) : () -> Unit {
    override fun invoke() {
        val selectionUnchanged = activity.sportsMode &&
            requestedSport == activity.selectedSport &&
            activity.selectedProfile?.id == requestedProfile.id
        if (selectionUnchanged) {
            // Home is redrawn only if the fixtures differ or a loading state or error was showing.
            // An identical, successful result only updates state.
            val visibleChanged =
                !(activity.sportsFixtures == fixtures && !activity.catalogLoading && activity.catalogError == null)
            activity.sportsFixtures = fixtures
            // Stored as sport and date joined by a colon, so sport "s" on date "d" gives "s:d".
            activity.sportsLoadedDate = "$requestedSport:$date"
            activity.catalogLoading = false
            activity.catalogError = null
            if (visibleChanged) {
                activity.showHome(session)
            }
            // A refresh is scheduled after every applied result, even when nothing visible
            // changed.
            activity.scheduleSportsRefresh(session)
        }
    }

}
