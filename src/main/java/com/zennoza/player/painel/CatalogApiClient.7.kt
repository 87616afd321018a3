/*
 * Holds the catalog in shared companion state and answers catalog questions from it: menus,
 * blocks, entries and origins, plus a provider search cache. Reads that must agree with the
 * current catalog snapshot run under one lock. Warm-up methods hand slow metadata, episode and
 * artwork loads to two cached thread pools. Search paths check before and after each slow step
 * that the request is still current and the session still active. That lets a newer search or a
 * session change stop older work mid-way. Trending hints are resolved first from cache, then
 * through provider search and detail lookups that share one lookup budget.
 */
package com.zennoza.player.painel

import com.zennoza.player.ApiException
import com.zennoza.player.AppSection
import com.zennoza.player.AppSession
import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.ExpiringSingleFlight
import com.zennoza.player.MenuSource
import com.zennoza.player.PlayerMenu
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

class CatalogApiClient {

    /**
     * Unwraps the session from the scoped wrapper built for the token.
     */
    private fun session(token: String): AppSession = scopedSession(token).value

    /**
     * Effective sources are computed against every loaded menu, not only the given group.
     */
    private fun sources(group: PlayerMenu): List<MenuSource> = effectiveCatalogSources(group, menus.values)

    /**
     * requireActiveCatalogSession runs on the caller's thread before anything is queued. Only
     * curation menus with items queue work. Any exception from the background load is swallowed.
     * An interrupt restores the pool thread's interrupt flag, so the thread still sees it.
     */
    private fun warmArtworkMetadata(
        scoped: ScopedSession,
        group: PlayerMenu,
        items: List<ContentItem>,
        force: Boolean = false
    ) {
        requireActiveCatalogSession(scoped)
        if (isCurationMenu(group) && items.isNotEmpty()) {
            artworkExecutor.execute {
                try {
                    loadArtworkMetadata(scoped, group, items, force = force)
                } catch (e: Exception) {
                    if (e is InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
    }

    /**
     * Runs only for curation menus with items and a non-blank searchIdUrl. The generation is read
     * here on the caller's thread, so the task carries the value current when it was queued.
     */
    private fun warmEpisodeSnapshots(scoped: ScopedSession, group: PlayerMenu, items: List<ContentItem>) {
        if (isCurationMenu(group) && items.isNotEmpty() && !scoped.value.service.searchIdUrl.isBlank()) {
            // Work queued under an older generation is skipped once a newer one starts.
            val generation = episodeWorkGeneration.get()
            episodeExecutor.execute { loadEpisodeSnapshots(scoped, generation, items, group) }
        }
    }

    /**
     * Restricted items are never queued. Unlike warmArtworkMetadata, there is no session check
     * before queueing and no exception handling around the task.
     */
    private fun warmVodSourceArtwork(
        scoped: ScopedSession,
        item: ContentItem,
        group: PlayerMenu,
        force: Boolean = false
    ) {
        if (isCurationMenu(group) && !item.restricted) {
            artworkExecutor.execute { loadVodSourceArtwork(scoped, force, group, item) }
        }
    }

    /**
     * True only if the UI snapshot matches the key and every item parses to an identity, is
     * accessible and has a cached entry. An empty list gives true once the snapshot matches. The
     * per-item checks run under lock so they all see one catalog state.
     */
    internal fun cachedItemsAvailable(key: String, snapshot: CatalogUiSnapshot?, items: List<CatalogItem>): Boolean {
        if (!uiSnapshotMatches(key, snapshot)) return false
        return synchronized(lock) {
            items.all { item ->
                val contentId = parseCatalogItemIdentity(item.id)?.contentId
                contentId != null && accessibleItem(contentId, item.kind) && cached(item.id, item.kind) != null
            }
        }
    }

    /**
     * Fills references from cache only when both the UI snapshot and the catalog snapshot are
     * current. Otherwise every reference resolves to null before building presentation items.
     */
    internal fun cachedLiveFavoriteItems(
        key: String,
        snapshot: CatalogUiSnapshot?,
        references: List<CatalogItem>
    ): List<CatalogItem> {
        if (!uiSnapshotMatches(key, snapshot)) {
            return liveFavoritePresentationItems(references) { null }
        }
        val resolved = synchronized(lock) {
            // A null snapshot makes current false. Otherwise its scope and revision must equal
            // catalogScope and policyGeneration as read under the lock.
            val current = snapshot != null && catalogSnapshotMatches(
                snapshot.scope,
                catalogScope,
                snapshot.revision,
                policyGeneration
            )
            liveFavoritePresentationItems(references) { reference ->
                if (current) cached(reference.id, reference.kind) else null
            }
        }
        // The snapshot may have changed while the lock was held.
        return if (!uiSnapshotMatches(key, snapshot)) {
            liveFavoritePresentationItems(references) { null }
        } else {
            resolved
        }
    }

    fun catalogRefreshRunning(token: String): Boolean {
        session(token)
        return false
    }

    /**
     * Shared by every instance, so all clients read and update one catalog.
     */
    companion object {
        /**
         * Passed as the limit and lifetime of providerSearchCache. 3 * 60_000 gives 180,000 ms.
         */
        private const val PROVIDER_SEARCH_CACHE_LIMIT = 48
        private const val PROVIDER_SEARCH_CACHE_TTL_MS = 3 * 60_000L

        @Volatile
        private var catalogScope: String? = null

        @Volatile
        private var policyGeneration = 0L

        private val lock = Any()
        private val providerSearchCache = ExpiringSingleFlight<String, List<ContentBlock>>(
            PROVIDER_SEARCH_CACHE_TTL_MS,
            PROVIDER_SEARCH_CACHE_LIMIT
        )

        @Volatile
        internal var menus: Map<String, PlayerMenu> = emptyMap()
        private val blocks = ConcurrentHashMap<String, ContentBlock>()
        internal val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        internal val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()
        private val episodeWorkGeneration = AtomicLong()
        private val episodeExecutor = Executors.newCachedThreadPool() as ThreadPoolExecutor
        private val artworkExecutor = Executors.newCachedThreadPool() as ThreadPoolExecutor

        /**
         * Order matters. Superseded and interrupted errors propagate before the session check, so
         * cancellation is never reported as something else. Next, a 401 always propagates. Any
         * other error goes to onFailure, or is rethrown when no handler is given.
         */
        private fun searchProviderAllowedHandleFailure(
            scoped: ScopedSession,
            onFailure: ((Exception) -> Unit)?,
            error: Exception
        ) {
            if (error is CatalogSearchSuperseded || error is InterruptedException) {
                throw error
            }
            requireActiveCatalogSession(scoped)
            if (error is ApiException && error.code == 401) {
                throw error
            }
            if (onFailure == null) {
                throw error
            }
            onFailure(error)
        }

        /**
         * Returns null when a failure went to onFailure, or when a per-call cache misses with no
         * budget or no time left; otherwise it returns the blocks. Without providerCache, the
         * shared expiring cache is used, and a spent budget raises SocketTimeoutException. With
         * providerCache, a spent budget returns null quietly.
         */
        private fun searchProviderAllowedProviderSearch(
            stillCurrent: () -> Boolean,
            scoped: ScopedSession,
            providerCache: MutableMap<String, List<ContentBlock>>?,
            client: CatalogApiClient,
            budget: CatalogLookupBudget?,
            onFailure: ((Exception) -> Unit)?,
            section: Int,
            providerQuery: String
        ): List<ContentBlock>? {
            return try {
                if (!stillCurrent()) throw CatalogSearchSuperseded()
                // Scope, section and a query fingerprint make up the key. For scope s1 and section
                // 4000 it begins "s1:search:4000:", so different sessions and sections never share
                // results.
                val cacheKey = scoped.scope + ":search:" + section + ":" + catalogFingerprint(providerQuery)
                requireActiveCatalogSession(scoped)
                // Section 4000 is the series catalog; every other section searches movies.
                val searchUrl = if (section == 4000) {
                    scoped.value.service.searchSeriesUrl
                } else {
                    scoped.value.service.searchMoviesUrl
                }
                if (searchUrl.isBlank()) {
                    throw CatalogException("Busca indisponivel no momento.")
                }
                val result = if (providerCache == null) {
                    providerSearchCache.get(cacheKey) {
                        searchProviderAllowedProviderSearchFetch(budget, stillCurrent, scoped, providerQuery, section)
                    }
                } else {
                    providerCache[cacheKey] ?: run {
                        // This return leaves the whole function, so the later staleness and
                        // session checks are skipped.
                        if (budget == null) return null
                        val timeoutMs = budget.nextTimeoutMs() ?: return null
                        if (!stillCurrent()) throw CatalogSearchSuperseded()
                        P2Runtime.api.search(
                            scoped.value,
                            providerQuery,
                            if (section == 4000) AppSection.SERIES else AppSection.MOVIES,
                            timeoutMs
                        ).also { providerCache[cacheKey] = it }
                    }
                }
                // Checked again because the search may have been superseded, or the session ended,
                // while the fetch ran.
                if (!stillCurrent()) throw CatalogSearchSuperseded()
                requireActiveCatalogSession(scoped)
                result
            } catch (e: Exception) {
                searchProviderAllowedHandleFailure(scoped, onFailure, e)
                null
            }
        }

        /**
         * With no budget, timeoutMs stays null and null is passed to search.
         */
        private fun searchProviderAllowedProviderSearchFetch(
            budget: CatalogLookupBudget?,
            stillCurrent: () -> Boolean,
            scoped: ScopedSession,
            providerQuery: String,
            section: Int
        ): List<ContentBlock> {
            var timeoutMs: Int? = null
            if (budget != null) {
                // A budget with no time left fails the fetch instead of searching without a limit.
                timeoutMs = budget.nextTimeoutMs() ?: throw SocketTimeoutException("Search deadline")
            }
            if (!stillCurrent()) throw CatalogSearchSuperseded()
            return P2Runtime.api.search(
                scoped.value,
                providerQuery,
                if (section == 4000) AppSection.SERIES else AppSection.MOVIES,
                timeoutMs
            )
        }

        /**
         * Block keys begin with the group id and section. For group g and section 4000 the prefix
         * is "g:4000:", matched case-sensitively. trustedSearchBlocks then filters against all
         * menus.
         */
        private fun searchProviderAllowedStoredPublicBlocks(
            scoped: ScopedSession,
            group: PlayerMenu,
            section: Int
        ): List<ContentBlock> = synchronized(lock) {
            requireCatalogSnapshotLocked(scoped)
            val prefix = group.id + ":" + section + ":"
            trustedSearchBlocks(
                blocks.entries.asSequence()
                    .filter { it.key.startsWith(prefix, false) }
                    .map { it.value }
                    .toList(),
                group,
                menus.values,
                section
            )
        }

        /**
         * elapsedMs accumulates across calls, while candidateCount is overwritten with this call's
         * result size. The lock covers only the filter over entries; selection and matching run
         * afterwards without it.
         */
        internal fun searchSportsChannelsCandidates(
            expansion: SportsCandidateExpansion<ContentItem>,
            elapsedMs: Ref.LongRef,
            candidateCount: Ref.IntRef,
            scoped: ScopedSession,
            matcher: SportsNativeCandidateMatcher,
            stillCurrent: () -> Boolean
        ): List<CatalogItem> {
            // Milliseconds come from nanoTime, which is monotonic, so wall-clock changes do not
            // skew elapsed time.
            val startedMs = System.nanoTime() / 1_000_000L
            // Only unrestricted live items with at least one origin that needs no access grant.
            val liveItems = synchronized(lock) {
                requireCatalogSnapshotLocked(scoped)
                entries.values.filter { item ->
                    !item.restricted && contentKind(item) == "live" &&
                        origins[catalogCacheKey(item)]?.any { it.access.isEmpty() } == true
                }
            }
            val values = expansion.select(liveItems) { matcher.matches(it.name) }
            // Checked after matching so a result that went stale during selection is not returned
            // or counted.
            searchSportsChannelsCheckCurrent(stillCurrent, scoped)
            elapsedMs.element += System.nanoTime() / 1_000_000L - startedMs
            candidateCount.element = values.size
            return values
        }

        internal fun searchSportsChannelsCheckCurrent(stillCurrent: () -> Boolean, scoped: ScopedSession) {
            if (!stillCurrent()) throw CatalogSearchSuperseded()
            requireActiveCatalogSession(scoped)
        }

        /**
         * The call is counted before the provider runs, and finally adds elapsed time, so a
         * throwing provider is still counted and timed.
         */
        private fun searchSportsChannelsTimedProvider(
            providerCalls: Ref.IntRef,
            elapsedMs: Ref.LongRef,
            provider: () -> List<ContentBlock>
        ): List<ContentBlock> {
            val startedMs = System.nanoTime() / 1_000_000L
            providerCalls.element++
            try {
                return provider()
            } finally {
                elapsedMs.element += System.nanoTime() / 1_000_000L - startedMs
            }
        }

        private fun trendingContentAllowedHint(
            scoped: ScopedSession,
            group: PlayerMenu,
            kinds: String,
            hint: SearchSuggestionHint
        ): Boolean = synchronized(lock) {
            requireCatalogSnapshotLocked(scoped)
            searchSuggestionAllowed(hint, group, menus.values, kinds)
        }

        private fun trendingContentCheckCurrent(
            stillCurrent: () -> Boolean,
            token: String,
            selection: Long,
            scoped: ScopedSession
        ) {
            if (!stillCurrent()) throw CatalogSearchSuperseded()
            P2Runtime.requireSelection(token, selection)
            requireActiveCatalogSession(scoped)
        }

        /**
         * Combines the cached entry and the selection candidate under lock after confirming the
         * snapshot. This keeps both reads from the same catalog state.
         */
        private fun trendingContentCurrentHint(
            scoped: ScopedSession,
            client: CatalogApiClient,
            query: String,
            hint: SearchSuggestionHint
        ): CatalogItem? = synchronized(lock) {
            requireCatalogSnapshotLocked(scoped)
            authorizedSearchSuggestion(
                hint,
                cached(hint.id, hint.kind),
                client.searchSelectionCandidate(hint.id, hint.kind, query)
            )
        }

        /**
         * Returns an authorized cached result when there is one. Otherwise, unless an earlier
         * hint's lookup failed, it runs a provider search that can fill the cache. For hints with
         * a sourceId that are still unresolved, it may also fetch details. lookupBudget is created
         * on first need and shared across hints through the ref.
         */
        private fun trendingContentResolve(
            lookupFailed: Ref.BooleanRef,
            lookupBudget: Ref.ObjectRef<CatalogLookupBudget?>,
            client: CatalogApiClient,
            scoped: ScopedSession,
            group: PlayerMenu,
            providerCache: MutableMap<String, List<ContentBlock>>,
            stillCurrent: () -> Boolean,
            token: String,
            selection: Long,
            kinds: String,
            query: String,
            hint: SearchSuggestionHint
        ): CatalogItem? {
            trendingContentCheckCurrent(stillCurrent, token, selection, scoped)
            if (!trendingContentAllowedHint(scoped, group, kinds, hint)) {
                return null
            }
            trendingContentCurrentHint(scoped, client, query, hint)?.let { return it }
            // After one failed lookup the remaining hints use only what is already cached.
            if (lookupFailed.element) {
                return null
            }
            val identity = parseCatalogItemIdentity(hint.id) ?: return null
            val budget = lookupBudget.element ?: CatalogLookupBudget().also { lookupBudget.element = it }
            try {
                // Names under two characters after trimming are skipped, for example " a " becomes
                // "a".
                if (hint.lookupName.trim().length >= 2 && budget.active()) {
                    client.searchProviderAllowed(
                        scoped,
                        group,
                        hint.lookupName.trim(),
                        hint.kind,
                        budget,
                        providerCache,
                        stillCurrent
                    )
                }
                // Detail lookup is tried only if the search left the hint unresolved and the
                // cached entry yields a curation candidate.
                if (identity.sourceId != null && trendingContentCurrentHint(scoped, client, query, hint) == null) {
                    val candidate = synchronized(lock) {
                        entries[catalogCacheKey(hint.kind, identity.contentId)]?.let {
                            client.curationCandidate(it, query)
                        }
                    }
                    if (candidate != null) {
                        val timeoutMs = budget.nextTimeoutMs()
                        if (timeoutMs != null) {
                            client.details(token, hint.id, hint.kind, timeoutMs)
                        }
                    }
                }
            } catch (e: Exception) {
                if (e is InterruptedException || e is CatalogSearchSuperseded) {
                    throw e
                }
                // Checked first so that a stale selection or ended session raises its own error
                // instead of being recorded as a lookup failure.
                trendingContentCheckCurrent(stillCurrent, token, selection, scoped)
                if (e is ApiException && e.code == 401) {
                    throw e
                }
                if (e is ApiException && e.code == 429) {
                    // A 429 is turned into a CatalogException with code 429, which stops the
                    // remaining hints.
                    throw CatalogException("Sugestoes temporariamente indisponiveis.", code = 429)
                }
                // Other errors mark the lookup as failed, so later hints rely on cache only.
                lookupFailed.element = true
            }
            // Checked again and re-read, since searches and details may have added entries while
            // they ran.
            trendingContentCheckCurrent(stillCurrent, token, selection, scoped)
            return trendingContentCurrentHint(scoped, client, query, hint)
        }
    }
}
