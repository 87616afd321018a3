/*
 * Runs the earlier refresh action, if any, and then re-renders the channel picker's favorites, so
 * both updates happen on one refresh.
 */
package com.zennoza.player.painel

import android.widget.Button
import kotlin.Pair

internal class PickerRefreshAction(
    private val previousRefresh: (() -> Unit)?,
    private val favoriteActions: List<Pair<Button, CatalogItem>>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        previousRefresh?.invoke(); showChannelPickerRefreshPickerFavorites(favoriteActions, activity)
    }
}
