/*
 * Runs a time-boxed sports channel lookup against one scoped session: it first matches the query
 * hints against what is already registered and only asks the provider for live blocks and their
 * pages when the local result is not yet ready. Provider blocks are filtered against the shared
 * menu snapshot, registered into the catalog, and the local match is re-run after each
 * registration. The stillCurrent callback is checked between steps, and a timing record is logged
 * on every exit from the try block.
 */
package com.zennoza.player.painel

import com.zennoza.player.AppSession
import com.zennoza.player.PlayerMenu
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class CatalogApiClient {

    /**
     * Bundles a session with the scope, epoch and policy generation it was resolved under;
     * uiSnapshot copies the last three into a CatalogUiSnapshot.
     */
    internal data class ScopedSession(
        val value: AppSession,
        val accountKey: String,
        val scope: String,
        val policyGeneration: Long,
        val epoch: Long,
    )

    /**
     * Returns local matches as soon as sportsLookupReady accepts them, otherwise widens the
     * catalog through the provider within a 4 000 ms budget measured from the start of this call.
     */
    internal fun searchSportsChannels(
        token: String,
        queries: List<String>,
        exhaustive: Boolean,
        stillCurrent: () -> Boolean,
        requestQueuedAtMs: Long?,
    ): List<CatalogItem> {
        val started = System.nanoTime() / 1_000_000
        val session = scopedSession(token)
        var stage = "local"
        /**
         * The Ref holders let helpers and lambdas add to these counters, and the finally block
         * reads them even after an early return or a throw.
         */
        val localMs = Ref.LongRef()
        val providerMs = Ref.LongRef()
        val providerRequests = Ref.IntRef()
        /**
         * Example: [" ab ", "a"] trims to ["ab", "a"], and "a" is dropped as shorter than two
         * characters; of hints equal under normalizedChannelSearch only the first is kept, and at
         * most 60 remain.
         */
        val candidateQueries = queries
            .map { it.trim() }
            .filter { it.length >= 2 }
            .distinctBy(::normalizedChannelSearch)
            .take(60)
        val resultCount = Ref.IntRef()
        /**
         * This return comes before the try, so no timing record is logged for it.
         */
        if (candidateQueries.isEmpty()) return emptyList()
        val matcher = SportsNativeCandidateMatcher(candidateQueries)
        val expansion = SportsCandidateExpansion(searchSportsChannelsExpansions)
        var localCandidates = emptyList<CatalogItem>()
        try {
            stillCurrent.searchSportsChannelsCheckCurrent(session)
            localCandidates = searchSportsChannelsCandidates(expansion, localMs, resultCount, session, matcher, stillCurrent)
            val localTitles = localCandidates.map { it.title }
            if (sportsLookupReady(candidateQueries, localTitles, exhaustive)) {
                return localCandidates
            }
            // Example: if 1 500 ms have passed since started, 2 500 ms remain; once past 4 000 ms
            // the remainder is clamped to 0.
            val deadlineRemaining = (4_000L - ((System.nanoTime() / 1_000_000) - started)).coerceAtLeast(0L)
            val budget = CatalogLookupBudget(deadlineRemaining, 8, minTimeoutMs = 1_000L)
            // Menus are read under the lock after requireCatalogSnapshotLocked, so the filtering
            // below uses one consistent list.
            val currentMenus = synchronized(lock) { requireCatalogSnapshotLocked(session); menus.values.toList() }
            // The provider is only asked when it has a block URL and at least one menu is open without a PIN.
            if (session.value.service.blockUrl(2000).isBlank() || currentMenus.all { it.requiresPin }) {
                return localCandidates
            }
            // A null timeout from the budget means no provider call is made.
            val timeoutMs = budget.nextTimeoutMs() ?: return localCandidates
            stage = "inline"
            val liveBlocks = searchSportsChannelsTimedProvider(providerRequests, providerMs) {
                providerBlocks(session, 2000, timeoutMs)
            }
            stillCurrent.searchSportsChannelsCheckCurrent(session)
            val allowedBlocks = permittedSportsCatalogBlocks(liveBlocks, currentMenus)
            allowedBlocks.forEach { block ->
                registerSportsCatalogBlock(session, block, block.block.items)
                if (!block.block.href.isBlank()) {
                    cachedProviderPage(session, block.block.href, 1)
                        ?.let { registerSportsCatalogBlock(session, block, it) }
                }
            }
            // Matching runs again so blocks registered above count before any page scanning
            // starts.
            localCandidates = searchSportsChannelsCandidates(expansion, localMs, resultCount, session, matcher, stillCurrent)
            val pageBlocks = allowedBlocks
                .filter { !it.block.href.isBlank() }
                .sortedByDescending(matcher::score)
            var pageFailure: Exception? = null
            scanSportsCatalogPages(
                pageBlocks,
                { sportsLookupReady(candidateQueries, localCandidates.map { it.title }, exhaustive) },
                budget,
                stillCurrent,
                { pageFailure = it },
                { block, page ->
                    cachedProviderPage(session, block.block.href, page)
                        ?.let { registerSportsCatalogBlock(session, block, it) }
                    stillCurrent.searchSportsChannelsCheckCurrent(session)
                    localCandidates = searchSportsChannelsCandidates(expansion, localMs, resultCount, session, matcher, stillCurrent)
                },
            )
            // A failed page only surfaces when nothing was found at all.
            if (localCandidates.isEmpty()) {
                pageFailure?.let { throw it }
            }
        } catch (error: Exception) {
            // Supersession and interruption are always rethrown, never swallowed.
            if (error is CatalogSearchSuperseded || error is InterruptedException) throw error
            stillCurrent.searchSportsChannelsCheckCurrent(session)
            // Other errors are swallowed only when optionalSportsPageFailure accepts them and some
            // candidates exist; the method then returns those candidates.
            if (!optionalSportsPageFailure(error) || localCandidates.isEmpty()) throw error
        } finally {
            val completedAt = System.nanoTime() / 1_000_000
            val origin = requestQueuedAtMs ?: started
            // Each duration is clamped to 0..300 000 ms, so a queue time later than started is
            // logged as 0.
            val fields = JSONObject()
                .put("stage", stage)
                .put("totalMs", (completedAt - origin).coerceIn(0L, 300_000L))
                .put("queueMs", (started - origin).coerceIn(0L, 300_000L))
                .put("localMs", localMs.element.coerceIn(0L, 300_000L))
                .put("providerMs", providerMs.element.coerceIn(0L, 300_000L))
                .put("requestCount", providerRequests.element)
                .put("hintCount", candidateQueries.size)
                .put("resultCount", resultCount.element)
            DiagnosticLog.record("info", "sports_channel_lookup_timing", fields)
        }
        stillCurrent.searchSportsChannelsCheckCurrent(session)
        return localCandidates
    }

    /**
     * Resolves the scoped session and returns its scope, epoch and policy generation.
     */
    internal fun uiSnapshot(key: String): CatalogUiSnapshot {
        val session = scopedSession(key)
        return CatalogUiSnapshot(session.scope, session.epoch, session.policyGeneration)
    }

    companion object {
        /**
         * Shared by every instance; reads in this file happen under lock.
         */
        @Volatile
        var menus: Map<String, PlayerMenu> = emptyMap()

        @Volatile
        private var policyGeneration = 0L
        private val lock = Any()
    }
}
