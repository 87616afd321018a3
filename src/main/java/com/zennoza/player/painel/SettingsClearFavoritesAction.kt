/*
 * Asks for confirmation before clearing the profile's live favorites; only the positive button
 * makes the activity clear them for the session.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import android.content.DialogInterface

internal class SettingsClearFavoritesAction(
    private val activity: MainActivity,
    private val session: AppSession
) : () -> Unit {
    override operator fun invoke() {
        AlertDialog.Builder(activity)
            .setTitle("Limpar favoritos?")
            .setMessage("Todos os canais favoritos deste perfil serao removidos em todos os aparelhos.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Limpar") { dialog, which -> clearFavorites(activity, session, dialog, which) }
            .show()
    }

    companion object {
        /**
         * The dialog and button arguments are ignored; they are there to match the click
         * listener's signature.
         */
        fun clearFavorites(
            activity: MainActivity,
            session: AppSession,
            _dialog: DialogInterface,
            _which: Int
        ) = activity.clearLiveProfileFavorites(session)
    }
}
