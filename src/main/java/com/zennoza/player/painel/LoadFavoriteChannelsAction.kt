/*
 * Switches the panel to favorites: it keeps only favorites of kind "live", sets favorites mode,
 * clears the active tile and renders channels from the top.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class LoadFavoriteChannelsAction(
    private val activity: MainActivity,
    private val activeFavorites: Ref.BooleanRef,
    private val activeTile: Ref.ObjectRef<CatalogTile?>,
    private val activeChannels: Ref.ObjectRef<List<CatalogItem>>,
    private val renderChannels: Ref.ObjectRef<((Boolean) -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        val favoriteChannels = activity.liveFavoriteItems()
            .filter { it.kind == "live" }
            .distinctBy { it.id }
        activeFavorites.element = true
        activeTile.element = null
        activeChannels.element = favoriteChannels
        renderChannels.element!!.invoke(true)
    }
}
