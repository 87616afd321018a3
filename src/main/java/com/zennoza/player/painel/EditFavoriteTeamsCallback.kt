/*
 * Saves a profile's favorite teams after they are picked in an editor. When invoked with the
 * chosen list, it first checks that this editor is still the active one. It then calls the profile
 * API on the activity's executor using the session token. Back on the UI thread, it either applies
 * the list returned by the server or shows an error toast. Each UI-thread step repeats the
 * active-editor check, because the user may leave the editor while the request is running.
 */
package com.zennoza.player.painel

import android.widget.Toast

internal class EditFavoriteTeamsCallback(
    private val activity: MainActivity,
    private val ticket: ProfileSelectionTicket,
    private val selectedId: String?,
    private val session: AppSession,
    private val targetProfile: AppProfile,
    private val refreshProfileSelection: Boolean
) : (List<FavoriteTeam>) -> Unit {
    override fun invoke(selected: List<FavoriteTeam>) {
        // Returns before any network work if the editor tied to this ticket and selectedId is no
        // longer active.
        if (!isActiveFavoriteTeamsEditor(
                activity = activity,
                ticket = ticket,
                selectedId = selectedId
            )
        ) {
            return
        }
        activity.executor.execute {
            try {
                // Checked again on the background thread, so nothing is saved once the ticket's
                // profile action has stopped being active.
                if (!activity.activeProfileAction(ticket)) return@execute
                val saved = ProfileApiClient().saveFavoriteTeams(session.token, targetProfile.id, selected)
                activity.runOnUiThread { applySavedFavoriteTeams(saved) }
            } catch (e: Exception) {
                activity.runOnUiThread { showSaveFailure(e) }
            }
        }
    }

    private fun applySavedFavoriteTeams(saved: List<FavoriteTeam>) {
        if (!isActiveFavoriteTeamsEditor(
                activity = activity,
                ticket = ticket,
                selectedId = selectedId
            )
        ) {
            return
        }
        // The list the server returned, not the list the user picked, becomes the profile's teams.
        val updated = targetProfile.copy(favoriteTeams = saved)
        if (activity.selectedProfile?.id == updated.id) {
            activity.selectedProfile = updated
        }
        // The profile list gets the updated copy too, so the selected profile and the list both
        // show the saved teams.
        activity.profiles = activity.profiles.map { if (it.id == updated.id) updated else it }
        Toast.makeText(activity, "Esportes favoritos atualizados.", Toast.LENGTH_SHORT).show()
        FavoriteTeamNotificationScheduler(activity).scheduleSoon()
        // The profile selection screen is redrawn with the updated id only when the caller asked
        // for it.
        if (refreshProfileSelection) {
            activity.showProfileSelection(session, updated.id)
        }
    }

    private fun showSaveFailure(failure: Exception) {
        if (isActiveFavoriteTeamsEditor(
                activity = activity,
                ticket = ticket,
                selectedId = selectedId
            )
        ) {
            Toast.makeText(
                activity,
                UserFacingErrors.INSTANCE.message(failure, "Nao foi possivel salvar os times."),
                Toast.LENGTH_LONG
            ).show()
        }
    }

}
