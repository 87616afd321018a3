/*
 * When a sports load finishes, merges the server's reminder ids with the local overrides for the
 * scope. This runs only if sports mode, the sport and the profile are all unchanged.
 */
package com.zennoza.player.painel

internal class LoadSportsReminderMerge(
    private val activity: MainActivity,
    private val requestedSport: String,
    private val requestedProfile: AppProfile,
    private val reminderScope: String,
    private val remoteReminderIds: Set<String>,
    private val fixtures: List<SportsFixture>,
    private val session: AppSession
) : () -> Unit {
    override fun invoke() {
        val selectionUnchanged = activity.sportsMode &&
            requestedSport == activity.selectedSport &&
            activity.selectedProfile?.id == requestedProfile.id
        if (!selectionUnchanged) return

        val effectiveReminderIds = activity.sportsReminderOverrides
            .merge(reminderScope, remoteReminderIds)
        // Adds a stored reminder for each upcoming fixture in the merged set that the profile
        // lacks. Existing reminders and fixtures that are not upcoming are left alone, and no
        // reminder is removed.
        fixtures
            .asSequence()
            .filter { it.id in effectiveReminderIds && it.statusGroup == "upcoming" }
            .filterNot { activity.reminderStore.contains(requestedProfile.id, it.id) }
            .forEach { activity.reminderStore.set(requestedProfile.id, it, true) }

        // Home is redrawn only when the scope or the merged id set differs from the last synced
        // values. The new values are stored before the redraw so it sees them.
        val reminderScopeChanged =
            activity.sportsReminderScope != reminderScope ||
                activity.syncedSportsReminderIds != effectiveReminderIds
        activity.sportsReminderScope = reminderScope
        activity.syncedSportsReminderIds = effectiveReminderIds
        if (reminderScopeChanged) activity.showHome(session)
    }

}
