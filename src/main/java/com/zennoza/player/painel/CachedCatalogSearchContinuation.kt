/*
 * Pairs a catalog search continuation candidate with a received count and its matching content
 * items.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

data class CachedCatalogSearchContinuation(
    val candidate: CatalogSearchContinuationCandidate,
    val received: Int,
    val matches: List<ContentItem>
)
