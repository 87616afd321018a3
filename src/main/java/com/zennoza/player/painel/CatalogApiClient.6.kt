/*
 * Decides which catalog items a player session may reach, and collects such items by walking
 * menus, their sources and provider blocks. Each walk runs over a ScopedSession built by
 * scopedSession, which pairs the app selection with a catalog scope and the policy generation read
 * under the shared lock. Items are recorded through remember with a tile key of the form
 * menu:section:block. Long provider walks re-check requireActiveCatalogSession and, during search,
 * stillCurrent, so a session or query that has moved on stops the work. Menus and the policy
 * generation are process-wide fields in the companion object.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerMenu

class CatalogApiClient {
    /**
     * Returns true only for vod or series items that have at least one origin with no access
     * requirement. It then lets publicCatalogOriginAllows judge those origins' tiles against the
     * snapshot's menus, not the live menus field.
     */
    private fun publiclyReachableItem(
        snapshot: ProfileCatalogStateSnapshot,
        contentId: Long,
        kind: String,
    ): Boolean {
        // Live channels never count as publicly reachable here, whatever their origins say.
        if (kind !in setOf("vod", "series")) return false
        val snapshotMenus = snapshot.menus.values
        // Only origins without any access requirement count as public.
        val publicTiles = snapshot.origins[catalogCacheKey(kind, contentId)].orEmpty()
            .filter { it.access.isEmpty() }
            .map { it.tile }
        return publicCatalogOriginAllows(kind, snapshotMenus, publicTiles)
    }

    /**
     * Finds the given live channel ids in section 2000 blocks of menus that need no PIN, and
     * records each match under its menu. It stops as soon as every id is accessible as live. The
     * first pass uses only the items already inside the blocks. The second pass also pages through
     * each block's href.
     */
    private fun recoverLibraryLiveItems(
        session: ScopedSession,
        channelIds: Set<Long>,
        budget: CatalogLookupBudget,
    ) {
        // The section 2000 blocks are fetched once and then filtered for every menu and source, so
        // the provider is asked only once for the block list.
        val liveBlocks = providerBlocks(session, 2000)

        fun accept(menu: PlayerMenu, block: ContentBlock, items: List<ContentItem>) {
            items.filter { it.id in channelIds && !it.restricted && contentKind(it) == "live" }
                .forEach { item -> remember(session, item, "${menu.id}:2000:${block.id}", menu, false) }
        }

        for (menu in menus.values.filter { !it.requiresPin }) {
            for (source in sources(menu).filter { it.sectionId == 2000 && !it.requiresPin }) {
                // A source with category "*" takes every unrestricted block. Any other category
                // takes only the block whose id string is equal to it. Blocks that
                // protectedCatalogSource flags are always skipped.
                val sourceBlocks = liveBlocks.filter { block ->
                    !block.restricted &&
                        (source.categoryId == "*" || source.categoryId == block.id.toString()) &&
                        !protectedCatalogSource(menus.values, 2000, block.id.toString())
                }
                for (block in sourceBlocks) {
                    block.items.filter { it.id in channelIds && !it.restricted && contentKind(it) == "live" }
                        .forEach { item -> remember(session, item, "${menu.id}:2000:${block.id}", menu, false) }
                }
            }
        }
        if (channelIds.all { accessibleItem(it, "live") }) return

        // This page counter is shared by all menus, sources and blocks. If the first block takes
        // three pages, the next block gets at most one.
        var pagesFetched = 0
        for (menu in menus.values.filter { !it.requiresPin }) {
            for (source in sources(menu).filter { it.sectionId == 2000 && !it.requiresPin }) {
                val sourceBlocks = liveBlocks.filter { block ->
                    !block.restricted &&
                        (source.categoryId == "*" || source.categoryId == block.id.toString()) &&
                        !protectedCatalogSource(menus.values, 2000, block.id.toString())
                }
                for (block in sourceBlocks) {
                    accept(menu, block, block.items)
                    if (channelIds.all { accessibleItem(it, "live") }) return
                    if (block.href.isNotBlank()) {
                        // Follow the block's pages while the budget allows, at most four pages overall.
                        var page = 1
                        while (true) {
                            // This return ends the whole recovery, not just the current block. An
                            // exhausted budget or a fourth page fetched leaves any remaining ids
                            // unresolved.
                            if (!budget.active() || pagesFetched >= 4) return
                            pagesFetched++
                            val pageItems = providerPage(session, block.href, page)
                            // Pages are numbered from 1 and increase per fetch within one block.
                            // The page counter restarts for the next block, while pagesFetched
                            // does not.
                            page++
                            accept(menu, block, pageItems)
                            if (channelIds.all { accessibleItem(it, "live") }) return
                            // A page with fewer than 50 items is the last one.
                            if (pageItems.size < 50) break
                        }
                    }
                }
            }
        }
    }

    /**
     * Records every unrestricted live channel under each group of the sports block, using the tile
     * key group:2000:block. A list of N channels and G groups gives N×G remember calls.
     */
    internal fun registerSportsCatalogBlock(
        session: ScopedSession,
        block: SportsCatalogBlock,
        channels: List<ContentItem>,
    ) {
        // Checked before any channel is recorded, so an inactive session records nothing.
        requireActiveCatalogSession(session)
        val scopedChannels = channels.filter { !it.restricted && contentKind(it) == "live" }
        block.groups.forEach { group ->
            scopedChannels.forEach { item -> remember(session, item, "${group.id}:2000:${block.block.id}", group, false) }
        }
    }

    /**
     * Turns an opaque recording id into the playback address of the matching program. It fails
     * with a CatalogException when the id does not parse, the channel is not accessible, or no
     * program is selected.
     */
    private fun resolveRecording(cookie: String?, opaqueId: String?): String {
        val recording = parseRecordingIdentity(opaqueId) ?: throw CatalogException("Gravacao invalida.")
        val session = scopedSession(cookie)
        // Access is checked before the details and EPG lookups, and again after them, because
        // those provider calls may take time while policy changes.
        if (!accessibleItem(recording.channelId, "live")) {
            throw CatalogException("Abra a categoria do canal e confirme o PIN, se solicitado.")
        }
        val channel = details(cookie, recording.channelId.toString(), "live")
        val programs = providerEpg(session)
        requireActiveCatalogSession(session)
        if (!accessibleItem(channel.id, "live")) throw CatalogException("Conteudo protegido.")
        // The current wall-clock time goes to selectedRecordingProgram, so the same recording id
        // can resolve now and fail later.
        val selectedProgram = selectedRecordingProgram(recording, channel, programs, System.currentTimeMillis())
            ?: throw CatalogException("Esta gravacao nao esta mais disponivel. Abra novamente os programas gravados.")
        return selectedProgram.playbackAddress
    }

    /**
     * Builds the session from the cookie's selection. The scope is bound before the lock is taken.
     * The scope check and the reading of policyGeneration happen together under the lock, so the
     * captured generation matches the verified scope.
     */
    private fun scopedSession(cookie: String?): ScopedSession {
        val selectionGeneration = P2Runtime.selectionIdentity(cookie)
        val appSession = P2Runtime.requireSelection(cookie, selectionGeneration)
        val scope = catalogSessionScope(cookie, appSession.service.token)
        bindCatalogScope(scope)
        return synchronized(lock) {
            requireCatalogScopeLocked(scope)
            ScopedSession(
                appSession,
                cookie,
                scope,
                policyGeneration,
                selectionGeneration,
            )
        }
    }

    /**
     * Searches the menu's non-PIN sources in sections 3000 and 4000 for the query type. It counts
     * every item the provider returned and the distinct keys it matched. When nothing matches
     * exactly and a provider variant exists, it searches the variant as well.
     */
    private fun searchProviderAllowed(
        session: ScopedSession,
        menu: PlayerMenu,
        type: String,
        pageUrl: String,
        budget: CatalogLookupBudget?,
        protectedBlocks: Map<String, List<ContentBlock>>,
        stillCurrent: () -> Boolean,
        cancelSearch: (Exception) -> Unit,
    ): ProviderSearchSummary {
        val withoutPin = sources(menu).filter { !it.requiresPin }
        val sectionIds = withoutPin.filter { it.sectionId in setOf(3000, 4000) }.map { it.sectionId }.distinct()
        // A blank kind list searches every section; otherwise only the listed kinds.
        val targetSectionIds = sectionIds.filter { sectionId ->
            pageUrl.isBlank() || pageUrl.split(',').contains(if (sectionId == 4000) "series" else "vod")
        }
        var received = 0
        // A linked set, so a key found in several blocks is counted once, in the order it was
        // first matched.
        val matchedKeys = linkedSetOf<CatalogCacheKey>()
        val continuations = mutableListOf<CatalogSearchContinuationCandidate>()

        fun acceptMatches(
            matches: List<ContentItem>,
            tileKey: String,
        ) {
            matches.forEach { item ->
                remember(session, item, tileKey, menu, false)
                matchedKeys += item.catalogCacheKey()
            }
        }

        // Gathers matches from blocks that were not part of the direct search. Cached or snapshot
        // items are used first. Network pages are fetched only for the candidates still left, one
        // page each.
        fun consumeContinuations(
            candidates: Collection<CatalogSearchContinuationCandidate>,
            missingSearches: Int = 0,
        ) {
            val ordered = orderedCatalogSearchContinuations(candidates, type)
            if (ordered.isEmpty()) return
            val reusable = cachedCatalogSearchContinuations(
                candidates = ordered,
                target = type,
                probe = { candidate ->
                    if (!stillCurrent()) throw CatalogSearchSuperseded()
                    requireActiveCatalogSession(session)
                    cachedLibraryBlockItems(candidate.block)
                    ?: providerSnapshotBlockItems(session, candidate.block.id, candidate.block.href)
                },
            )
            reusable.forEach { match ->
                if (!stillCurrent()) throw CatalogSearchSuperseded()
                requireActiveCatalogSession(session)
                received += match.received
                acceptMatches(match.matches, match.candidate.tile)
            }
            // A candidate counts as served when its section, block id and href all match a reused
            // result. Only the rest are fetched.
            val consumed = reusable.mapTo(HashSet()) { match ->
                Triple(match.candidate.section, match.candidate.block.id, match.candidate.block.href)
            }
            val remaining = ordered.filter { candidate ->
                Triple(candidate.section, candidate.block.id, candidate.block.href) !in consumed
            }
            for (candidate in remaining) {
                // Without a budget, uncached candidates are never fetched.
                if (budget == null) break
                try {
                    // missingSearches is passed on so the budget can keep time for the variant
                    // searches still to come. A null timeout stops all remaining fetches.
                    val remainingMs = budget.nextTimeoutMs(missingSearches) ?: break
                    if (!stillCurrent()) throw CatalogSearchSuperseded()
                    val items = providerPage(session, candidate.block.href, page = 1, timeoutMs = remainingMs)
                    if (!stillCurrent()) throw CatalogSearchSuperseded()
                    requireActiveCatalogSession(session)
                    received += items.size
                    acceptMatches(trustedCatalogSearchContinuation(items, candidate.section, type), candidate.tile)
                } catch (exception: Exception) {
                    searchProviderAllowedHandleFailure(session, cancelSearch, exception)
                }
            }
        }
        targetSectionIds.forEach { sectionId ->
            val blocks = searchProviderAllowedProviderSearch(
                stillCurrent,
                session,
                protectedBlocks,
                this,
                budget,
                cancelSearch,
                sectionId,
                type,
            ) ?: return@forEach
            received += blocks.sumOf { it.items.size }
            val matchingBlocks = trustedSearchBlocks(blocks, menu, menus.values, sectionId)
            matchingBlocks.forEach { block ->
                val tileKey = "${menu.id}:$sectionId:${block.id}"
                acceptMatches(trustedCatalogSearchContinuation(block.items, sectionId, type), tileKey)
            }
            // Stored public blocks are matched directly. Those not among this search's blocks are
            // also queued as continuations.
            val storedBlocks = storedPublicBlocks(session, menu, sectionId)
            storedBlocks.forEach { block ->
                acceptMatches(
                    trustedCatalogSearchContinuation(block.items, sectionId, type),
                    "${menu.id}:$sectionId:${block.id}",
                )
            }
            (storedBlocks - matchingBlocks).forEach { block ->
                continuations += CatalogSearchContinuationCandidate(sectionId, block, "${menu.id}:$sectionId:${block.id}")
            }
        }
        // Without any exact match, the query's provider variant is searched once more.
        val unaccentedType = catalogSearchProviderVariant(type)
        // When a variant pass will follow, one search per target section is reserved. For example,
        // two sections reserve 2.
        consumeContinuations(
            continuations,
            if (matchedKeys.isEmpty() && unaccentedType != null) targetSectionIds.size else 0,
        )
        if (matchedKeys.isEmpty() && unaccentedType != null) {
            val searchContinuations = mutableListOf<CatalogSearchContinuationCandidate>()
            targetSectionIds.forEach { sectionId ->
                val blocks = searchProviderAllowedProviderSearch(
                    stillCurrent,
                    session,
                    protectedBlocks,
                    this,
                    budget,
                    cancelSearch,
                    sectionId,
                    unaccentedType,
                ) ?: return@forEach
                received += blocks.sumOf { it.items.size }
                trustedSearchBlocks(blocks, menu, menus.values, sectionId).forEach { block ->
                    val tileKey = "${menu.id}:$sectionId:${block.id}"
                    // Variant results are filtered with the original type, so only items that fit
                    // the user's query are recorded.
                    acceptMatches(trustedCatalogSearchVariant(block.items, sectionId, type), tileKey)
                    searchContinuations += CatalogSearchContinuationCandidate(sectionId, block, tileKey)
                }
            }
            consumeContinuations(searchContinuations)
        }
        return ProviderSearchSummary(received, matchedKeys)
    }

    companion object {
        /**
         * Guards the checks that must agree with menus and policyGeneration.
         */
        private val lock = Any()

        /**
         * Volatile, so readers outside the lock see the latest replaced map.
         */
        @Volatile
        private var menus: Map<String, PlayerMenu> = emptyMap()

        @Volatile
        private var policyGeneration: Long = 0L

        /**
         * Decides whether a stored item may be restored for the request. Without a selected
         * profile, the item must be accessible and, when public fallback is allowed, also publicly
         * reachable. With a profile, the item must match a selection candidate. An id that does
         * not parse is always refused.
         */
        private fun rehydrateProfileItemsAuthorizedForRequest(
            selectedProfile: String?,
            menus: CatalogApiClient,
            snapshot: ProfileCatalogStateSnapshot,
            allowPublicFallback: Boolean,
            originalItem: CatalogItem,
        ): Boolean {
            val identity = parseCatalogItemIdentity(originalItem.id) ?: return false
            return if (selectedProfile == null) {
                menus.accessibleItem(snapshot, identity.contentId, originalItem.kind) &&
                    (
                        !allowPublicFallback ||
                            menus.publiclyReachableItem(snapshot, identity.contentId, originalItem.kind)
                        )
            } else {
                menus.searchSelectionCandidate(
                    snapshot,
                    originalItem.id,
                    originalItem.kind,
                    selectedProfile,
                ) != null
            }
        }
    }
}
