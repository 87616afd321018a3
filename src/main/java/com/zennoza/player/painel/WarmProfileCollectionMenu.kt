/*
 * Picks a collection menu for a content item from the cached origins of that item.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerMenu

/**
 * Records in [groups] the first menu of the item's public origins that has a curation
 * candidate for the item, optionally restricted to [groupId].
 */
internal class WarmProfileCollectionMenu(
    private val groups: MutableMap<Long, PlayerMenu>,
    private val groupId: String?,
    private val client: CatalogApiClient,
) : (ContentItem) -> Boolean {
    /**
     * Origins are looked up by the item's cache key, and a missing entry is treated as an empty
     * set. Only origins with empty access are kept, and origins whose group has no cached menu are
     * skipped. The first menu that fits groupId, when one is given, and has a curation candidate
     * is chosen. Because the sequence is lazy, curationCandidate stops being called once a match
     * is found.
     */
    override fun invoke(parent: ContentItem): Boolean {
        @Suppress("UNCHECKED_CAST")
        val origins = CatalogApiClient.origins[catalogCacheKey(parent)] as Set<CatalogApiClient.Companion.Origin>?
        return (origins.orEmpty().asSequence()
            .filter(WarmOriginAccessEmpty)
            .mapNotNull(WarmOriginMenuLookup)
            .firstOrNull {
                (groupId == null || it.id == groupId) &&
                    client.curationCandidate(parent, it.id) != null
            })?.let {
            // The chosen menu replaces any earlier entry for this item id.
            groups[parent.id] = it
            true
        } ?: false
    }
}
