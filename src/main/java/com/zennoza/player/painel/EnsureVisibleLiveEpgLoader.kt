/*
 * Fetches a fresh copy of a live catalog item by its id, using the session token.
 */
package com.zennoza.player.painel

internal class EnsureVisibleLiveEpgLoader(
    private val session: AppSession
) : (CatalogItem) -> CatalogItem {
    override fun invoke(item: CatalogItem): CatalogItem {
        return CatalogApiClient().loadLiveItem(session.token, item.id, true)
    }
}
