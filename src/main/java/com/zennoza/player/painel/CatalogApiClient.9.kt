/*
 * Answers the player panel's catalog requests: series details, sports fixtures, support blocks,
 * playback tickets, search, search selections and profile item rehydration. Every entry point
 * first checks the token through session or scopedSession, and the session is checked again with
 * requireActiveCatalogSession after slow remote work. The companion keeps one catalog cache shared
 * by all instances: menus by group, cached entries, and the origins that record which groups and
 * access rules each entry came from. Reads that combine these maps run under lock after
 * requireCatalogSnapshotLocked. When an item is not yet accessible, rehydrateProfileItems fills
 * the cache before the access check is made again.
 */
package com.zennoza.player.painel

import com.zennoza.player.ApiException
import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerControlClient
import com.zennoza.player.PlayerMenu
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class CatalogApiClient {
    companion object {
        private val lock = Any()
        /**
         * Held in a volatile var so a thread that reads it without the lock still sees the most
         * recently assigned whole map.
         */
        @Volatile private var menus: Map<String, PlayerMenu> = emptyMap()
        private val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        /**
         * An entry counts as openly reachable from a group only when one of its origins names that
         * group and has an empty access set; both search and series menu selection filter on this.
         */
        private val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()
    }

    fun loadSeries(token: String, item: CatalogItem): SeriesDetails {
        val seriesId = item.id.toLongOrNull()
        // Calling let on a null id gives null, and comparing with == true turns that into false. A
        // non-numeric id such as "abc" therefore always triggers rehydration.
        val loaded = seriesId?.let { accessibleItem(it, "series") } == true
        if (!loaded) rehydrateProfileItems(token, listOf(item))
        val details = details(token, item.id, "series")
        val session = scopedSession(token)
        // The menu is chosen under the lock from the series' open origins. The first menu with a
        // curation candidate wins, and episode warming then runs outside the lock.
        val menu = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            val entryOrigins = origins[catalogCacheKey(details)].orEmpty()
            entryOrigins.filter { it.access.isEmpty() }
                .mapNotNull { menus[it.group] }
                .firstOrNull { menu -> curationCandidate(details, menu.id) != null }
        }
        if (menu != null) warmEpisodeSnapshots(session, menu, listOf(details))
        return SeriesDetails(
            item.id,
            item.title,
            seasons(details)
        )
    }

    fun loadSportsFixtures(token: String, date: String, sport: String): List<SportsFixture> {
        // The returned session is not used; the call only validates the token.
        session(token)
        val fixtures = PlayerData.get(
            P2Runtime.context,
            "/v1/sports/fixtures?date=$date&sport=$sport"
        ).optJSONArray("fixtures") ?: return emptyList()
        // The optJSONObject call yields null for an element that is not an object, and mapNotNull
        // drops it together with any fixture that parseFixture rejects.
        return (0 until fixtures.length()).mapNotNull { index ->
            fixtures.optJSONObject(index)?.parseFixture()
        }
    }

    internal fun loadSupportBlocks(token: String, protocol: Int): List<ContentBlock> {
        // Only the exact values 2000, 3000 and 4000 pass; any other protocol throws
        // IllegalArgumentException.
        require(protocol in setOf(2_000, 3_000, 4_000))
        val session = scopedSession(token)
        return providerBlocks(session, protocol)
    }
    fun playbackTicket(
        token: String,
        item: CatalogItem,
        previewId: String? = null
    ): PlaybackTicket {
        // Recordings take a separate path. A preview id is refused, and the ticket carries empty
        // strings with the kind "recording".
        if (item.kind == "recording") {
            if (previewId != null) throw CatalogException("Gravacao invalida.")
            resolveRecording(token, item.id)
            return PlaybackTicket(item.id, "", "", "", "recording")
        }
        session(token)
        val identity = parseCatalogItemIdentity(previewId ?: item.id)
            ?: throw CatalogException("Conteudo invalido.")
        // When a preview id is present, it takes precedence over item.id and playback is checked
        // as "series" whatever the item's own kind is.
        val playbackKind = if (previewId != null) "series" else item.kind
        if (!accessibleItem(identity.contentId, playbackKind)) {
            rehydrateProfileItems(token, listOf(item))
        }
        // This is the second check, made after rehydration. Rehydration uses the item itself, not
        // the preview id, so a preview that is still unreachable ends with the PIN message.
        if (!accessibleItem(identity.contentId, playbackKind)) {
            throw CatalogException(
                "Abra a categoria deste conteudo e confirme o PIN, se solicitado."
            )
        }
        return PlaybackTicket(item.id, "", "", "", playbackKind)
    }

    internal fun recordSearchSelection(
        token: String,
        groupId: String,
        kinds: String,
        item: CatalogItem,
        selection: Long
    ): Boolean {
        // The selection is checked before the lock, after it, and after the network request, so a
        // selection that is superseded at any of these points stops here.
        P2Runtime.requireSelection(token, selection)
        val session = scopedSession(token)
        // Returns false without a request when the menu is not a curation menu, the kind is not
        // vod or series, or a non-blank kinds list lacks the item's kind. For example, kinds
        // "live,vod" with a series item gives false.
        if (
            !isCurationMenu(menu(groupId)) ||
            item.kind !in setOf("vod", "series") ||
            !(kinds.isBlank() || kinds.split(',').contains(item.kind))
        ) return false
        val candidate = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            val found = searchSelectionCandidate(item.id, item.kind, groupId)
            // A candidate whose "name" differs from the trimmed title is treated as not found.
            if (found == null || found.optString("name") != item.title.trim()) null else found
        } ?: return false
        val hint = searchSuggestionHint(candidate)
        P2Runtime.requireSelection(token, selection)
        session.requireActiveCatalogSession()
        val response = CatalogCurationClient.request(
            token,
            "/v1/discovery/search-selection",
            JSONObject().put("groupId", groupId).put("itemId", item.id)
                .put("kind", item.kind).put("candidate", candidate),
            selection = selection
        )
        P2Runtime.requireSelection(token, selection)
        session.requireActiveCatalogSession()
        // Because opt returns the raw value, only a JSON boolean true passes; a string "true"
        // throws.
        if (response.opt("ok") != true) throw CatalogException("Nao foi possivel salvar a selecao.")
        if (hint != null) {
            // Remembering the suggestion is best-effort.
            try {
                SearchSuggestionStore.remember(SearchSuggestionScope(token, selection, groupId, kinds), hint)
            } catch (ignored: Throwable) {
            }
        }
        return true
    }

    fun recordView(token: String, item: CatalogItem) {
        session(token)
        // Recordings are never stored in the profile.
        if (item.kind != "recording") ProfileApiClient().rememberItem(item)
    }
    /**
     * The configuration cache is invalidated only when force is set. The local catalog is always
     * reset, and the result is always false.
     */
    fun refreshLiveEntitlements(token: String, force: Boolean): Boolean {
        session(token)
        if (force) PlayerControlClient.invalidateConfigurationCache()
        reset()
        return false
    }
    fun rehydrateProfileItems(
        token: String,
        items: List<CatalogItem>,
        groupId: String? = null,
        force: Boolean = false
    ): List<CatalogItem> {
        loadCategories(token)
        val session = scopedSession(token)
        // At most the first 100 items are handled. Only live, vod and series items with a
        // parseable identity contribute keys to the snapshot.
        val requestedItems = items.take(100)
        val requestedKeys = requestedItems.asSequence()
            .filter { it.kind in setOf("live", "vod", "series") }
            .mapNotNull { item ->
                parseCatalogItemIdentity(item.id)?.let { catalogCacheKey(item.kind, it.contentId) }
            }
            .toSet()
        var snapshot = profileCatalogState(session, requestedKeys)
        // A caller-supplied group that is not a curation menu yields an empty list before any
        // lookup.
        if (groupId != null && snapshot.menus[groupId]?.let(::isCurationMenu) != true) return emptyList()
        val budget = CatalogLookupBudget()
        val liveIds = requestedItems
            .filter { it.kind == "live" }
            .mapNotNull { parseCatalogItemIdentity(it.id)?.contentId }
            .toSet()
        // Live recovery runs only without a group filter and only if some requested live id is
        // still unreachable. The snapshot is rebuilt only when those live keys changed.
        if (
            groupId == null &&
            liveIds.any { !accessibleItem(snapshot, it, "live") }
        ) {
            recoverLibraryLiveItems(session, liveIds, budget)
            if (
                changed(
                    snapshot,
                    session,
                    liveIds.mapTo(mutableSetOf()) { catalogCacheKey("live", it) }
                )
            ) snapshot = profileCatalogState(session, requestedKeys)
        }
        val searchedLibraryTitles = mutableMapOf<String, ContentItem?>()
        // Only the first items of the request may trigger provider library searches.
        val maxLibrarySearches = 12
        val repairedAll = requestedItems.mapIndexedNotNull { itemIndex, item ->
            val identity = parseCatalogItemIdentity(item.id) ?: return@mapIndexedNotNull null
            val fallbackTitle = profileCatalogLookupTitle(item).trim()
            session.requireActiveCatalogSession()
            // A library search is attempted only for unauthorized vod or series items among the
            // first 12 (index 0 to 11), while the budget lasts, and with a lookup title of at
            // least two characters.
            if (
                !rehydrateProfileItemsAuthorized(groupId, snapshot, force, item) &&
                itemIndex < maxLibrarySearches && budget.active() &&
                item.kind in setOf("vod", "series") &&
                fallbackTitle.length >= 2
            ) {
                val targets = profileLibraryRehydrationMenus(
                    groupId,
                    snapshot.menus.values,
                    item.kind
                )
                for (target in targets) {
                    if (!budget.active()) break
                    val summary = try {
                        searchProviderAllowed(
                            current = session,
                            target = target,
                            query = fallbackTitle,
                            kinds = item.kind,
                            budget = budget,
                            searchedLibraries = searchedLibraryTitles
                        )
                    } catch (error: Exception) {
                        // An interrupt restores the thread's flag and propagates, and a 401
                        // propagates as well. Any other failure stops searching further targets
                        // for this item only.
                        if (error is InterruptedException) {
                            Thread.currentThread().interrupt()
                            throw error
                        }
                        session.requireActiveCatalogSession()
                        if (error is ApiException && error.code == 401) throw error
                        break
                    }
                    val candidateKey = catalogCacheKey(item.kind, identity.contentId)
                    // The snapshot is rebuilt only when the provider reported this item's key and
                    // the cache actually changed for it.
                    if (
                        candidateKey in summary.ids &&
                        changed(snapshot, session, setOf(candidateKey))
                    ) snapshot = profileCatalogState(session, requestedKeys)
                    if (rehydrateProfileItemsAuthorized(groupId, snapshot, force, item)) break
                }
            }
            // A detail fetch is made for an authorized vod or live item that has a source id but
            // no cached entry. If the budget has no time left, the item is dropped from the
            // result.
            if (
                item.kind in setOf("vod", "live") && identity.sourceId != null &&
                rehydrateProfileItemsAuthorized(groupId, snapshot, force, item) &&
                cached(snapshot, item.id, item.kind) == null
            ) {
                val timeoutMs = budget.nextTimeoutMs() ?: return@mapIndexedNotNull null
                try {
                    details(token, item.id, item.kind, timeoutMs)
                } catch (error: Exception) {
                    if (error is InterruptedException) throw error
                    session.requireActiveCatalogSession()
                    if (error is ApiException && error.code == 401) throw error
                    return@mapIndexedNotNull null
                }
                val detailKey = catalogCacheKey(item.kind, identity.contentId)
                if (changed(snapshot, session, setOf(detailKey))) {
                    snapshot = profileCatalogState(session, requestedKeys)
                }
            }
            // Every item reaching this point is passed through authorizedRehydratedItem with the
            // final snapshot's entry and authorization.
            authorizedRehydratedItem(
                item,
                cached(snapshot, item.id, item.kind),
                rehydrateProfileItemsAuthorized(groupId, snapshot, force, item)
            )
        }
        // The session is checked once more so that artwork is not warmed for a catalog that was
        // switched during the loop.
        session.requireActiveCatalogSession()
        warmProfileCollectionArtwork(session, repairedAll, groupId)
        return repairedAll
    }
    fun reportPlaybackAttempt(
        token: String,
        attemptId: String,
        success: Boolean,
        reason: String,
        phase: String
    ) {
        session(token)
    }

    internal fun requireSupportScope(token: String, expectedScope: String) {
        val session = scopedSession(token)
        // A scope differing from the one captured when the upload began means the active account
        // changed, so the operation is refused.
        if (session.scope != expectedScope) {
            throw CatalogException("A conta ativa mudou durante o envio do catalogo.")
        }
        session.requireActiveCatalogSession()
    }

    fun search(
        token: String,
        groupId: String,
        query: String,
        kinds: String,
        stillCurrent: () -> Boolean
    ): CatalogSearchResult {
        val session = scopedSession(token)
        val searchQuery = query.trim()
        // The query is trimmed first. For example, " a " becomes "a" with length 1 and returns no
        // results, as does any PIN-protected menu.
        if (searchQuery.length < 2 || menu(groupId).requiresPin) {
            return CatalogSearchResult(emptyList())
        }
        var searchFailure: Exception? = null
        val providerSummary = searchProviderAllowed(
            current = session,
            target = menu(groupId),
            query = searchQuery,
            kinds = kinds,
            budget = CatalogLookupBudget(
                maximumMs = 12_000L,
                maximumRequests = 6,
                minimumRequestMs = 3_000L
            ),
            stillCurrent = stillCurrent,
            recordFailure = { failure -> searchFailure = failure }
        )
        // A search superseded while the provider was queried is abandoned before the cache is
        // read.
        if (!stillCurrent()) throw CatalogSearchSuperseded()
        val ranked = synchronized(lock) {
            // Results come only from the shared cache. An entry must be unrestricted, openly
            // reachable from this group, matched against the provider's ids and the query, and of
            // an allowed kind. The ranked list is then cut to 100.
            entries.values.filter { item ->
                !item.restricted && origins[catalogCacheKey(item)]?.any { origin ->
                    origin.group == groupId && origin.access.isEmpty()
                } == true &&
                    catalogSearchResponseMatches(item, providerSummary.ids, query) &&
                    (kinds.isBlank() || kinds.split(',').contains(item.convert().kind))
            }.rankCatalogSearch(query).take(100)
        }
        // The log level is "warn" whenever a provider failure was recorded, even if results exist.
        DiagnosticLog.record(
            if (searchFailure == null) "info" else "warn",
            "catalog_search_result",
            catalogSearchDiagnostic(
                receivedCandidates = providerSummary.received,
                attempted = providerSummary.ids.size,
                searchFailure = searchFailure,
                hasResults = ranked.isNotEmpty()
            )
        )
        val result = ranked.map { item -> item.convert() }.finishCatalogSearch(searchFailure)
        warmArtworkMetadata(session, menu(groupId), ranked)
        return result
    }

    /**
     * Wraps the single query in a list and delegates to the list overload.
     */
    fun searchSportsChannels(
        token: String,
        query: String
    ): List<CatalogItem> = searchSportsChannels(token, listOf(query))
}
