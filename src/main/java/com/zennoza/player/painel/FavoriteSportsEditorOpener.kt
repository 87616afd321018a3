/*
 * Closes the sports dialog and opens the team editor for one sport. The editor's result is wired
 * to FavoriteSportsUpdate, so saved choices merge into the shared list and the sports editor opens
 * again.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class FavoriteSportsEditorOpener(
    private val dialog: `Ref`.ObjectRef<AlertDialog>,
    private val activity: MainActivity,
    private val session: AppSession,
    private val title: String,
    private val allSelected: MutableList<FavoriteTeam>,
    private val sport: String,
    private val maximum: Int,
    private val onSaved: (List<FavoriteTeam>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The dialog reference must be filled before this runs, or the !! throws
        // NullPointerException. The dialog is dismissed before the next editor opens.
        dialog.element!!.dismiss()
        activity.showFavoriteTeamEditor(
            session,
            "Favoritos de $title",
            allSelected,
            sport,
            maximum,
            FavoriteSportsUpdate(allSelected, activity, session, onSaved, sport),
        )
    }
}
