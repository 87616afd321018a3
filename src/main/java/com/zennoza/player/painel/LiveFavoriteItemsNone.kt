/*
 * Maps every catalog item to null, so it never yields a live favorite.
 */
package com.zennoza.player.painel

private object LiveFavoriteItemsNone : (CatalogItem) -> CatalogItem? {
    override fun invoke(it: CatalogItem): CatalogItem? = null
}
