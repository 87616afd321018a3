/*
 * Builds a cache key for an item by joining its trailer identity, title, provider year and tmdbId
 * with colons.
 */
package com.zennoza.player.painel

internal object CarouselTrailerKeyMapper : (CatalogItem) -> CharSequence {
    override fun invoke(item: CatalogItem): CharSequence =
        "${heroTrailerIdentity(item)}:${item.title}:${item.providerYear}:${item.tmdbId}"
}
