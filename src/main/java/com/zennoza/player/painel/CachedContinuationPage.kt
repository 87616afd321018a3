/*
 * Maps a continuation candidate to the cached first page of its block's href. It first throws
 * CatalogSearchSuperseded when the search is no longer current, then checks that the session is
 * still active, and only then reads the cache.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem

internal class CachedContinuationPage(private val stillCurrent: () -> Boolean, private val scoped: CatalogApiClient.ScopedSession, private val client: CatalogApiClient) : (CatalogSearchContinuationCandidate) -> List<ContentItem>? {
    override fun invoke(candidate: CatalogSearchContinuationCandidate): List<ContentItem>? {
        if (!stillCurrent()) throw CatalogSearchSuperseded()
        CatalogApiClient.requireActiveCatalogSession(scoped)
        return client.cachedProviderPage(scoped, candidate.block.href, 1)
    }
}
