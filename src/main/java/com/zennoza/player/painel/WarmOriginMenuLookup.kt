/*
 * Finds the cached menu for an origin's group, or null if none.
 */
package com.zennoza.player.painel

import com.zennoza.player.PlayerMenu

internal object WarmOriginMenuLookup : (CatalogApiClient.Companion.Origin) -> PlayerMenu? {
    override fun invoke(origin: CatalogApiClient.Companion.Origin): PlayerMenu? =
        CatalogApiClient.menus[origin.group]
}
