/*
 * Builds the button that loads more channels. Its click, routed through ActionClickListener with
 * code 1, requests the next page of the current tile.
 */
package com.zennoza.player.painel

import android.view.View

internal class LoadMoreButtonProvider(
    private val activity: MainActivity,
    private val session: AppSession,
) : () -> View {
    override fun invoke(): View =
        activity.actionButton("Carregar mais canais", true).apply {
            setOnClickListener(ActionClickListener(session, activity, 1))
        }

    companion object {
        fun onClick(
            activity: MainActivity,
            session: AppSession,
            view: View,
        ) {
            // Does nothing when no tile is open.
            val tile = activity.currentTile ?: return
            activity.loadTilePage(session, tile, activity.currentPage + 1)
        }
    }
}
