/*
 * Refreshes the player's favorite button from the current profile library and busy flag. It sets
 * the glyph, the accessible label with the item title, the colour, the enabled state and the
 * background.
 */
package com.zennoza.player.painel

import android.widget.Button

internal class FavoriteActionRefresher(
    private val action: Button,
    private val activity: MainActivity,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        // Skips when the button is detached or no player exists; a null presentation below also
        // leaves the button unchanged.
        if (!action.isAttachedToWindow || activity.player == null) return
        val presentation = livePlayerFavoriteActionPresentation(
            item,
            activity.profileLibrary,
            activity.libraryMutationBusy,
        ) ?: return
        action.text = presentation.glyph
        action.contentDescription = "${presentation.contentDescription}: ${item.title}"
        action.setTextColor(presentation.iconColor)
        action.isSelected = false
        action.isEnabled = presentation.enabled
        action.background = activity.actionButtonDrawable(presentation.primaryBackground)
    }
}
