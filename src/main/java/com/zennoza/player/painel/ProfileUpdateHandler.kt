/*
 * Replaces the contents of the shared selected-teams list with the updated list, but only while
 * the given profile-selection ticket is still active.
 */
package com.zennoza.player.painel

class ProfileUpdateHandler(
    private val activity: MainActivity,
    private val ticket: ProfileSelectionTicket,
    private val selectedTeams: MutableList<FavoriteTeam>
) : (List<FavoriteTeam>) -> Unit {

    override fun invoke(updated: List<FavoriteTeam>) {
        if (activity.activeProfileSelection(ticket)) {
            selectedTeams.clear()
            selectedTeams += updated
        }
    }
}
