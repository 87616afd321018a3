/*
 * Tells whether the reminder store already holds a reminder for this fixture under the requested
 * profile.
 */
package com.zennoza.player.painel

internal class LoadSportsReminderStatus(
    private val activity: MainActivity,
    private val requestedProfile: AppProfile
) : (SportsFixture) -> Boolean {
    override fun invoke(it: SportsFixture): Boolean {
        return activity.reminderStore.contains(requestedProfile.id, it.id)
    }

}
