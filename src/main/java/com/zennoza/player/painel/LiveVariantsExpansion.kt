/*
 * Expands a content item into its live variants, passing true as the flag.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal object LiveVariantsExpansion : (ContentItem) -> List<CatalogItem> {
    override fun invoke(item: ContentItem): List<CatalogItem> = CatalogApiClient.liveVariants(item, true)
}
