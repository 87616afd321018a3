/*
 * Looks up a cached VOD entry by id, or returns null.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal object VodEntryByIdLookup : (Long) -> ContentItem? {
    override fun invoke(id: Long): ContentItem? =
        CatalogApiClient.entries[catalogCacheKey("vod", id)]
}
