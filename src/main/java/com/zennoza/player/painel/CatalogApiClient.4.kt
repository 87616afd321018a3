/*
 * Loads catalog item details, paged category listings, manual trailer ids, playback addresses and
 * trending search suggestions for a token-scoped session, using process-wide caches held in the
 * companion object. Most calls open a scoped session, read the block, entry and origin caches
 * under one lock right after requireCatalogSnapshotLocked, then call remote endpoints and recheck
 * the session or selection afterwards, so a result is not returned for a session that changed
 * meanwhile. Detail and page loads also warm artwork as a side effect, and only through origins
 * whose access set is empty.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

class CatalogApiClient {
    companion object {
        /**
         * Every cache read shown here happens inside synchronized(lock) right after
         * requireCatalogSnapshotLocked, so the session check and the lookups that depend on it run
         * as one step.
         */
        private val lock = Any()
        /**
         * Keyed by tile id, and loadItemsSnapshot throws "Reabra esta categoria." when the tile is
         * absent, so the tile must already be cached before any page is requested.
         */
        private val blocks = ConcurrentHashMap<String, ContentBlock>()
        private val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        /**
         * Maps each cached item to the origins it was reached through. Artwork, trailer and
         * curation lookups use only origins whose access set is empty.
         */
        private val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()
        private val artwork = CatalogArtworkStore()
    }

    @Throws(CatalogException::class)
    fun loadItemDetails(
        token: String,
        item: CatalogItem,
    ): CatalogItem {
        // A malformed id throws before any network or cache work.
        val identity = parseCatalogItemIdentity(item.id) ?: throw CatalogException("Conteudo invalido.")
        // An inaccessible item is rehydrated for this single item first, and the details are
        // loaded afterwards.
        if (!accessibleItem(identity.contentId, item.kind)) {
            rehydrateProfileItems(token, listOf(item))
        }
        val session = scopedSession(token)
        val content = details(token, item.id, item.kind)
        // This runs only when the id carries a source id. For vod it searches the selectable
        // sources, and otherwise all of the sources. A source that has disappeared fails the whole
        // load.
        val selectedVodSource = identity.sourceId?.let { selectedId ->
            (if (item.kind == "vod") selectableVodSources(content) else content.sources)
                .firstOrNull { it.id == selectedId.toLong() }
                ?: throw CatalogException("A fonte selecionada nao esta mais disponivel.")
        }
        // Live and channel content skips artwork warming. The comparison lowercases with
        // Locale.ROOT, so "LIVE" also matches.
        if (content.type.lowercase(Locale.ROOT) !in setOf("live", "channel")) {
            // Picks the first menu from an unrestricted origin that yields a curation candidate. A
            // menu lookup that throws is skipped instead of failing the load.
            val categoryGroup = synchronized(lock) {
                requireCatalogSnapshotLocked(session)
                origins[catalogCacheKey(content)]
                    .orEmpty()
                    .asSequence()
                    .filter { it.access.isEmpty() }
                    .mapNotNull { origin -> runCatching { menu(origin.group) }.getOrNull() }
                    .firstOrNull { menu ->
                        curationCandidate(content, menu.id) != null
                    }
            }
            if (categoryGroup != null) {
                if (
                    item.kind == "vod" &&
                    (selectedVodSource != null || requiresVodSourceSelection(content))
                ) {
                    // The last argument is true when the caller picked no source.
                    warmVodSourceArtwork(session, content, categoryGroup, selectedVodSource == null)
                } else {
                    warmArtworkMetadata(session, categoryGroup, listOf(content), true)
                }
            }
        }
        // Rechecked after warming, because warming may take long enough for the session to change.
        session.requireActiveCatalogSession()
        val baseItem = content.convert(selectedSource = selectedVodSource)
        val result = if (
            item.kind == "vod" &&
            selectedVodSource == null &&
            requiresVodSourceSelection(content)
        ) {
            // Variants are built only for vod with no chosen source that still needs a selection.
            // Each variant is converted with exactly one source.
            val variants = selectableVodSources(content).map { source ->
                content.convert(selectedSource = source)
            }
            baseItem.copy(variants = variants, variantsLoaded = true)
        } else {
            baseItem
        }
        return if (content.type.lowercase(Locale.ROOT) in setOf("live", "channel")) {
            enrichLiveEpg(token, content, result)
        } else {
            result
        }
    }

    @Throws(CatalogException::class)
    internal fun loadItemsSnapshot(
        token: String,
        category: CatalogCategory,
        tile: CatalogTile,
        page: Int,
    ): CatalogUiResult<CatalogPage> {
        val session = scopedSession(token)
        val menu = menu(category.remoteId)
        // The tile must belong to this menu. For menu id "12", "12:news" passes but "120:news" is
        // rejected.
        if (!tile.id.startsWith("${menu.id}:")) {
            throw CatalogException("Categoria fora deste menu.")
        }
        val block = blocks[tile.id] ?: throw CatalogException("Reabra esta categoria.")
        // A block with an href is paged remotely. A block without one serves its inline items as
        // page 1, and every later page is empty.
        val providerItems = if (block.href.isNotBlank()) {
            providerPage(session, block.href, page)
        } else if (page == 1) {
            block.items
        } else {
            emptyList()
        }
        val protectedRoute = tile.requiresPin || menu.requiresPin
        // Restricted items survive only when the tile or the menu requires a PIN.
        val sourceItems = providerItems.filterNot { it.restricted && !protectedRoute }
        // Each item is remembered with its tile and menu before warming and returning, so later
        // detail and trailer lookups can find its origin.
        sourceItems.forEach { item -> session.remember(item, tile.id, menu, tile.requiresPin) }
        warmArtworkMetadata(session, menu, sourceItems)
        val result = CatalogPage(
            items = sourceItems.flatMap { it.liveVariants() },
            page = page,
            hasNext = block.href.isNotBlank() && providerItems.size >= 50,
        )
        session.requireActiveCatalogSession()
        // The scope, epoch and policy generation tag the page so that uiSnapshotMatches can later
        // tell whether it is still current.
        return CatalogUiResult(
            result,
            CatalogUiSnapshot(session.scope, session.epoch, session.policyGeneration),
        )
    }

    @Throws(JSONException::class)
    fun loadManualTrailer(token: String, item: CatalogItem): String? {
        // The namespace is captured before the request, and requireSelection below confirms it
        // still holds once the response arrives.
        val protectedNamespace = P2Runtime.selectionIdentity(token)
        val session = scopedSession(token)
        val identity = parseCatalogItemIdentity(item.id) ?: return null
        // Pairs the first unrestricted origin group that yields a search candidate with that
        // candidate. With no such pair, there is no trailer.
        val localSelection = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            origins[catalogCacheKey(item.kind, identity.contentId)]
                .orEmpty()
                .filter { it.access.isEmpty() }
                .firstNotNullOfOrNull { origin ->
                    searchSelectionCandidate(
                        item.id,
                        item.kind,
                        origin.group,
                    )?.let { candidate -> origin.group to candidate }
                }
        } ?: return null
        val groupId = localSelection.first
        val requestBody = JSONObject()
            .put("groupId", groupId)
            .put("item", localSelection.second)
        val response = CatalogCurationClient.request(
            token = token,
            path = "/v1/catalog/trailer",
            body = requestBody,
            protectedNamespace = protectedNamespace,
        )
        P2Runtime.requireSelection(token, protectedNamespace)
        // The candidate is recomputed after the request. If its string form differs from the one
        // sent, the catalog changed and null is returned.
        val selectedCandidate = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            searchSelectionCandidate(item.id, item.kind, groupId)
        }
        if (selectedCandidate?.toString() != localSelection.second.toString()) return null
        val trailer = response.optJSONObject("youtubeTrailer") ?: return null
        return safeYouTubeTrailerId(
            provider = trailer.optString("provider"),
            videoId = trailer.optString("videoId"),
        )
    }

    fun resolvePlaybackUrl(
        token: String,
        ticket: PlaybackTicket,
    ): String? {
        // A recording path bypasses catalog parsing and the access checks.
        if (ticket.path.startsWith("recording:")) return resolveRecording(token, ticket.path)
        val itemIdentity = parseCatalogItemIdentity(ticket.path) ?: throw CatalogException("Conteudo invalido.")
        if (ticket.kind !in setOf("live", "vod", "series")) {
            throw CatalogException("Tipo de conteudo invalido.")
        }
        val item = details(token, ticket.path, ticket.kind)
        // Unlike loadItemDetails, an inaccessible item is not rehydrated here and fails
        // immediately.
        if (!accessibleItem(item.id, ticket.kind)) {
            throw CatalogException("Conteudo protegido.")
        }
        val selectedSourceId = itemIdentity.sourceId
        return selectCatalogPlaybackAddress(item, selectedSourceId)
            ?: throw CatalogException("Nenhuma fonte compativel foi retornada pelo P2Server.")
    }

    @Throws(CatalogException::class, CatalogSearchSuperseded::class, JSONException::class)
    internal fun trendingContent(
        token: String,
        groupId: String,
        kinds: String,
        protectedNamespace: Long,
        stillCurrent: () -> Boolean,
    ): SearchSuggestionResult {
        P2Runtime.requireSelection(token, protectedNamespace)
        val session = scopedSession(token)
        val menu = menu(groupId)
        // A non-curation menu returns empty but not exhausted. A blank gateway token returns empty
        // and marks the result exhausted.
        if (!menu.isCurationMenu()) return SearchSuggestionResult(emptyList())
        if (session.value.gatewayToken.isBlank()) return SearchSuggestionResult(emptyList(), exhausted = true)
        val historyScope = SearchSuggestionScope(token, protectedNamespace, groupId, kinds)
        // A failed history read falls back to no history rather than failing.
        val history = runCatching { SearchSuggestionStore.read(historyScope) }.getOrDefault(emptyList())
        // State shared by the lookup hint resolution below.
        val resolveState = Ref.ObjectRef<Any?>()
        // These are passed into every trendingContentResolve call, so each hint sees the searches
        // and counts left by earlier hints.
        val searchResults = LinkedHashMap<String, List<ContentBlock>>()
        val searchedItems = Ref.IntRef()
        // Currency is checked before the candidates are built, after the remote request and after
        // hint resolution.
        trendingContentCheckCurrent(stillCurrent, token, protectedNamespace, session)

        // Kinds are matched against a comma split, and a blank value admits every kind. An item
        // with a curation candidate contributes a candidate per selectable vod source, keyed
        // "itemId:sourceId", followed by the item's own candidate. Items without one contribute
        // nothing.
        val requestCandidates = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            entries.values
                .asSequence()
                .filter { item ->
                    kinds.isBlank() || contentKind(item) in kinds.split(',')
                }
                .flatMap { item ->
                    val movieCandidate = curationCandidate(item, groupId)
                    if (movieCandidate == null) {
                        emptySequence()
                    } else {
                        selectableVodSources(item)
                            .asSequence()
                            .mapNotNull { source ->
                                searchSelectionCandidate(
                                    "${item.id}:${source.id}",
                                    "vod",
                                    groupId,
                                )
                            } + sequenceOf(movieCandidate)
                    }
                }
                .toList()
                .let { candidates -> prioritizedSearchCandidates(candidates, history) }
        }
        val requestBody = boundedCurationBody(groupId, requestCandidates).put("includeLookup", true)
        val requestItems = requestBody.getJSONArray("items")
        // Indexes the sent items by id and kind, so each response entry can be mapped back to the
        // exact candidate that was sent.
        val requestItemsByKey = (0 until requestItems.length())
            .map { index -> requestItems.getJSONObject(index) }
            .associateBy { candidate -> candidateKey(candidate.getString("id"), candidate.getString("kind")) }
        val rawResponse = CatalogCurationClient.request(
            token = token,
            path = "/v1/discovery/trending-searches",
            body = requestBody,
            protectedNamespace = protectedNamespace,
        )
        trendingContentCheckCurrent(stillCurrent, token, protectedNamespace, session)
        val orderedItems = rawResponse.optJSONArray("items") ?: throw CatalogException(
            "Sugestoes indisponiveis no momento.",
        )
        // At most 8 lookup hints are taken, and only those allowed for this session, menu and
        // kinds survive.
        val lookupItems = searchSuggestionHints(rawResponse.optJSONArray("lookup"), maximum = 8)
            .filter { hint ->
                trendingContentAllowedHint(session, menu, kinds, hint)
            }
        val resolved = buildList {
            for (hint in lookupItems) {
                // Resolution stops after 5 results, which avoids further lookups that the merge
                // would discard anyway.
                if (size == 5) break
                trendingContentResolve(
                    searchedItems,
                    resolveState,
                    session,
                    menu,
                    searchResults,
                    stillCurrent,
                    token,
                    protectedNamespace,
                    kinds,
                    groupId,
                    hint,
                )?.let(::add)
            }
        }
        trendingContentCheckCurrent(stillCurrent, token, protectedNamespace, session)
        val snapshot = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            buildList {
                // Only the first 5 response entries are considered. Entries that were not among
                // the sent items are skipped, and each hint is revalidated against the current
                // session.
                for (index in 0 until minOf(orderedItems.length(), 5)) {
                    val entry = orderedItems.optJSONObject(index) ?: continue
                    val itemId = entry.optString("id")
                    val kind = entry.optString("kind")
                    val requestItem = requestItemsByKey[candidateKey(itemId, kind)] ?: continue
                    val hint = searchSuggestionHint(requestItem) ?: continue
                    trendingContentCurrentHint(session, groupId, hint)?.let(::add)
                }
            }
        }
        // Snapshot entries come first and win duplicates. For example, 3 snapshot entries plus 4
        // resolved entries sharing one key give 6 distinct entries, cut to 5.
        val merged = (snapshot + resolved).distinctBy { candidateKey(it.id, it.kind) }.take(5)
        // The result is exhausted when fewer hints resolved than were available, capped at 5. With
        // 7 allowed hints and 4 resolved, 4 < 5 gives true. With 3 hints and 3 resolved, it gives
        // false.
        return SearchSuggestionResult(merged, exhausted = resolved.size < minOf(lookupItems.size, 5))
    }

    internal fun uiSnapshotMatches(key: String, snapshot: CatalogUiSnapshot?): Boolean =
        snapshot != null && runCatching { uiSnapshot(key) == snapshot }.getOrDefault(false)

    internal fun visibleArtworkTarget(account: String, displayed: CatalogItem): VisibleArtworkTarget? =
        runCatching {
            val session = scopedSession(account)
            // Only ids of 1 to 16 digits qualify. "123" passes, while "12a" and a 17-digit id
            // return null.
            if (session.value.gatewayToken.isBlank() || !displayed.id.matches(Regex("[0-9]{1,16}"))) return null
            synchronized(lock) {
                requireCatalogSnapshotLocked(session)
                // A target exists only when the cached entry matches the displayed item's identity
                // and has no images yet.
                val cached = displayed.id.toLongOrNull()
                    ?.let { entries[catalogCacheKey(displayed.kind, it)] }
                    ?.takeIf { matchesNativeArtworkIdentity(displayed, it) && !artwork.hasImages(it) }
                    ?: return null
                // Uses the first distinct unrestricted origin group that yields a curation
                // candidate. Without one, there is no target.
                val groupId = origins[catalogCacheKey(cached)]
                    .orEmpty()
                    .asSequence()
                    .filter { it.access.isEmpty() }
                    .map { it.group }
                    .distinct()
                    .firstOrNull { curationCandidate(cached, it) != null }
                    ?: return null
                VisibleArtworkTarget(displayed, account, session.scope, session.policyGeneration, groupId)
            }
        }.getOrNull()
}
