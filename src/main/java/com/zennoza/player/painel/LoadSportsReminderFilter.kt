/*
 * Keeps a fixture only when its id is in the reminder set and its status group is "upcoming".
 */
package com.zennoza.player.painel

private class LoadSportsReminderFilter(
    private val effectiveReminderIds: Set<String>
) : (SportsFixture) -> Boolean {
    override fun invoke(it: SportsFixture): Boolean {
        return effectiveReminderIds.contains(it.id) &&
            it.statusGroup == "upcoming"
    }

}
