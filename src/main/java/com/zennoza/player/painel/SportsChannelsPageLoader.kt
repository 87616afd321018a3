/*
 * Fetches one provider page for a sports block, then recomputes the sports candidates from
 * everything registered so far. Each call first checks that the search is still current, then sets
 * the shared stage to "pages". It then counts the request, times it into providerMs, and registers
 * the page before rebuilding found. Because found, the counters and the timers are shared
 * references, readiness checks and callers see the updated values right after each call.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import kotlin.jvm.internal.Ref

/**
 * Loads one provider page of a sports block, counting and timing the request,
 * and refreshes the candidates found so far. Returns the size of the page.
 */
internal class SportsChannelsPageLoader(
    private val stage: Ref.ObjectRef<String>,
    private val providerRequests: Ref.IntRef,
    private val client: CatalogApiClient,
    private val scoped: CatalogApiClient.ScopedSession,
    private val providerMs: Ref.LongRef,
    private val found: Ref.ObjectRef<List<CatalogItem>>,
    private val stillCurrent: () -> Boolean,
    private val expansions: SportsCandidateExpansion<ContentItem>,
    private val localMs: Ref.LongRef,
    private val resultCount: Ref.IntRef,
    private val matcher: SportsNativeCandidateMatcher,
) : (SportsCatalogBlock, Int, Int) -> Int {
    override fun invoke(source: SportsCatalogBlock, pageNumber: Int, timeoutMs: Int): Int {
        // This runs before any counting or network work, so a stale search stops before its
        // request is issued.
        CatalogApiClient.searchSportsChannelsCheckCurrent(stillCurrent, scoped)
        stage.element = "pages"
        // Milliseconds come from nanoTime divided by 1,000,000; 2,500,000 ns adds 2 ms.
        val providerStarted = System.nanoTime() / 1_000_000L
        providerRequests.element++
        val page = try {
            client.providerPage(scoped, source.block.href, pageNumber, timeoutMs = timeoutMs)
        } finally {
            // The finally block adds the elapsed time even when providerPage throws.
            providerMs.element += (System.nanoTime() / 1_000_000L) - providerStarted
        }
        // The page must be registered before the candidates are rebuilt, so the new items are
        // included in found.
        client.registerSportsCatalogBlock(scoped, source, page)
        found.element = CatalogApiClient.searchSportsChannelsCandidates(
            expansions,
            localMs,
            resultCount,
            scoped,
            matcher,
            stillCurrent
        )
        // The returned size is the raw page size, not the candidate count.
        return page.size
    }
}
