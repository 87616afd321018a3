/*
 * Runs the favorite-button refresh only while the button is attached to a window.
 */
package com.zennoza.player.painel

import android.widget.Button

internal class FavoriteActionAttachedRunner(
    private val favoriteAction: Button,
    private val updateFavoriteAction: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (favoriteAction.isAttachedToWindow) updateFavoriteAction.invoke()
    }
}
