/*
 * Builds the catalog Home for one menu. It fetches each source section's blocks once and merges
 * them by section and block id. A block counts as protected if any source, the block itself or any
 * menu guarding that source restricts it. Protected blocks show no cover and add no items to the
 * public cache, while public blocks without items are filled from the provider's first page. The
 * shared companion maps are copied into an immutable snapshot under `lock` for search selection,
 * and provider EPG goes through a single-flight cache keyed by scope and URL fingerprint.
 *
 * Keeps a process-wide catalog cache of menus, items, their origins and artwork, guarded by one
 * lock and tied to a session scope and epoch. Category loading fetches the navigation menus and
 * checks that the session did not change meanwhile. When the menus differ, it replaces them and
 * evicts state tied to groups whose access changed. Artwork loading picks candidates under the
 * lock, calls the curation client outside it, then re-validates under the lock before storing
 * results and notifying observers. Background work runs on small bounded executors that drop tasks
 * when their queues are full.
 *
 * Warms catalog artwork and episode-badge snapshots in the background for one scoped session.
 * Shared state lives in the companion: the menus map, the cached entries, the artwork store, a
 * lazily created episode snapshot store and a bounded map of check times. Each task first reads
 * cached entries under `lock`. It then drops the lock for network or storage work. Before keeping
 * any result it takes the lock again and confirms the entry and session still match. Artwork
 * observers are called only after something was stored, and each call runs inside `runCatching`.
 *
 * Keeps one shared catalog index (menus, indexed items, item origins, remembered artwork and
 * artwork observers) in a companion object, and uses it to fetch curated artwork and hero trailers
 * for items already in that index. Every method follows the same order. It checks the inputs and
 * the scoped session, then builds request candidates under `lock` after
 * `requireCatalogSnapshotLocked`. It makes the network call with the lock released. Afterwards it
 * rechecks the session, the selection or the caller's `stillCurrent`, and re-reads the index under
 * the lock before it accepts any result. `loadHeroTrailers` also records a batch status on every
 * exit path.
 *
 * Loads catalog item details, paged category listings, manual trailer ids, playback addresses and
 * trending search suggestions for a token-scoped session, using process-wide caches held in the
 * companion object. Most calls open a scoped session, read the block, entry and origin caches
 * under one lock right after requireCatalogSnapshotLocked, then call remote endpoints and recheck
 * the session or selection afterwards, so a result is not returned for a session that changed
 * meanwhile. Detail and page loads also warm artwork as a side effect, and only through origins
 * whose access set is empty.
 *
 * Keeps one catalog cache for the whole process. It holds content items keyed by kind and id, and
 * for each key a set of origins with access locks. It turns cached items into curation payloads,
 * source-pinned catalog items and refreshed detail views. Provider pages and blocks are fetched
 * through shared expiring single-flight caches. Their keys combine the session scope, the page or
 * block scope and a URL fingerprint. Cache reads check that the session is still active before and
 * after. Writes to entries and origins happen under the shared lock once the session snapshot
 * check passes.
 *
 * Decides which catalog items a player session may reach, and collects such items by walking
 * menus, their sources and provider blocks. Each walk runs over a ScopedSession built by
 * scopedSession, which pairs the app selection with a catalog scope and the policy generation read
 * under the shared lock. Items are recorded through remember with a tile key of the form
 * menu:section:block. Long provider walks re-check requireActiveCatalogSession and, during search,
 * stillCurrent, so a session or query that has moved on stops the work. Menus and the policy
 * generation are process-wide fields in the companion object.
 *
 * Holds the catalog in shared companion state and answers catalog questions from it: menus,
 * blocks, entries and origins, plus a provider search cache. Reads that must agree with the
 * current catalog snapshot run under one lock. Warm-up methods hand slow metadata, episode and
 * artwork loads to two cached thread pools. Search paths check before and after each slow step
 * that the request is still current and the session still active. That lets a newer search or a
 * session change stop older work mid-way. Trending hints are resolved first from cache, then
 * through provider search and detail lookups that share one lookup budget.
 *
 * Serves catalog data to the player UI. It loads categories, homes, item pages, live channels and
 * recordings through a token-scoped session, and filters continue-watching history and search
 * suggestions against a shared cache. The cached items, their origins, the published menus, the
 * scope and the policy generation live in companion state shared by every instance. Reads that
 * combine them run under one lock so they see one consistent snapshot. Most entry points resolve
 * the session first, fetch provider data outside the lock, then recheck the session or access
 * before returning.
 *
 * Answers the player panel's catalog requests: series details, sports fixtures, support blocks,
 * playback tickets, search, search selections and profile item rehydration. Every entry point
 * first checks the token through session or scopedSession, and the session is checked again with
 * requireActiveCatalogSession after slow remote work. The companion keeps one catalog cache shared
 * by all instances: menus by group, cached entries, and the origins that record which groups and
 * access rules each entry came from. Reads that combine these maps run under lock after
 * requireCatalogSnapshotLocked. When an item is not yet accessible, rehydrateProfileItems fills
 * the cache before the access check is made again.
 *
 * Runs a time-boxed sports channel lookup against one scoped session: it first matches the query
 * hints against what is already registered and only asks the provider for live blocks and their
 * pages when the local result is not yet ready. Provider blocks are filtered against the shared
 * menu snapshot, registered into the catalog, and the local match is re-run after each
 * registration. The stillCurrent callback is checked between steps, and a timing record is logged
 * on every exit from the try block.
 *
 * Holds one process-wide catalog state shared by every caller: result caches, worker executors,
 * the `entries` map of cached items and, per item, the `origins` recording which menu, access
 * grant and section it came from. All of it belongs to a single scope built from the account and
 * session token. `bindCatalogScope` wipes everything when that scope changes, and
 * `clearCatalogStateLocked` also advances `policyGeneration`. Each `ScopedSession` carries its
 * scope and generation, and writes such as `remember` check both under `lock` first, so a load
 * begun under older state fails with a `CatalogException` instead of mixing its data into the new
 * state. `cachedArtwork` reads these entries back to enrich items, and `parseFixture` turns
 * fixture JSON into `SportsFixture`.
 *
 * Holds process-wide catalog state in the companion object and turns provider ContentItem records
 * into CatalogItem values for the app. Four ExpiringSingleFlight caches are built with their own
 * ttlMs and maxEntries limits, while the blocks, entries and origins maps hold the current
 * catalog, keyed by kind plus content id. Writes that depend on the catalog scope run under lock,
 * and reset clears the scope, the maps and every cache under that same lock. Lookups go through
 * cached and accessible, and convert and liveVariants build the presented items, with live
 * channels split into one item per playable source.
 */
package com.zennoza.player.painel

import android.content.Context
import android.content.SharedPreferences
import com.zennoza.player.ApiException
import com.zennoza.player.AppSection
import com.zennoza.player.AppSession
import com.zennoza.player.BinstreamApiClient
import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.ExpiringSingleFlight
import com.zennoza.player.MenuSource
import com.zennoza.player.PlaybackSource
import com.zennoza.player.PlayerControlClient
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ProviderEpgProgram
import com.zennoza.player.ScopedDnsPolicy
import com.zennoza.player.ScopedHttpLimits
import com.zennoza.player.ScopedHttpTransport
import com.zennoza.player.painel.CatalogEpisodeBadgeKt.latestNativeEpisode
import com.zennoza.player.painel.CatalogReliabilityKt.loadCatalogHomeWithSingleSessionRecovery
import com.zennoza.player.painel.CatalogReliabilityKt.recordCatalogHomeFailure
import com.zennoza.player.painel.SearchSuggestionsKt.authorizedSearchSuggestion
import com.zennoza.player.painel.SearchSuggestionsKt.prioritizedSearchCandidates
import com.zennoza.player.painel.SearchSuggestionsKt.searchSuggestionAllowed
import com.zennoza.player.painel.SearchSuggestionsKt.searchSuggestionHint
import com.zennoza.player.painel.SearchSuggestionsKt.searchSuggestionHints
import java.net.SocketTimeoutException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CatalogApiClient {

    private fun loadHomeOnce(
        scopeKey: String,
        category: CatalogCategory,
        publishUpdate: ((CatalogUiResult<GroupHome>, Boolean) -> Unit)?,
    ): CatalogUiResult<GroupHome> {
        // Milliseconds from the monotonic clock, used only for the elapsed times in the stage
        // logs.
        val startedMs = System.nanoTime() / 1_000_000L
        val session = scopedSession(scopeKey)
        // Captured before any work so the deferred apply step can tell whether a newer Home load
        // started meanwhile.
        val requestGeneration = homeWorkGeneration.incrementAndGet()
        val menu: PlayerMenu = menu(category.remoteId)
        // A PIN menu loads only once "group:<menu id>" is in the unlocked set. Otherwise the load
        // aborts with code MENU_ACCESS_CHANGED before any provider call.
        if (menu.requiresPin && "group:${menu.id}" !in P2Runtime.unlocked) {
            throw CatalogException("Confirme o PIN para abrir este menu.", "MENU_ACCESS_CHANGED")
        }

        val sources = sources(menu)
        // Blocos repetidos entre fontes propagam a restrição sem duplicar a capa.
        val resolved = linkedMapOf<String, Pair<ContentBlock, Boolean>>()
        // Keyed by section id, so two sources on the same section with different categories share
        // one provider request.
        val sectionBlockCache = LinkedHashMap<Int, List<ContentBlock>>()
        // Os blocos de cada seção são buscados uma única vez.
        sources.forEach { source ->
            val blocks = sectionBlockCache.getOrPut(source.sectionId) {
                try {
                    providerBlocks(session, source.sectionId)
                } catch (error: Exception) {
                    recordCatalogHomeFailure(
                        "catalog_home_failed",
                        menu.id,
                        "blocks",
                        source.sectionId,
                        source.categoryId,
                        error,
                    )
                    throw error
                }
            }
            // A category of "*" keeps every block of the section; any other value must equal the
            // block id as text.
            blocks.filter { block -> source.categoryId == "*" || block.id.toString() == source.categoryId }
                .forEach { block ->
                    val key = "${source.sectionId}:${block.id}"
                    // Protection only accumulates for a key. For example, if a PIN source marks
                    // block 2000:7 first and a public source yields 2000:7 later, the earlier true
                    // keeps it protected.
                    val protectedBlock = source.requiresPin ||
                        block.restricted ||
                        // Quando qualquer menu de origem protege o título, o visual nunca o revela
                        // apenas porque outra origem do perfil não protegeu essa mesma fonte.
                        resolved[key]?.second == true ||
                        protectedCatalogSource(
                            menus = menus.values,
                            sectionId = source.sectionId,
                            category = block.id.toString(),
                        )
                    resolved[key] = block to protectedBlock
                }
        }
        val blocksForCache = linkedMapOf<String, List<ContentItem>>()
        // Tiles follow the insertion order of `resolved`, which is source order and then block
        // order within each section.
        val tiles = resolved.map { (key, value) ->
            val sectionId = key.substringBefore(':').toInt()
            // Section 2000 maps to live and 4000 to series; every other section, including 3000,
            // is treated as vod.
            val type = when (sectionId) {
                2000 -> "live"
                4000 -> "series"
                else -> "vod"
            }
            val (block, protectedBlock) = value
            val blockCacheKey = "${menu.id}:$key"
            // Only public blocks of public menus reach `blocksForCache`, minus restricted items.
            // `storeBlock` and `remember` below still receive every block along with its
            // protection flag.
            if (!protectedBlock && !menu.requiresPin) {
                blocksForCache[blockCacheKey] = block.items.filterNot(ContentItem::restricted)
            }
            storeBlock(session, blockCacheKey, block)
            block.items.forEach { remember(session, it, blockCacheKey, menu, protectedBlock) }
            CatalogTile(
                id = blockCacheKey,
                title = catalogTileTitle(sources, sectionId, block.id.toString(), block.name),
                kind = type,
                categoryId = block.id.toString(),
                imagePath = if (protectedBlock) null else catalogTileImage(block),
                requiresPin = protectedBlock,
            )
        }
        // Items a PIN menu or a protected block would show are left out, so the fast result
        // reveals only public content.
        val firstVisibleItems = resolved.values.flatMap { (block, protectedBlock) ->
            if (menu.requiresPin || protectedBlock) {
                emptyList<ContentItem>()
            } else {
                block.items.filterNot(ContentItem::restricted)
            }
        }.toMutableList()
        resolved.forEach { (key, value) ->
            val block = value.first
            // Sampling is limited to public blocks of public menus that came back empty but have
            // an href to page from.
            if (menu.requiresPin || value.second || block.items.isNotEmpty() || block.href.isBlank()) {
                return@forEach
            }
            // Blocos públicos sem itens recebem a primeira página do provedor.
            val sample = cachedProviderPage(session, block.href, 1).orEmpty()
                .filterNot(ContentItem::restricted)
            sample.forEach { item ->
                remember(session, item, "${menu.id}:$key", menu, false)
            }
            // Uses the same "<menu id>:<section>:<block>" key as the tiles, so the sample stands
            // in for the empty block's items.
            blocksForCache["${menu.id}:$key"] = sample
            firstVisibleItems.addAll(sample)
        }
        // Only sections 3000 and 4000 trigger the progressive path.
        val expectedEpg = sources.any { it.sectionId == 3000 || it.sectionId == 4000 }
        val fastResult = loadHomeOnceAssembled(
            session = session,
            cacheItems = firstVisibleItems,
            tiles = tiles,
            menu = menu,
            blocksForCache = blocksForCache,
        )
        val result = if (menu.requiresPin) {
            fastResult
        } else {
            // Fallback is flagged when no titles were assembled and at least one public, empty
            // block still has an href.
            val needsFallback = expectedEpg &&
                !editorialHomeHasTitles(fastResult.value) &&
                resolved.values.any { it.first.items.isEmpty() && !it.second && it.first.href.isNotBlank() }
            fastResult.copy(value = fastResult.value.copy(previewPending = needsFallback))
        }
        DiagnosticLog.record(
            "info",
            "catalog_home_stage",
            JSONObject().put(
                "message",
                catalogHomeTimingMessage(
                    "native",
                    System.nanoTime() / 1_000_000L - startedMs,
                    firstVisibleItems.size,
                ),
            ),
        )
        // Without a progressive stage, the result is published once with the final flag set and
        // returned directly.
        if (menu.requiresPin || !expectedEpg) {
            publishUpdate?.invoke(result, true)
            return result
        }
        // The fast result is handed on together with the Home enrichment queue, a rebuild step
        // that logs total time, and an apply step.
        return publishProgressiveCatalogHome(
            result,
            publishUpdate,
            { task -> homeEnrichmentExecutor.execute(task) },
            {
                // Remonta a Home a partir dos blocos já resolvidos e registra o tempo total.
                // The curation's metadata of the newest titles (at most 120) enriches it and tells
                // whether its hero may show trailers.
                val metadata = runCatching {
                    loadArtworkMetadata(session, menu, nativeRecentItems(latestCatalogHomeItems(firstVisibleItems), System.currentTimeMillis()).take(120), true)
                }.getOrDefault(JSONObject())
                val assembled = loadHomeOnceAssembled(
                    session = session,
                    cacheItems = firstVisibleItems,
                    tiles = tiles,
                    menu = menu,
                    blocksForCache = blocksForCache,
                    metadata = metadata,
                )
                val enriched = assembled.copy(value = assembled.value.copy(heroTrailerSelectionReady = finalizedHeroTrailerSelection(assembled.value, metadata)))
                DiagnosticLog.record(
                    "info",
                    "catalog_home_stage",
                    JSONObject().put(
                        "message",
                        catalogHomeTimingMessage(
                            "native",
                            System.nanoTime() / 1_000_000L - startedMs,
                            firstVisibleItems.size,
                        ),
                    ),
                )
                enriched
            },
            { enriched: CatalogUiResult<GroupHome> ->
                synchronized(lock) {
                    // Uma carga mais nova da Home invalida esta aplicação.
                    if (homeWorkGeneration.get() != requestGeneration) return@synchronized
                    // Runs under `lock` and only while the generation is unchanged. Visible items
                    // are remembered again under the bare menu id as unprotected.
                    firstVisibleItems.forEach { item ->
                        remember(session, item, menu.id, menu, false)
                    }
                }
                // The latest series among the home's titles get their episodes warmed.
                HomeSeriesEpisodeWarmup(requestGeneration, this, session, menu, firstVisibleItems)(enriched)
            },
        )
    }

    private fun profileCatalogState(
        session: ScopedSession,
        keys: Set<CatalogCacheKey>,
    ): ProfileCatalogStateSnapshot = synchronized(lock) {
        // Called while holding the monitor, so the checks and the copies below see one consistent
        // state.
        requireCatalogSnapshotLocked(session)
        // Keys with no stored entry are dropped instead of mapped to null.
        val entriesSnapshot = keys.mapNotNull { key -> entries[key]?.let { key to it } }.toMap()
        // Duplica origens e listas antes de liberar o monitor.
        val originsSnapshot = keys.mapNotNull { key ->
            origins[key]?.mapTo(linkedSetOf()) { origin ->
                ProfileCatalogOriginSnapshot(
                    group = origin.group,
                    access = origin.access.toSet(),
                    tile = origin.tile,
                )
            }?.let { key to it }
        }.toMap()
        // Both snapshots are copies built under the lock, so later writes to `entries` or
        // `origins` do not change them.
        immutableProfileCatalogStateSnapshot(
            entries = entriesSnapshot,
            origins = originsSnapshot,
            menus = menus,
            unlocked = P2Runtime.unlocked,
        )
    }

    private fun providerEpg(session: ScopedSession): List<ProviderEpgProgram> {
        val url = session.value.service.epgsUrl
        // A blank EPG URL returns an empty list without touching the cache.
        if (url.isBlank()) return emptyList()
        val result = providerEpgCache.get(
            "${session.scope}:epg:${catalogFingerprint(url)}",
            CatalogProviderEpgLoader(url, session),
        )
        // The session is checked after the possibly long load and before the shared result is
        // returned.
        requireActiveCatalogSession(session)
        return result
    }

    private fun searchSelectionCandidate(
        snapshot: ProfileCatalogStateSnapshot,
        selection: String,
        type: String,
        group: String,
    ): JSONObject? {
        val identity = parseCatalogItemIdentity(selection) ?: return null
        val item = snapshot.entries[catalogCacheKey(type, identity.contentId)] ?: return null
        // Only origins in the requested group with an empty access list count, and only their
        // tiles are passed on.
        val origins = snapshot.origins[catalogCacheKey(item)].orEmpty()
            .filter { it.group == group && it.access.isEmpty() }
            .map(ProfileCatalogOriginSnapshot::tile)
        val parent = curationCandidate(item, group, snapshot.menus, origins)
            ?: return null
        // A selection without a source id resolves to the parent title itself. Source-specific
        // selections are accepted only for vod.
        if (identity.sourceId == null) return parent
        if (type != "vod") return null
        val source = selectableVodSources(item)
            .firstOrNull { source -> source.id == identity.sourceId } ?: return null
        // The source candidate carries the parent's name under "parentName".
        return vodSourceMetadataCandidate(item, source, parent)
            ?.put("parentName", parent.getString("name"))
    }

    internal fun curationCandidate(item: ContentItem, group: String?): JSONObject? {
        // Reads the volatile menus once, so the overload works against one consistent map even if
        // a category load swaps it concurrently.
        val currentMenus = menus
        // Tiles of this group whose origin carries no access restriction.
        val tiles = (origins[catalogCacheKey(item)] ?: emptySet())
            .filter { it.group == group && it.access.isEmpty() }
            .map { it.tile }
        return curationCandidate(item, group, currentMenus, tiles)
    }

    @Throws(JSONException::class)
    private fun loadArtworkMetadata(
        session: ScopedSession,
        menu: PlayerMenu,
        items: List<ContentItem>,
        force: Boolean,
        visibleDetails: Boolean = false,
    ): JSONObject {
        // The session is checked before taking the lock and again under it, so a stale session
        // fails early and cannot read a newer snapshot.
        requireActiveCatalogSession(session)
        val collections: List<Pair<ContentItem, List<Pair<CatalogItem, JSONObject>>>>
        val pending: List<Pair<ContentItem, JSONObject>>
        val fingerprint: String
        synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            val storedMenu = menus[menu.id]
            // Candidates exist only for a stored curation menu, and only for items whose cached
            // entry still matches the given input. They are capped at 120.
            val candidates = if (storedMenu != null && isCurationMenu(storedMenu)) {
                items.mapNotNull { item ->
                    entries[catalogCacheKey(item)]?.takeIf { it.sameNativeCatalogMetadataInput(item) }
                }.mapNotNull { item ->
                    curationCandidate(item, menu.id)?.let { item to it }
                }.take(120)
            } else {
                emptyList()
            }
            collections = if (visibleDetails) {
                emptyList()
            } else {
                // Collection warmups are skipped for visible details; otherwise they cover
                // collections whose members still lack images.
                knownVodCollectionWarmups(candidates) { !artwork.hasImages(it) }
            }
            // Items and collection members share one budget of 120. For example, 30 members leave
            // room for at most 90 pending items, while visible details take at most 4.
            val memberCount = collections.sumOf { it.second.size }
            // Without force only items still missing artwork are requested.
            pending = candidates.filter { (item, _) ->
                force || if (visibleDetails) !artwork.hasDetails(item) else !artwork.hasImages(item)
            }.take(if (visibleDetails) 4 else 120 - memberCount)
            // The fingerprint is computed from menus sorted by id, inside the same lock as
            // candidate selection, so it describes the same menu set.
            fingerprint = catalogFingerprint(menus.toSortedMap().values.toString())
        }
        // No request is made when there is nothing to fetch.
        if (pending.isEmpty() && collections.isEmpty()) {
            return JSONObject()
        }
        // The curation call runs outside the lock so other catalog work is not blocked during
        // network I/O.
        val result = try {
            if (visibleDetails) {
                CatalogCurationClient.loadVisibleArtwork(session.accountKey, menu.id, pending.map { it.second }, fingerprint)
            } else {
                val members = collections.flatMap { it.second }.map { it.second }
                CatalogCurationClient.load(session.accountKey, menu.id, pending.map { it.second } + members, fingerprint)
            }
        } catch (e: Exception) {
            // Interruption is rethrown with the thread flag restored. Any other failure becomes an
            // empty result, but only after confirming the session is still active.
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
                throw e
            }
            requireActiveCatalogSession(session)
            JSONObject()
        }
        requireActiveCatalogSession(session)
        // The same rules used for selection are re-checked here, because entries may have changed
        // while the call ran.
        val changed = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            // Only items that are still cached unchanged and still curated take the result.
            val current = pending.mapNotNull { (item, _) ->
                entries[catalogCacheKey(item)]?.takeIf {
                    it.sameNativeCatalogMetadataInput(item) && curationCandidate(it, menu.id) != null
                }
            }
            // Members are stored only if their owning collection item is unchanged and still
            // curated.
            val members = collections.filter { (item, _) ->
                entries[catalogCacheKey(item)].sameNativeCatalogMetadataInput(item) &&
                    curationCandidate(item, menu.id) != null
            }.flatMap { it.second }.map { it.first }
            val rememberedItems = artwork.remember(current, result)
            // rememberMembers is the left operand, so it always runs; rememberedItems was computed
            // beforehand, so both stores are updated.
            artwork.rememberMembers(members, result) || rememberedItems
        }
        if (changed) {
            // Observers run outside the lock and only when something was actually stored.
            for (observer in artworkObservers) {
                // A failing observer must not break the metadata load.
                try {
                    observer()
                } catch (ignored: Throwable) {
                }
            }
        }
        return result
    }

    private fun loadCategoriesSnapshotOnce(scope: String): CatalogUiResult<List<CatalogCategory>> {
        val session = scopedSession(scope)
        val rawMenus = PlayerControlClient.navigation(P2Runtime.context)
        // The scope is recomputed after the navigation fetch; a mismatch means the selection
        // changed mid-load, so the partial result is rejected.
        if (catalogSessionScope(scope, P2Runtime.requireSelection(scope, session.epoch).service.token) != session.scope) {
            throw CatalogException("A sessao de conteudo foi atualizada durante o carregamento.", "CONTENT_SESSION_CHANGED")
        }
        val loadedMenus = rawMenus.associateBy(PlayerMenu::id)
        val snapshot = synchronized(lock) {
            requireCatalogScopeLocked(session.scope)
            // Map equality means an unchanged navigation leaves every cache intact.
            if (menus != loadedMenus) {
                val changed = changedEffectiveCatalogAccess(menus, loadedMenus)
                if (changed.isNotEmpty()) {
                    // The generation advances only when effective access changed, which
                    // invalidates warmups and snapshots taken earlier.
                    policyGeneration += 1L
                }
                menus = loadedMenus
                CatalogCurationClient.clear()
                artwork.clear()
                // Queued artwork tasks are dropped because they were built for the old menus.
                artworkExecutor.queue.clear()
                // Block keys are matched by substring against the changed group ids.
                blocks.keys.removeAll { key -> changed.any { group -> key.contains(group) } }
                // Drop origins of groups whose access changed, and entries left without any origin.
                for ((key, values) in origins) {
                    val kept = values.filter { it.group !in changed }.toSet()
                    if (kept.isEmpty()) {
                        origins.remove(key)
                        entries.remove(key)
                        continue
                    }
                    origins[key] = kept
                }
                P2Runtime.unlocked.removeAll { it in changed }
                if (changed.isNotEmpty()) {
                    // Resetting the timestamp to 0 forces the live index to be rebuilt.
                    liveIndexedAt = 0L
                }
            }
            CatalogUiSnapshot(session.scope, session.epoch, policyGeneration)
        }
        baselineWarmup.schedule(loadedMenus.values, LoadCategoriesSnapshotStep(session, snapshot, this, loadedMenus.toMutableMap()))
        // Categories follow rawMenus order; the associated map serves only comparison and lookup.
        val categories = rawMenus.map { menu ->
            CatalogCategory(
                "group:${menu.id}",
                menu.id,
                menu.title,
                "Menu principal",
                CatalogKind.GROUP,
                GroupAppearance(menu.layout, menu.accentColor, menu.identity, menu.logoId),
                menu.requiresPin,
                menu.sources.map(MenuSource::sectionId).toSet(),
            )
        }
        return CatalogUiResult(categories, snapshot)
    }

    /**
     * Chooses the parent views whose saved curation still lacks images while holding `lock`, then
     * warms each one's VOD source artwork after the lock is released.
     */
    private fun warmProfileCollectionArtwork(
        session: ScopedSession,
        views: List<CatalogItem>,
        user: String?,
    ) {
        val targets: List<Pair<ContentItem, PlayerMenu>> =
            synchronized(lock) {
                requireCatalogSnapshotLocked(session)
                val menusById = LinkedHashMap<Long, PlayerMenu>()
                // `publicCurationOrigin` records each parent's menu in `menusById`. `needsMetadata`
                // and the final `map` read it back with `getValue`, which throws if no menu was
                // stored for that parent id.
                profileCollectionArtworkParents(
                    authorized = views,
                    currentParent = VodEntryByIdLookup,
                    needsMetadata = { parent ->
                        val saved: JSONObject? = curationCandidate(parent, menusById.getValue(parent.id).id)
                        saved != null && profileCollectionArtworkMissing(parent, saved, ArtworkDetailsCheck)
                    },
                    publicCurationOrigin = WarmProfileCollectionMenu(menusById, user, this),
                ).map { parent -> parent to menusById.getValue(parent.id) }
            }
        // The session is checked again before each parent, so a session that goes stale part-way
        // through stops the remaining warm-ups.
        targets.forEach { (parent, menu) ->
            requireActiveCatalogSession(session)
            warmVodSourceArtwork(session, parent, menu)
        }
    }

    internal fun artworkForVisible(
        targets: List<VisibleArtworkTarget>,
        stillCurrent: () -> Boolean) {
        // `stillCurrent` is checked here, after the network call and again inside the final locked
        // section, so a request the caller has abandoned never writes to the artwork store.
        if (targets.isEmpty() || !stillCurrent()) return
        // At most four targets, all sharing account, snapshot and group; breaking either rule
        // makes `require` throw `IllegalArgumentException`.
        require(targets.size <= 4)
        val firstTarget = targets.first()
        require(targets.all {
            it.account == firstTarget.account &&
                it.snapshot == firstTarget.snapshot &&
                it.group == firstTarget.group
        })
        val targetSession = scopedSession(firstTarget.account)
        // A session whose scope or policy generation differs from the target's, or that has no
        // gateway token, ends the call quietly with nothing fetched.
        if (targetSession.scope != firstTarget.scope ||
            targetSession.policyGeneration != firstTarget.policy ||
            targetSession.value.gatewayToken.isNullOrBlank()) return
        val fingerprint: String
        val sideA = synchronized(lock) {
            requireCatalogSnapshotLocked(targetSession)
            // A target is kept only if its id parses as a Long, the indexed item matches its
            // identity, it has no images yet and it is a curation candidate in the group; for
            // example ids "12" and "abc" leave at most the item with id 12.
            val candidates = targets.mapNotNull { target ->
                val item = target.item.id.toLongOrNull()
                    ?.let { entries[catalogCacheKey(target.item.kind, it)] }
                    ?.takeIf { matchesNativeArtworkIdentity(target.item, it) }
                if (item == null || artwork.hasImages(item)) return@mapNotNull null
                curationCandidate(item, firstTarget.group)
                    ?.let { item to it }
            }
            // Taken in the same locked section as the candidates, so the fingerprint describes the
            // same menus the candidates were built from.
            fingerprint = catalogFingerprint(
                menus.values.toString())
            candidates
        }
        if (sideA.isEmpty() || !stillCurrent()) return
        val sideB = CatalogCurationClient.loadVisibleArtwork(
            firstTarget.account,
            firstTarget.group,
            sideA.map { it.second },
            fingerprint)
        // The session could change while the lock was released for the request, so it is checked
        // again before any result is kept.
        requireActiveCatalogSession(targetSession)
        if (!stillCurrent()) return
        val changed = synchronized(lock) {
            requireCatalogSnapshotLocked(targetSession)
            // Uses the map lookup and not the cached `item`, so an entry that was replaced or
            // renamed during the request is dropped instead of receiving the artwork.
            val current = sideA.mapNotNull { (item, _) ->
                // Re-read the indexed item so only entries that still match
                // the requested identity are remembered.
                entries[catalogCacheKey(item)]?.takeIf {
                    contentKind(it) == contentKind(item) &&
                        it.name == item.name &&
                        it.year == item.year &&
                        curationCandidate(
                            it,
                            firstTarget.group,
                        ) != null
                }
            }
            // `&&` short-circuits, so `remember` is never called once the caller is no longer
            // current.
            stillCurrent() && artwork.remember(
                current,
                sideB)
        }
        // Each observer runs inside `runCatching`, so one throwing callback does not stop the rest
        // from being notified.
        if (changed) artworkObservers.forEach { notify ->
            runCatching { notify() }
        }
    }

    fun loadEpisodeArtwork(
        token: String,
        item: CatalogItem,
        details: SeriesDetails,
        requestedSeason: Int,
    ): SeriesDetails {
        // The selection is captured before any work and compared by `requireSelection` after the
        // network call.
        val selection = P2Runtime.selectionIdentity(token)
        val session = scopedSession(token)
        val episodeRequest = episodeArtworkCandidates(
            details,
            requestedSeason)
        if (episodeRequest.isEmpty() ||
            details.id != item.id ||
            item.kind != "series") return details
        // `synchronized` is inline, so each `return details` inside it returns from the whole
        // function and leaves the details unchanged.
        val resolved = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            val itemId = item.id.toLongOrNull()
                ?: return details
            val indexed =
                entries[catalogCacheKey("series", itemId)]
                    ?: return details
            if (contentKind(indexed) != "series" ||
                indexed.restricted ||
                indexed.name != item.title ||
                indexed.year != item.providerYear
            ) return details
            // Rebuilds the episode request from the indexed seasons and compares string forms, so
            // artwork is only asked for episodes the index itself knows for this season.
            val iOsCandidates =
                episodeArtworkCandidates(SeriesDetails(
                    item.id,
                    item.title,
                    seasons(indexed),
                ), requestedSeason)
            if (iOsCandidates.map { it.toString() } !=
                episodeRequest.map { it.toString() }
            ) return details
            // Picks the first menu reachable through an origin with empty access in which the item
            // is a curation candidate.
            val menu = origins[catalogCacheKey(indexed)]
                .orEmpty()
                .asSequence()
                .filter { it.access.isEmpty() }
                .mapNotNull { menus[it.group] }
                .firstOrNull {
                    curationCandidate(indexed, it.id) != null
                } ?: return details
            val candidate = curationCandidate(indexed, menu.id)
                ?: return details
            Triple(indexed, menu, candidate)
        }
        // A second locked section, so the snapshot is required again before the fingerprint is
        // read.
        val fingerprint = synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            catalogFingerprint(menus.values.toString())
        }
        val episodes = CatalogCurationClient.loadEpisodeArtwork(
            token,
            resolved.second.id,
            resolved.third,
            episodeRequest,
            fingerprint)
        P2Runtime.requireSelection(token, selection)
        requireActiveCatalogSession(session)
        return synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            // Re-read native metadata before accepting artwork.
            val nativeCurrent =
                entries[catalogCacheKey(resolved.first)]
            // If the native metadata changed during the request or the item lost its curation
            // candidate, the episode artwork is discarded.
            if (!nativeCurrent.sameNativeCatalogMetadataInput(
                    resolved.first) ||
                curationCandidate(
                    resolved.first,
                    resolved.second.id,
                ) == null
            ) return details
            mergeEpisodeArtwork(
                details,
                requestedSeason,
                episodes)
        }
    }

    internal fun loadHeroTrailers(
        token: String,
        home: GroupHome,
        items: List<CatalogItem>,
        snapshot: CatalogUiSnapshot?,
    ): HeroTrailerBatchResult {
        // Recorded count is capped at five; seven items record 5, an empty list records 0.
        val requested = items.size.coerceIn(0, 5)
        val eligible = eligibleHeroTrailerSelection(home, items)
        if (!eligible) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.INELIGIBLE)
            return HeroTrailerBatchResult()
        }
        if (!uiSnapshotMatches(token, snapshot)) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SNAPSHOT_STALE)
            return HeroTrailerBatchResult()
        }
        // Every exception is rethrown after a `SESSION_UNAVAILABLE` or `TRANSPORT_FAILED` record,
        // so callers still see the failure.
        val session = try {
            scopedSession(token)
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SESSION_UNAVAILABLE)
            throw caught
        }
        if (session.value.gatewayToken.isNullOrBlank()) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.GATEWAY_UNAVAILABLE)
            return HeroTrailerBatchResult()
        }
        // All or nothing: if the group's menu is missing or is not a curation menu, or any item
        // fails its lookup, the result is null; three items with one non-numeric id give two
        // candidates, `takeIf` fails and the status is `REQUEST_INVALID`.
        val curationItems = try {
            synchronized(lock) {
                requireCatalogSnapshotLocked(session)
                // Only a curation menu of the visible group qualifies.
                val menu = menus[home.groupId]
                    ?: return@synchronized null
                if (!isCurationMenu(menu)) return@synchronized null
                items.mapNotNull { summary ->
                    val itemId = summary.id.toLongOrNull()
                        ?: return@mapNotNull null
                    val current = entries[
                        catalogCacheKey(summary.kind, itemId)]
                        ?: return@mapNotNull null
                    if (contentKind(current) != summary.kind ||
                        !matchesNativeArtworkIdentity(summary, current)) {
                        return@mapNotNull null
                    }
                    curationCandidate(current, menu.id)
                }.takeIf { it.size == items.size }
                    ?.toList()
            }
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SESSION_UNAVAILABLE)
            throw caught
        }
        if (curationItems == null) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.REQUEST_INVALID)
            return HeroTrailerBatchResult()
        }
        val body = JSONObject()
            .put("groupId", home.groupId)
            .put("items", JSONArray(curationItems))
        // The request body is limited to 8,000 UTF-8 bytes; larger bodies are rejected before any
        // network use.
        if (body.toString().toByteArray(
                Charsets.UTF_8).size > 8_000) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.REQUEST_INVALID)
            return HeroTrailerBatchResult()
        }
        try {
            requireActiveCatalogSession(session)
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SESSION_UNAVAILABLE)
            throw caught
        }
        // `REQUESTED` is recorded before the transport call, and every later record carries
        // `networkStarted = true`.
        recordHeroTrailerBatch(
            eligible,
            requested,
            HeroTrailerBatchStatus.REQUESTED,
            networkStarted = true)
        val response = try {
            ScopedHttpTransport.forContext(P2Runtime.context)
                .request(
                    "${"https://catalog-gateway.example"
                        .trimEnd('/')}/v1/catalog/hero-trailers",
                    ScopedDnsPolicy.gateway(),
                    "POST",
                    mapOf("Authorization" to
                        "Bearer ${session.value.gatewayToken}"),
                    body,
                    ScopedHttpLimits(
                        2_000,
                        3_000,
                        5_000,
                        8_000,
                        8_000))
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.TRANSPORT_FAILED,
                networkStarted = true)
            throw caught
        }
        // As in the other methods, the session is checked again once the response arrives.
        try {
            requireActiveCatalogSession(session)
        } catch (caught: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SESSION_UNAVAILABLE,
                networkStarted = true)
            throw caught
        }
        if (response.status !in 200..299) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.HTTP_REJECTED,
                networkStarted = true)
            return HeroTrailerBatchResult()
        }
        // The UI snapshot is compared both before and after the request, so trailers for a screen
        // that has since changed are dropped.
        if (!uiSnapshotMatches(token, snapshot)) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.SNAPSHOT_STALE,
                networkStarted = true)
            return HeroTrailerBatchResult()
        }
        val parsed = try {
            JSONObject(response.text)
        } catch (_: Exception) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.RESPONSE_INVALID,
                networkStarted = true)
            return HeroTrailerBatchResult()
        }
        val trailerArray =
            parsed.optJSONArray("trailers")
        // A missing `trailers` array or one with more than five entries counts as
        // `RESPONSE_INVALID` before any parsing of entries.
        if (trailerArray == null ||
            trailerArray.length() > 5) {
            recordHeroTrailerBatch(
                eligible,
                requested,
                HeroTrailerBatchStatus.RESPONSE_INVALID,
                networkStarted = true)
            return HeroTrailerBatchResult()
        }
        val trailers = parseHeroTrailerResponse(
            parsed,
            items,
        )
        recordHeroTrailerBatch(
            eligible,
            requested,
            if (trailers.isEmpty())
                HeroTrailerBatchStatus.EMPTY
            else
                HeroTrailerBatchStatus.READY,
            networkStarted = true,
            trailersReturned = trailers.size)
        // The second argument is true when fewer trailers came back than items were sent; four
        // items and three trailers give true.
        return HeroTrailerBatchResult(
            trailers,
            trailers.size < items.size,
            true)
    }

    /**
     * Logs one `hero_trailer_batch` event. The `requested` field tells whether the request went
     * out, so it follows [networkStarted]; [requested] is the number of items asked for.
     */
    private fun recordHeroTrailerBatch(
        eligible: Boolean,
        requested: Int,
        status: HeroTrailerBatchStatus,
        networkStarted: Boolean = false,
        trailersReturned: Int = 0,
    ) {
        DiagnosticLog.record(
            "info",
            "hero_trailer_batch",
            heroTrailerBatchDetails(eligible, networkStarted, requested, status, trailersReturned),
        )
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
                    .filter(PublicCatalogOrigin)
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
        requireActiveCatalogSession(session)
        val baseItem = convert(content, liveSource = selectedVodSource)
        val result = if (
            item.kind == "vod" &&
            selectedVodSource == null &&
            requiresVodSourceSelection(content)
        ) {
            // Variants are built only for vod with no chosen source that still needs a selection.
            // Each variant is converted with exactly one source.
            val variants = selectableVodSources(content).map { source ->
                convert(content, liveSource = source)
            }
            baseItem.copy(vodOptions = variants, vodSelectionRequired = true)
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
        // As the home opens them: a PIN menu's tiles once its PIN was given, another protected
        // tile once its own was.
        if (menu.requiresPin && "group:${menu.id}" !in P2Runtime.unlocked ||
            !menu.requiresPin && tile.requiresPin && "source:${tile.id}" !in P2Runtime.unlocked
        ) {
            throw CatalogException("Confirme o PIN para abrir este menu.", "MENU_ACCESS_CHANGED")
        }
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
        sourceItems.forEach { item -> remember(session, item, tile.id, menu, tile.requiresPin) }
        warmArtworkMetadata(session, menu, sourceItems)
        val result = CatalogPage(
            items = sourceItems.flatMap { liveVariants(it, false) },
            page = page,
            hasMore = block.href.isNotBlank() && providerItems.size >= 50,
        )
        requireActiveCatalogSession(session)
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
            account = token,
            path = "/v1/catalog/trailer",
            body = requestBody,
            selectionId = protectedNamespace,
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
            type = trailer.optString("provider"),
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
        if (!isCurationMenu(menu)) return SearchSuggestionResult(emptyList())
        if (session.value.gatewayToken.isBlank()) return SearchSuggestionResult(emptyList(), true)
        val historyScope = SearchSuggestionScope(token, protectedNamespace, groupId, kinds)
        // A failed history read falls back to no history rather than failing.
        val history = runCatching { SearchSuggestionStore.read(historyScope) }.getOrDefault(emptyList())
        // State shared by the lookup hint resolution below.
        val resolveState = Ref.ObjectRef<CatalogLookupBudget?>()
        // These are passed into every trendingContentResolve call, so each hint sees the searches
        // and counts left by earlier hints.
        val searchResults = LinkedHashMap<String, List<ContentBlock>>()
        val searchedItems = Ref.BooleanRef()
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
            account = token,
            path = "/v1/discovery/trending-searches",
            body = requestBody,
            selectionId = protectedNamespace,
        )
        trendingContentCheckCurrent(stillCurrent, token, protectedNamespace, session)
        val orderedItems = rawResponse.optJSONArray("items") ?: throw CatalogException(
            "Sugestoes indisponiveis no momento.",
        )
        // At most 8 lookup hints are taken, and only those allowed for this session, menu and
        // kinds survive.
        val lookupItems = searchSuggestionHints(rawResponse.optJSONArray("lookup"), 8)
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
                    this@CatalogApiClient,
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
                    trendingContentCurrentHint(session, this@CatalogApiClient, groupId, hint)?.let(::add)
                }
            }
        }
        // Snapshot entries come first and win duplicates. For example, 3 snapshot entries plus 4
        // resolved entries sharing one key give 6 distinct entries, cut to 5.
        val merged = (snapshot + resolved).distinctBy { candidateKey(it.id, it.kind) }.take(5)
        // The result is exhausted when fewer hints resolved than were available, capped at 5. With
        // 7 allowed hints and 4 resolved, 4 < 5 gives true. With 3 hints and 3 resolved, it gives
        // false.
        return SearchSuggestionResult(merged, resolved.size < minOf(lookupItems.size, 5))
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

    // Builds the artwork curation payload for a cached VOD or series item.
    private fun curationCandidate(
        item: ContentItem,
        category: String?,
        publishedMenus: Map<String, PlayerMenu>,
        categoryIds: List<String>
    ): JSONObject? {
        // Rejects restricted items, kinds other than vod or series, and ids that are not 1 to 16
        // ASCII digits. For example, id 123 passes, while "12a" or a 17-digit id returns null.
        if (
            item.restricted ||
            contentKind(item) !in setOf("vod", "series") ||
            !item.id.toString().matches(Regex("[0-9]{1,16}"))
        ) {
            return null
        }
        // Only a category whose published menu passes isCurationMenu qualifies. A missing category
        // or a non-curation menu yields null.
        val menu = publishedMenus[category]
            ?.takeIf(::isCurationMenu)
            ?: return null
        // Series items get section 4000; the only other kind that reaches this line, vod, gets
        // 3000.
        val sectionId =
            if (contentKind(item) == "series") 4_000 else 3_000
        val categoryId = artworkCategoryForItem(item, menu, publishedMenus.values, categoryIds)
            ?: return null
        // Characters below code 32 are dropped before trimming and cutting to 200 characters. A
        // name that ends up blank aborts the whole candidate through the non-local return.
        val name = item.name
            .filter { it.code >= 32 }
            .trim()
            .take(200)
            .ifBlank { return null }
        return JSONObject()
            .put("id", item.id.toString())
            .put("kind", contentKind(item))
            .put("name", name)
            .put("sectionId", sectionId)
            .put("categoryId", categoryId)
            .apply {
                // The year key is written only for values in 1900..2099 and is left out otherwise.
                item.year
                    ?.takeIf { it in 1900..2099 }
                    ?.let { put("year", it) }
            }
    }

    /**
     * Builds a curation payload for an item picked from search, optionally narrowed to the one VOD
     * source named in the id.
     */
    private fun searchSelectionCandidate(
        itemId: String,
        kind: String,
        category: String?
    ): JSONObject? {
        val identity = parseCatalogItemIdentity(itemId) ?: return null
        val item = entries[catalogCacheKey(kind, identity.contentId)] ?: return null
        val candidate = curationCandidate(item, category) ?: return null
        // Without a source id, the item-level candidate is returned. With one, only vod may go on,
        // and the id must match one of selectableVodSources, or the result is null.
        val sourceId = identity.sourceId ?: return candidate
        if (kind != "vod") return null
        val source = selectableVodSources(item).firstOrNull { it.id == sourceId }
            ?: return null
        // The source-level payload carries the item's cleaned name as parentName.
        return vodSourceMetadataCandidate(item, source, candidate)
            ?.put("parentName", candidate.getString("name"))
    }

    // An item is accessible when it is cached and at least one origin has all its access locks unlocked.
    private fun accessibleItem(
        profileState: ProfileCatalogStateSnapshot,
        itemId: Long,
        kind: String
    ): Boolean {
        // Unknown kinds never count as accessible.
        if (kind !in setOf("live", "vod", "series")) return false
        val key = catalogCacheKey(kind, itemId)
        // Needs a cached entry and at least one origin whose locks are all unlocked. An origin
        // with no locks passes, because all() is true on an empty list. A key with no origins
        // fails.
        return profileState.entries.containsKey(key) &&
            profileState.origins[key].orEmpty().any { origin ->
                origin.access.all(profileState.unlocked::contains)
            }
    }

    private fun cached(
        profileState: ProfileCatalogStateSnapshot,
        itemId: String,
        kind: String
    ): CatalogItem? {
        if (kind !in setOf("live", "vod", "series")) return null
        val identity = parseCatalogItemIdentity(itemId) ?: return null
        val item = profileState.entries[catalogCacheKey(kind, identity.contentId)]
            ?: return null
        val selectedSourceId = identity.sourceId
        // For vod, the choice is limited to selectableVodSources; other kinds search all their
        // sources. An unmatched source id makes the whole lookup return null instead of falling
        // back to the plain item.
        val selectedSource = if (selectedSourceId == null) {
            null
        } else {
            val playbackSources =
                if (contentKind(item) == "vod") {
                    selectableVodSources(item)
                } else {
                    item.sources
                }
            playbackSources
                .firstOrNull { it.id == selectedSourceId }
                ?: return null
        }
        return convert(
            item, liveSource = selectedSource
        )
    }

    internal fun cachedProviderPage(
        session: ScopedSession,
        url: String,
        page: Int
    ): List<ContentItem>? {
        requireActiveCatalogSession(session)
        // Only reads a value already cached, with no load. The key format and the page floor of 1
        // mirror providerPage, so page 0 and page 1 share an entry.
        return providerPageCache.peek(
            "${session.scope}:page:${page.coerceAtLeast(1)}:${catalogFingerprint(url)}"
        ).also { requireActiveCatalogSession(session) }
    }

    private fun changed(
        profileState: ProfileCatalogStateSnapshot,
        session: ScopedSession,
        affectedKeys: Set<CatalogCacheKey>
    ): Boolean = synchronized(lock) {
        // Compares under the shared lock, after requireCatalogSnapshotLocked accepts the session.
        requireCatalogSnapshotLocked(session)
        affectedKeys.any { key ->
            profileState.entries[key] != entries[key] ||
                origins[key].orEmpty()
                    .mapTo(LinkedHashSet()) {
                        ProfileCatalogOriginSnapshot(it.group, it.access.toSet(), it.tile)
                    } != profileState.origins[key].orEmpty()
        }
    }

    private fun details(
        profileId: String,
        itemId: String,
        kind: String,
        timeoutMs: Int? = null
    ): ContentItem {
        val session = scopedSession(profileId)
        val profileState = session.value
        val identity = parseCatalogItemIdentity(itemId) ?: throw CatalogException(
            "Conteudo invalido."
        )
        // The key uses only the content id, so ids that name a source share the item's entry.
        val key = catalogCacheKey(kind, identity.contentId)
        val cached = entries[key] ?: throw CatalogException(
            "Reabra a categoria para carregar o conteudo."
        )
        // Details are fetched only for items already listed and unlocked. Otherwise the user is
        // asked to reopen the category.
        if (!accessibleItem(cached.id, kind)) {
            throw CatalogException("Abra a categoria deste conteudo e confirme o PIN, se solicitado.")
        }
        // Provider text and JSON requests go through the profile's service and carry the optional
        // timeoutMs.
        val detail = resolveProviderCatalogDetails(cached) { known ->
            P2Runtime.api.loadDetails(profileState, known, timeoutMs)
        }
        // A detail of a different kind is rejected and leaves the cache unchanged.
        if (contentKind(detail) != contentKind(cached)) {
            throw CatalogException("Resposta de conteudo invalida.")
        }
        // If details reveal a restriction the listed entry lacked, the item and its origins are
        // dropped under the lock. It must then be listed again through its category.
        if (detail.restricted && !cached.restricted) {
            synchronized(lock) {
                requireCatalogSnapshotLocked(session)
                entries.remove(key)
                origins.remove(key)
            }
            throw CatalogException("Este conteudo passou a ser protegido. Abra novamente a categoria.")
        }
        val item = detail
        // Stage is "list" when the resolver returned the cached instance itself, checked by
        // identity. Up to 20 source ids are logged, along with whether the requested source id
        // matched a playback address.
        if (cached.type.lowercase(Locale.ROOT) in setOf("live", "channel", "movie", "vod")) {
            DiagnosticLog.record("info", "provider_sources_contract", JSONObject()
                .put("stage", if (item === cached) "list" else "detail")
                .put("contentId", item.id)
                .put("sourceCount", item.sources.size)
                .put("sourceIds", JSONArray(item.sources.take(20).map { it.id }))
                .put("matchedSelection", selectPlaybackAddress(item, identity.sourceId) != null))
        }
        // The snapshot is re-checked before the write, so an entry fetched for a session that
        // failed the check is not stored.
        synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            entries[key] = item
        }
        return item
    }

    private fun enrichLiveEpg(profileId: String, source: ContentItem, item: CatalogItem): CatalogItem {
        val session = scopedSession(profileId)
        // With no EPG URL the item is returned unchanged. A load failure is logged and also
        // returns the plain item, so missing EPG never fails the call.
        if (session.value.service.epgsUrl.isBlank()) return item
        val programs: List<ProviderEpgProgram> = try {
            providerEpg(session)
        } catch (error: Exception) {
            DiagnosticLog.error("live_epg_load_failed", error)
            return item
        }
        // The scope is checked again after the possibly slow EPG load, before enriching.
        requireCatalogScope(session.scope)
        return enrichCatalogItemWithProviderEpg(item, source, programs)
    }

    private fun menu(category: String?): PlayerMenu =
        menus[category] ?: throw CatalogException("Menu nao publicado. Atualize o catalogo.")

    internal fun providerBlocks(
        session: ScopedSession,
        scope: Int,
        timeoutMs: Int? = null
    ): List<ContentBlock> {
        requireActiveCatalogSession(session)
        val url = session.value.service.blockUrl(scope)
        // A blank block URL returns an empty list without touching the cache.
        if (url.isBlank()) return emptyList()
        val key = "${session.scope}:blocks:$scope:${catalogFingerprint(url)}"
        val loader = CatalogProviderBlocksLoader(url, session, timeoutMs)
        // With a timeoutMs, the wait limit is that value clamped to 1..12000 and then
        // doubled. For example, 7 gives 14 and 50000 gives 24000. Without it, plain get is used.
        return (
            if (timeoutMs != null) {
                providerBlocksCache.getWithWaitLimit(
                    key,
                    timeoutMs.coerceIn(1, 12_000) * 2L,
                    loader
                )
            } else {
                providerBlocksCache.get(key, loader)
            }
            ).also {
            requireActiveCatalogSession(session)
        }
    }

    internal fun providerPage(
        session: ScopedSession,
        url: String,
        pageNumber: Int,
        stable: Boolean = false,
        timeoutMs: Int? = null
    ): List<ContentItem> {
        requireActiveCatalogSession(session)
        val safePage = pageNumber.coerceAtLeast(1)
        val key = "${session.scope}:page:$safePage:${catalogFingerprint(url)}"
        // The loader receives the floored page, so the cached value matches its key.
        val loader = CatalogProviderPageLoader(url, session, safePage, stable, timeoutMs)
        return (
            if (timeoutMs != null) {
                providerPageCache.getWithWaitLimit(
                    key,
                    timeoutMs.coerceIn(1, 12_000) * 2L,
                    loader
                )
            } else {
                providerPageCache.get(key, loader)
            }
            ).also {
            requireActiveCatalogSession(session)
        }
    }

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
    private fun resolveRecording(cookie: String, opaqueId: String): String {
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
    private fun scopedSession(cookie: String): ScopedSession {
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
        protectedBlocks: MutableMap<String, List<ContentBlock>>? = null,
        stillCurrent: () -> Boolean = { true },
        cancelSearch: ((Exception) -> Unit)? = null,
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
                matchedKeys += catalogCacheKey(item)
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
                query = type,
                cachedPage = CachedContinuationPage(stillCurrent, session, this@CatalogApiClient),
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
                    val items = providerPage(session, candidate.block.href, pageNumber = 1, timeoutMs = remainingMs)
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
            val storedBlocks = searchProviderAllowedStoredPublicBlocks(session, menu, sectionId)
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
    internal fun warmEpisodeSnapshots(scoped: ScopedSession, group: PlayerMenu, items: List<ContentItem>) {
        if (isCurationMenu(group) && items.isNotEmpty() && !scoped.value.service.searchIdUrl.isBlank()) {
            // Work queued under an older generation is skipped once a newer one starts.
            val generation = episodeWorkGeneration.get()
            episodeExecutor.execute { warmEpisodeSnapshotsTask(scoped, generation, this, items, group) }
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
            artworkExecutor.execute { warmVodSourceArtworkTask(scoped, force, this, group, item) }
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

    internal fun continueWatchingForHome(
        key: String,
        uiSnapshot: CatalogUiSnapshot?,
        home: GroupHome,
        history: List<ContinueWatchingEntry>,
    ): List<ContinueWatchingEntry> {
        // A stale UI snapshot returns empty without taking the lock.
        if (!uiSnapshotMatches(key, uiSnapshot)) return emptyList()
        return synchronized(lock) {
            // Empty unless the snapshot's scope and revision still equal catalogScope and
            // policyGeneration and a menu is published for home.groupId.
            val menu =
                uiSnapshot
                    ?.takeIf { catalogSnapshotMatches(it.scope, catalogScope, it.revision, policyGeneration) }
                    ?.let { menus[home.groupId] }
                    ?: return@synchronized emptyList()

            history.mapNotNull { entry ->
                val identity = parseCatalogItemIdentity(entry.item.id)
                // An unparseable id yields no key, so source is null and placement is false.
                val cacheKey = identity?.let { catalogCacheKey(entry.item.kind, it.contentId) }
                val source = cacheKey?.let { entries[it] }
                // Every condition must hold, and && stops at the first failure. Only origins
                // without access requirements are passed, so a PIN-gated placement alone cannot
                // authorize the entry.
                val placement =
                    source != null &&
                        !source.restricted &&
                        contentKind(source) == entry.item.kind &&
                        accessibleItem(source.id, entry.item.kind) &&
                        cached(entry.item.id, entry.item.kind) != null &&
                        continueWatchingMenuAllows(
                            entry.item.kind,
                            menu,
                            menus.values,
                            origins[catalogCacheKey(source)].orEmpty().filter { it.access.isEmpty() }.map { it.tile },
                            editorialLibraryUsesGlobalKindScope(home),
                        )

                // Entries whose rehydrated item comes back null are dropped; otherwise the item is
                // passed to entry.copy.
                authorizedRehydratedItem(entry.item, cached(entry.item.id, entry.item.kind), placement)
                    ?.let(entry::copy)
            }
        }
    }
    @Throws(JSONException::class)
    internal fun currentSearchSuggestions(
        token: String,
        groupId: String,
        launchGeneration: Long,
        items: List<CatalogItem>,
    ): List<CatalogItem> {
        // Validates the token and launch generation before any lookup.
        P2Runtime.requireSelection(token, launchGeneration)
        val session = scopedSession(token)
        synchronized(lock) {
            requireCatalogSnapshotLocked(session)
            // Only the first five results are considered, so eight results give at most five
            // suggestions.
            return items.take(5).mapNotNull { result ->
                val candidate =
                    searchSelectionCandidate(
                        result.id,
                        result.kind,
                        groupId,
                    ) ?: return@mapNotNull null
                val hint = searchSuggestionHint(candidate) ?: return@mapNotNull null
                // The trimmed title must equal hint.name exactly, e.g. " Foo " matches "Foo". A
                // parent title is checked only when the hint has a parentName.
                val placement =
                    result.title.trim() == hint.name &&
                        (hint.parentName == null ||
                            result.parentTitle?.trim() == hint.parentName)

                if (placement) {
                    authorizedSearchSuggestion(hint, cached(result.id, result.kind), candidate)
                } else {
                    null
                }
            }
        }
    }
    fun loadCategories(token: String): List<CatalogCategory> {
        return loadCategoriesSnapshot(token).value
    }
    internal fun loadCategoriesSnapshot(
        token: String,
    ): CatalogUiResult<List<CatalogCategory>> {
        // Retries once when the content session changed during the load.
        return try {
            loadCategoriesSnapshotOnce(token)
        } catch (first: CatalogException) {
            // Any other code is rethrown; a second CONTENT_SESSION_CHANGED from the retry
            // propagates to the caller.
            if (first.code != "CONTENT_SESSION_CHANGED") throw first
            loadCategoriesSnapshotOnce(token) }
    }
    @Throws(CatalogException::class)
    fun loadChannelRecordings(
        token: String,
        channel: CatalogItem,
    ): List<CatalogRecording> {
        // Only live channels have recordings; other kinds fail before any fetch.
        if (channel.kind != "live") throw CatalogException("Selecione um canal ao vivo.")
        val session = scopedSession(token)
        val detail = details(token, channel.id, "live")
        val providerEpg = providerEpg(session)
        // The EPG request can outlast the session, so the session is checked before its result is
        // used.
        requireActiveCatalogSession(session)
        // Re-check access after the provider EPG request.
        if (!accessibleItem(detail.id, "live")) {
            throw CatalogException("Conteudo protegido.")
        }
        // Each recorded program becomes one recording, built from the same detail and its
        // conversion.
        return recordedChannelPrograms(detail, providerEpg, System.currentTimeMillis())
            .map { program ->
                catalogRecording(convert(detail), detail, program)
            }
    }
    internal fun loadCompleteSupportLiveBlocks(
        token: String,
        initialBlocks: List<ContentBlock>,
        policy: SupportLivePolicy,
        limit: Int,
        deadline: SupportCollectionDeadline,
    ): List<ContentBlock> {
        // Both fetchers close over this one session, so every page and block comes from the same
        // session.
        val session = scopedSession(token)
        return collectSupportLiveBlocks(
            initialBlocks,
            policy,
            limit,
            { address, page -> providerPage(session, address, page) },
            { requireActiveCatalogSession(session) },
            deadline,
        )
    }
    internal fun loadHome(
        token: String,
        category: CatalogCategory,
    ): GroupHome {
        return loadHomeSnapshot(token, category).value
    }
    internal fun loadHomeSnapshot(
        token: String,
        category: CatalogCategory,
        onPublication: ((CatalogUiResult<GroupHome>, Boolean) -> Unit)? = null,
    ): CatalogUiResult<GroupHome> {
        // Captures the service token now; a recoverable failure refreshes the content session that
        // used it before the one retry.
        val expectedSession = P2Runtime.requireSession(token).service.token
        return loadCatalogHomeWithSingleSessionRecovery(
            category,
            { target -> loadHomeOnce(token, target as CatalogCategory, onPublication) },
            ContentSessionRefresh(token, expectedSession),
            { loadCategories(token) },
        )
    }
    @Throws(CatalogException::class)
    fun loadItems(token: String, category: CatalogCategory, tile: CatalogTile, pageNumber: Int): CatalogPage {
        return loadItemsSnapshot(token, category, tile, pageNumber).value
    }
    fun loadLiveItem(
        token: String,
        itemId: String,
        includeEpg: Boolean,
    ): CatalogItem {
        // An unparseable id fails before any fetch.
        val identity = parseCatalogItemIdentity(itemId) ?: throw CatalogException("Canal invalido.")
        if (!accessibleItem(identity.contentId, "live")) {
            // A placeholder item is rehydrated so the channel becomes accessible before details
            // are requested.
            rehydrateProfileItems(
                token,
                listOf(
                    CatalogItem(itemId, "live", "", "Canal", "", ""),
                ),
            )
        }
        val detail = details(token, itemId, "live")
        // When the id names a source, that source must still exist in the detail. Without one,
        // source is null and convert gets no source.
        val source =
            identity.sourceId?.let { sourceId ->
                detail.sources.firstOrNull { it.id == sourceId }
                    ?: throw CatalogException("O sinal selecionado nao esta mais disponivel.")
            }
        val fresh = convert(detail, liveSource = source)
        return if (includeEpg) enrichLiveEpg(token, detail, fresh) else fresh
    }
    @Throws(CatalogException::class)
    fun loadLiveVariants(
        token: String,
        item: CatalogItem,
    ): List<CatalogItem> {
        val identity = parseCatalogItemIdentity(item.id) ?: throw CatalogException("Canal invalido.")
        val detail = details(token, item.id, "live")
        return liveVariants(detail, true)
            .let { variants ->
                if (identity.sourceId == null) {
                    variants
                } else {
                    // The variant for the selected source comes first.
                    variants.sortedWith(CatalogApiClientLoadLiveVariantsComparator(identity))
                }
            }
    }
    @Throws(CatalogException::class)
    fun loadRecordedChannels(
        token: String,
        groupId: String,
        isCurrent: () -> Boolean,
    ): List<CatalogItem> {
        val session = scopedSession(token)
        // checkCurrent runs between every slow step so a superseded request stops early.
        checkCurrent(isCurrent, session)
        val currentMenus =
            synchronized(lock) {
                requireCatalogSnapshotLocked(session)
                menus.values.toList()
            }
        val group = currentMenus.firstOrNull { it.id == groupId }
            ?: throw CatalogException("Menu nao publicado. Atualize o catalogo.")
        // PIN unlocks are looked up under the key "group:<id>".
        if (group.requiresPin && !P2Runtime.unlocked.contains("group:${group.id}")) {
            throw CatalogException("Confirme o PIN para abrir este menu.", "MENU_ACCESS_CHANGED")
        }
        // Returns empty when no effective source of the group has section 2000, the same section
        // whose blocks are fetched below.
        if (effectiveCatalogSources(group, currentMenus).none { it.sectionId == 2000 }) return emptyList()
        checkCurrent(isCurrent, session)
        val providerEpg = providerEpg(session)
        checkCurrent(isCurrent, session)
        val discovered =
            discoverRecordedChannelEntries(
                group = group,
                menus = currentMenus,
                unlocked = P2Runtime.unlocked.toSet(),
                programs = providerEpg,
                nowMs = System.currentTimeMillis(),
                loadBlocks = { providerBlocks(session, 2000) },
                loadPage = { tile, page -> providerPage(session, tile, page) },
                checkCurrent = RecordedChannelsCurrentCheck(isCurrent, session),
            )
        checkCurrent(isCurrent, session)
        val availability = RecordedChannelAvailability(providerEpg, System.currentTimeMillis())
        // Discovered entries are remembered and read back under one lock, so no other locked read
        // sees a partial state.
        synchronized(lock) {
            checkCurrent(isCurrent, session)
            // remember stores each entry with its tile, group and PIN requirement, which the
            // origin filter below then reads.
            discovered.forEach { entry ->
                remember(session, entry.native, entry.tileId, group, entry.requiresPin)
            }
            // distinct removes channels found through several tiles. The title-then-id sort makes
            // equal titles order deterministically.
            return discovered
                .asSequence()
                .map { catalogCacheKey(it.native) }
                .distinct()
                .mapNotNull { key ->
                    entries[key]
                        ?.takeIf(availability::includes)
                        ?.takeIf {
                            // The origin must belong to this group with every access key unlocked;
                            // an empty access list passes.
                            origins[key].orEmpty().any { origin ->
                                origin.group == groupId && origin.access.all(P2Runtime.unlocked::contains)
                            }
                        }
                }.sortedWith(compareBy<ContentItem>(RecordedChannelNameKey, RecordedChannelIdKey))
                .map { convert(it) }
                .toList()
        }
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

    internal fun loadSportsFixtures(token: String, date: String, sport: String): List<SportsFixture> {
        // The returned session is not used; the call only validates the token.
        session(token)
        val fixtures = PlayerData.get(
            P2Runtime.context,
            "/v1/sports/fixtures?date=$date&sport=$sport"
        ).optJSONArray("fixtures") ?: return emptyList()
        // The optJSONObject call yields null for an element that is not an object, and mapNotNull
        // drops it together with any fixture that parseFixture rejects.
        return (0 until fixtures.length()).mapNotNull { index ->
            fixtures.optJSONObject(index)?.let { parseFixture(it) }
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
        requireActiveCatalogSession(session)
        val response = CatalogCurationClient.request(
            token,
            "/v1/discovery/search-selection",
            JSONObject().put("groupId", groupId).put("itemId", item.id)
                .put("kind", item.kind).put("candidate", candidate),
            selectionId = selection
        )
        P2Runtime.requireSelection(token, selection)
        requireActiveCatalogSession(session)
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
        val searchedLibraryTitles = mutableMapOf<String, List<ContentBlock>>()
        // Only the first items of the request may trigger provider library searches.
        val maxLibrarySearches = 12
        val repairedAll = requestedItems.mapIndexedNotNull { itemIndex, item ->
            val identity = parseCatalogItemIdentity(item.id) ?: return@mapIndexedNotNull null
            val fallbackTitle = profileCatalogLookupTitle(item).orEmpty().trim()
            requireActiveCatalogSession(session)
            // A library search is attempted only for unauthorized vod or series items among the
            // first 12 (index 0 to 11), while the budget lasts, and with a lookup title of at
            // least two characters.
            if (
                !rehydrateProfileItemsAuthorizedForRequest(groupId, this, snapshot, force, item) &&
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
                            session = session,
                            menu = target,
                            type = fallbackTitle,
                            pageUrl = item.kind,
                            budget = budget,
                            protectedBlocks = searchedLibraryTitles
                        )
                    } catch (error: Exception) {
                        // An interrupt restores the thread's flag and propagates, and a 401
                        // propagates as well. Any other failure stops searching further targets
                        // for this item only.
                        if (error is InterruptedException) {
                            Thread.currentThread().interrupt()
                            throw error
                        }
                        requireActiveCatalogSession(session)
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
                    if (rehydrateProfileItemsAuthorizedForRequest(groupId, this, snapshot, force, item)) break
                }
            }
            // A detail fetch is made for an authorized vod or live item that has a source id but
            // no cached entry. If the budget has no time left, the item is dropped from the
            // result.
            if (
                item.kind in setOf("vod", "live") && identity.sourceId != null &&
                rehydrateProfileItemsAuthorizedForRequest(groupId, this, snapshot, force, item) &&
                cached(snapshot, item.id, item.kind) == null
            ) {
                val timeoutMs = budget.nextTimeoutMs() ?: return@mapIndexedNotNull null
                try {
                    details(token, item.id, item.kind, timeoutMs)
                } catch (error: Exception) {
                    if (error is InterruptedException) throw error
                    requireActiveCatalogSession(session)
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
                rehydrateProfileItemsAuthorizedForRequest(groupId, this, snapshot, force, item)
            )
        }
        // The session is checked once more so that artwork is not warmed for a catalog that was
        // switched during the loop.
        requireActiveCatalogSession(session)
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
        requireActiveCatalogSession(session)
    }

    internal fun search(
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
            session = session,
            menu = menu(groupId),
            type = searchQuery,
            pageUrl = kinds,
            budget = CatalogLookupBudget(
                milliseconds = 12_000L,
                maximumRequests = 6,
                maximumRequestMs = 3_000L
            ),
            stillCurrent = stillCurrent,
            cancelSearch = { failure -> searchFailure = failure }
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
                    (kinds.isBlank() || kinds.split(',').contains(convert(item).kind))
            }.let { rankCatalogSearch(it, query) }.take(100)
        }
        // The log level is "warn" whenever a provider failure was recorded, even if results exist.
        DiagnosticLog.record(
            if (searchFailure == null) "info" else "warn",
            "catalog_search_result",
            catalogSearchDiagnostic(
                received = providerSummary.received,
                accepted = providerSummary.ids.size,
                failure = searchFailure,
                partial = ranked.isNotEmpty()
            )
        )
        val result = finishCatalogSearch(ranked.map { item -> convert(item) }, searchFailure)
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
        exhaustive: Boolean = false,
        stillCurrent: () -> Boolean = SearchSportsChannelsAlwaysTrue,
        requestQueuedAtMs: Long? = null,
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
        val expansion = SportsCandidateExpansion(LiveVariantsExpansion)
        var localCandidates = emptyList<CatalogItem>()
        try {
            searchSportsChannelsCheckCurrent(stillCurrent, session)
            localCandidates = searchSportsChannelsCandidates(expansion, localMs, resultCount, session, matcher, stillCurrent)
            val localTitles = localCandidates.map { it.title }
            if (sportsLookupReady(candidateQueries, localTitles, exhaustive)) {
                return localCandidates
            }
            // Example: if 1 500 ms have passed since started, 2 500 ms remain; once past 4 000 ms
            // the remainder is clamped to 0.
            val deadlineRemaining = (4_000L - ((System.nanoTime() / 1_000_000) - started)).coerceAtLeast(0L)
            val budget = CatalogLookupBudget(deadlineRemaining, 8, maximumRequestMs = 1_000L)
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
            searchSportsChannelsCheckCurrent(stillCurrent, session)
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
                .sortedWith(SportsChannelDescendingComparator(matcher))
            var pageFailure: Exception? = null
            scanSportsCatalogPages(
                pageBlocks,
                { sportsLookupReady(candidateQueries, localCandidates.map { it.title }, exhaustive) },
                budget,
                stillCurrent,
                { pageFailure = it; true },
                { page, timeoutMs ->
                    val items = providerPage(session, block.href, page, timeoutMs = timeoutMs)
                    registerSportsCatalogBlock(session, this, items)
                    searchSportsChannelsCheckCurrent(stillCurrent, session)
                    localCandidates = searchSportsChannelsCandidates(expansion, localMs, resultCount, session, matcher, stillCurrent)
                    items.size
                },
            )
            // A failed page only surfaces when nothing was found at all.
            if (localCandidates.isEmpty()) {
                pageFailure?.let { throw it }
            }
        } catch (error: Exception) {
            // Supersession and interruption are always rethrown, never swallowed.
            if (error is CatalogSearchSuperseded || error is InterruptedException) throw error
            searchSportsChannelsCheckCurrent(stillCurrent, session)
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
        searchSportsChannelsCheckCurrent(stillCurrent, session)
        return localCandidates
    }

    /**
     * Resolves the scoped session and returns its scope, epoch and policy generation.
     */
    internal fun uiSnapshot(key: String): CatalogUiSnapshot {
        val session = scopedSession(key)
        return CatalogUiSnapshot(session.scope, session.epoch, session.policyGeneration)
    }

    /**
     * ids is a set, so duplicate keys collapse, and its size can be smaller than received.
     */
    internal data class ProviderSearchSummary(
        val received: Int,
        val ids: Set<CatalogCacheKey>,
    )

    /**
     * Shared by every instance, so all clients read and update one catalog.
     */
    companion object {
        /**
         * Passed as the limit and lifetime of providerSearchCache. 3 * 60_000 gives 180,000 ms.
         */
        private const val PROVIDER_SEARCH_CACHE_LIMIT = 48
        private const val PROVIDER_SEARCH_CACHE_TTL_MS = 3 * 60_000L

        /**
         * Stays null until the first bind, so every scope comparison fails before then.
         */
        @Volatile private var catalogScope: String? = null
        @Volatile private var episodeStore: CatalogEpisodeSnapshotStore? = null
        @Volatile private var liveIndexedAt: Long = 0L
        @Volatile private var policyGeneration: Long = 0L
        /**
         * Guards reads that must see `entries`, `origins` and `menus` together, and the
         * generation-checked apply step.
         */
        private val lock = Any()
        private val liveIndexLock = Any()
        private val providerBlocksCache = ExpiringSingleFlight<String, List<ContentBlock>>(120_000L, 16)
        private val providerPageCache = ExpiringSingleFlight<String, List<ContentItem>>(90_000L, 64)
        private val providerEpgCache = ExpiringSingleFlight<String, List<ProviderEpgProgram>>(120_000L, 2)
        private val providerSearchCache = ExpiringSingleFlight<String, List<ContentBlock>>(
            PROVIDER_SEARCH_CACHE_TTL_MS,
            PROVIDER_SEARCH_CACHE_LIMIT
        )
        /**
         * Two threads with a queue of 3; DiscardPolicy silently drops new warmups when full. Idle
         * core threads exit after 30 seconds.
         */
        internal val baselineWarmExecutor = ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS,
            ArrayBlockingQueue<Runnable>(3), ThreadPoolExecutor.DiscardPolicy(),
        ).apply { allowCoreThreadTimeOut(true) }
        private val baselineWarmup = CatalogBaselineWarmup { baselineWarmExecutor.execute(it) }
        /**
         * Volatile so lock-free readers see whole replaced maps; writers replace it under lock.
         */
        @Volatile internal var menus: Map<String, PlayerMenu> = emptyMap()
        /**
         * Keyed by tile id, and loadItemsSnapshot throws "Reabra esta categoria." when the tile is
         * absent, so the tile must already be cached before any page is requested.
         */
        private val blocks = ConcurrentHashMap<String, ContentBlock>()
        /**
         * Held in the companion, so every instance shares the same entries and origins.
         */
        internal val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        /**
         * Where each cached item was placed; an origin with an empty access list needs no PIN,
         * otherwise every access key must be unlocked.
         */
        internal val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()
        internal val artwork = CatalogArtworkStore()
        private val episodeStoreLock = Any()
        /**
         * Insertion order stands for recency of checks. The map is guarded by its own monitor, not
         * by `lock`.
         */
        private val episodeChecks = LinkedHashMap<String, Long>()
        /**
         * Each episode task captures a generation. Once this counter moves on,
         * `episodeWorkCurrent` fails and the task stops at its next check.
         */
        private val episodeWorkGeneration = AtomicLong()
        /**
         * One thread with a single-slot queue; DiscardOldestPolicy keeps only the newest pending
         * task.
         */
        private val episodeExecutor = ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS,
            ArrayBlockingQueue<Runnable>(1), ThreadPoolExecutor.DiscardOldestPolicy(),
        ).apply { allowCoreThreadTimeOut(true) }
        /**
         * Copy-on-write lets observers be added while the loader iterates without a lock.
         */
        internal val artworkObservers = CopyOnWriteArraySet<() -> Unit>()
        /**
         * Incremented at the start of every Home load; comparing it to a captured value detects a
         * superseding load.
         */
        internal val homeWorkGeneration = AtomicLong()
        internal val homeEnrichmentExecutor = ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS,
            ArrayBlockingQueue<Runnable>(1), ThreadPoolExecutor.DiscardOldestPolicy(),
        ).apply { allowCoreThreadTimeOut(true) }
        /**
         * The queue holds at most 4 tasks, the oldest discarded first; category loads clear it
         * when menus change.
         */
        private val artworkExecutor = ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS,
            ArrayBlockingQueue<Runnable>(4), ThreadPoolExecutor.DiscardOldestPolicy(),
        ).apply { allowCoreThreadTimeOut(true) }

        private fun warmEpisodeSnapshotsTask(
            session: ScopedSession,
            generation: Long,
            client: CatalogApiClient,
            items: List<ContentItem>,
            group: PlayerMenu,
        ) {
            try {
                if (!episodeWorkCurrent(generation, client, session)) return
                // Double-checked creation: the volatile read skips locking once the store exists,
                // and the second read under `episodeStoreLock` stops two threads from both
                // creating one.
                val store = episodeStore ?: synchronized(episodeStoreLock) {
                    episodeStore ?: run {
                        val preferences: SharedPreferences = P2Runtime.context.getSharedPreferences(
                            "p2play_episode_snapshots_v1",
                            Context.MODE_PRIVATE,
                        )
                        CatalogEpisodeSnapshotStore(
                            { preferences.getString("snapshots", null) },
                            { value -> preferences.edit().putString("snapshots", value).apply() },
                        ).also { created -> episodeStore = created }
                    }
                }
                store.load(System.currentTimeMillis())
                if (!episodeWorkCurrent(generation, client, session)) return
                // A failing observer must not stop the others.
                artworkObservers.forEach { observer -> runCatching { observer() } }
                // When `nextTimeoutMs` returns null the budget is spent, and the bare `return`
                // below ends the whole task instead of skipping one item.
                val budget = CatalogLookupBudget()
                val snapshotClient = BinstreamApiClient(P2Runtime.context, service = session.value.service)
                val snapshotTargets: Map<String, ContentItem> = synchronized(lock) {
                    requireCatalogSnapshotLocked(session)
                    // Only the first 12 items are considered. `toMap` keeps the last item when two
                    // items share an observation key.
                    items
                        .take(12)
                        .mapNotNull { item ->
                            entries[catalogCacheKey(item)]
                                ?.takeIf { cached -> sameEpisodeIdentity(item, cached) }
                                ?.let { cached ->
                                    episodeObservationKey(session.accountKey, cached, group.id)
                                        ?.let { key -> key to cached }
                                }
                        }
                        .toMap()
                }
                // Check times come from `nanoTime`, so ordering and due checks are not affected by
                // changes to the wall clock.
                val order = synchronized(episodeChecks) {
                    episodeSnapshotCheckOrder(
                        keys = snapshotTargets.keys.toList(),
                        checkedAt = episodeChecks,
                        now = System.nanoTime() / 1_000_000L,
                    )
                }
                order.forEach(onNext@ { observationKey ->
                    if (!episodeWorkCurrent(generation, client, session)) return
                    val item = snapshotTargets.getValue(observationKey)
                    // The cache may have changed since `snapshotTargets` was built, so the entry
                    // is read again and must still give an observation key. Otherwise this key is
                    // skipped.
                    val target = synchronized(lock) {
                        requireCatalogSnapshotLocked(session)
                        entries[catalogCacheKey(item)]
                            ?.takeIf { cached -> sameEpisodeIdentity(item, cached) }
                            ?.let { cached ->
                                episodeObservationKey(session.accountKey, cached, group.id)
                                    ?.let { key -> cached to key }
                            }
                    } ?: return@onNext
                    val key = target.second
                    val checkedAt = System.nanoTime() / 1_000_000L
                    val checked = synchronized(episodeChecks) {
                        episodeSnapshotCheckDue(checkedAt = episodeChecks[key], now = checkedAt)
                    }
                    if (!checked) return@onNext
                    val timeout = budget.nextTimeoutMs() ?: return
                    // Removing before inserting moves the key to the end of the insertion order.
                    // The time is recorded before the load, so a load that returns null still
                    // counts as checked.
                    synchronized(episodeChecks) {
                        episodeChecks.remove(key)
                        episodeChecks[key] = checkedAt
                        // Keep only the most recent 256 check timestamps.
                        while (episodeChecks.size > 256) {
                            // The first key is the least recently checked. For example, a 257th
                            // entry evicts the oldest one.
                            episodeChecks.remove(episodeChecks.keys.first())
                        }
                    }
                    // The network load runs outside `lock` and is limited by the timeout taken
                    // from the budget.
                    val snapshot = snapshotClient.loadEpisodeBadgeSnapshot(
                        session.value,
                        target.first,
                        timeout,
                    ) ?: return@onNext
                    if (!episodeWorkCurrent(generation, client, session)) return
                    // The snapshot is stored only if the cached entry still matches `item`, still
                    // maps to the same key, and the work is still current. The lambda lets
                    // `observe` recheck that last condition itself.
                    val stored = synchronized(lock) {
                        requireCatalogSnapshotLocked(session)
                        val currentItem = entries[catalogCacheKey(item)]
                            ?.takeIf { cached -> sameEpisodeIdentity(item, cached) }
                        currentItem != null &&
                            episodeObservationKey(session.accountKey, currentItem, group.id) == key &&
                            episodeWorkCurrent(generation, client, session) &&
                            store.observe(
                                key,
                                latestNativeEpisode(snapshot),
                                snapshot.episodeUpdatedAtMs,
                                System.currentTimeMillis(),
                                snapshot.addedAtMs,
                            ) {
                                episodeWorkCurrent(generation, client, session)
                            }
                    }
                    if (!episodeWorkCurrent(generation, client, session)) return
                    // Observers run only when `observe` reported a stored change.
                    if (stored) artworkObservers.forEach { observer -> runCatching { observer() } }
                })
            } catch (cancelled: Exception) {
                // Any exception ends the task quietly. An interrupt has its flag restored so
                // callers further up can still see it.
                if (cancelled is InterruptedException) Thread.currentThread().interrupt()
            }
        }

        /**
         * `runCatching` turns a failing session check into `false`, so callers can simply return
         * instead of handling exceptions.
         */
        internal fun episodeWorkCurrent(
            generation: Long,
            client: CatalogApiClient,
            session: ScopedSession,
        ): Boolean = generation == episodeWorkGeneration.get() &&
            runCatching { requireActiveCatalogSession(session) }.isSuccess

        /**
         * Fetches curated artwork for a parent's collection or its VOD sources in batches. The
         * session is rechecked around every fetch.
         */
        private fun warmVodSourceArtworkTask(
            session: ScopedSession,
            bounded: Boolean,
            client: CatalogApiClient,
            group: PlayerMenu,
            parent: ContentItem,
        ) {
            try {
                requireActiveCatalogSession(session)
                val (collectionFetches, snapshotFingerprint) = synchronized(lock) {
                    requireCatalogSnapshotLocked(session)
                    // `return` inside the inline `synchronized` block exits the whole task when
                    // the cached card is missing or its metadata input no longer matches `parent`.
                    val cachedCard = entries[catalogCacheKey(parent)]
                        ?.takeIf { cached -> cached.sameNativeCatalogMetadataInput(parent) } ?: return
                    val vodCuration = client.curationCandidate(cachedCard, group.id) ?: return
                    val shared: List<Pair<CatalogItem, JSONObject>> =
                        vodCollectionMetadataCandidates(cachedCard, vodCuration)
                    // Shared collection candidates form a single batch, and only when at least one
                    // of them still lacks details. If all have details, nothing is fetched.
                    val result: List<List<Pair<CatalogItem, JSONObject>>> = if (shared.isNotEmpty()) {
                        if (shared.any { candidate -> !artwork.hasDetails(candidate.first, true) }) {
                            listOf(shared)
                        } else {
                            emptyList()
                        }
                    } else {
                        // Without shared candidates, each selectable source that lacks details and
                        // has a merged candidate becomes its own entry.
                        selectableVodSources(cachedCard)
                            .mapNotNull { source ->
                                val sourceItem = vodSourceItem(cachedCard, source)
                                if (artwork.hasDetails(sourceItem)) {
                                    return@mapNotNull null
                                }
                                val merged = vodSourceMetadataCandidate(cachedCard, source, vodCuration)
                                merged?.let { Pair(sourceItem, it) }
                            }
                            // At most 12 sources, fetched in batches of 4.
                            .take(12)
                            .chunked(4)
                    }
                    // The menus fingerprint is captured in the same locked step as the batches and
                    // passed to every curation call below.
                    result to catalogFingerprint(menus.values.toString())
                }
                // For a bounded run, the parent's own metadata is loaded before its batches.
                if (bounded) {
                    client.loadArtworkMetadata(session, group, listOf(parent), false, true)
                }
                collectionFetches.forEach { batch ->
                    requireActiveCatalogSession(session)
                    val candidates = batch.map { candidate -> candidate.second }
                    // The collection endpoint is used only when every candidate in the batch has a
                    // `collection` field. A mixed batch goes to `loadVisibleArtwork`.
                    val curation = if (batch.all { candidate -> candidate.second.has("collection") }) {
                        CatalogCurationClient.loadCollectionArtwork(
                            session.accountKey,
                            group.id,
                            candidates,
                            snapshotFingerprint,
                        )
                    } else {
                        CatalogCurationClient.loadVisibleArtwork(
                            session.accountKey,
                            group.id,
                            candidates,
                            snapshotFingerprint,
                        )
                    }
                    requireActiveCatalogSession(session)
                    // Results are remembered only if the parent's cache entry and curation
                    // candidate are still valid after the fetch.
                    val remembered = synchronized(lock) {
                        requireCatalogSnapshotLocked(session)
                        entries[catalogCacheKey(parent)].sameNativeCatalogMetadataInput(parent) &&
                            client.curationCandidate(parent, group.id) != null &&
                            artwork.rememberMembers(batch.map { candidate -> candidate.first }, curation)
                    }
                    if (remembered) artworkObservers.forEach { observer -> runCatching { observer() } }
                }
            } catch (cancelled: Exception) {
                // Ends the task the same way as the episode task, restoring the interrupt flag
                // when the thread was interrupted.
                if (cancelled is InterruptedException) Thread.currentThread().interrupt()
            }
        }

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

        private fun checkCurrent(isCurrent: () -> Boolean, scoped: ScopedSession) =
            searchSportsChannelsCheckCurrent(isCurrent, scoped)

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
                    throw CatalogException("Sugestoes temporariamente indisponiveis.", code = "429")
                }
                // Other errors mark the lookup as failed, so later hints rely on cache only.
                lookupFailed.element = true
            }
            // Checked again and re-read, since searches and details may have added entries while
            // they ran.
            trendingContentCheckCurrent(stillCurrent, token, selection, scoped)
            return trendingContentCurrentHint(scoped, client, query, hint)
        }

        /**
         * Binding the same scope again does nothing, so the cached data is kept; any different
         * scope clears all state and all four caches together.
         */
        private fun bindCatalogScope(scope: String) {
            synchronized(lock) {
                if (catalogScope != scope) {
                    catalogScope = scope
                    clearCatalogStateLocked()
                    providerBlocksCache.clear()
                    providerPageCache.clear()
                    providerEpgCache.clear()
                    providerSearchCache.clear()
                }
            }
        }

        private fun clearCatalogStateLocked() {
            // The generation goes up first, so any session captured earlier fails its snapshot
            // check from here on. Clearing the executor queues drops only tasks still waiting;
            // tasks already running keep going, and only the work generation counters tell them
            // apart.
            policyGeneration++
            baselineWarmExecutor.queue.clear()
            homeWorkGeneration.incrementAndGet()
            homeEnrichmentExecutor.queue.clear()
            episodeWorkGeneration.incrementAndGet()
            episodeExecutor.queue.clear()
            CatalogCurationClient.clear()
            artwork.clear()
            artworkExecutor.queue.clear()
            menus = emptyMap()
            blocks.clear()
            entries.clear()
            origins.clear()
            liveIndexedAt = 0L
            P2Runtime.unlocked.clear()
        }

        /**
         * Returns null unless the item is an unrestricted series, the menu exists and is a
         * curation menu, and an artwork category resolves from its public origins in that menu.
         * The key includes the menu's effective sources and every PIN-bound source pair across all
         * menus. Any change to PIN settings therefore produces a new key, and snapshots stored
         * under the old key are no longer found.
         */
        private fun episodeObservationKey(account: String, item: ContentItem, menuId: String): String? {
            if (item.restricted || contentKind(item) != "series") return null
            val menu = menus[menuId]?.takeIf { isCurationMenu(it) } ?: return null
            val artworkCategory = artworkCategoryForItem(
                item,
                menu,
                menus.values,
                origins[catalogCacheKey(item)].orEmpty().filter { it.group == menuId && it.access.isEmpty() }.map { it.tile }
            ) ?: return null
            // Sorting by string form makes the key independent of list and map iteration order.
            val sourceKey = effectiveCatalogSources(menu, menus.values).map {
                Triple(it.sectionId, it.categoryId, it.requiresPin)
            }.sortedBy { it.toString() }.toString()
            // Sources that need a PIN in any menu
            val menuContext = menus.values.flatMap { other ->
                other.sources.filter { other.requiresPin || it.requiresPin }.map { Pair(it.sectionId, it.categoryId) }
            }.toSet().sortedBy { it.toString() }.toString()
            return catalogFingerprint(
                "episodes-v1|$account|$menuId|$artworkCategory|$sourceKey|$menuContext|${item.id}|${item.name}|${item.year}"
            )
        }

        /**
         * True only when both items are unrestricted series that agree on id, name and year.
         */
        private fun sameEpisodeIdentity(item: ContentItem, current: ContentItem): Boolean =
            !item.restricted &&
                !current.restricted &&
                contentKind(item) == "series" &&
                contentKind(current) == "series" &&
                item.id == current.id &&
                item.name == current.name &&
                item.year == current.year

        internal fun remember(
            session: ScopedSession,
            source: ContentItem,
            section: String,
            group: PlayerMenu,
            item: Boolean
        ) = synchronized(lock) {
            // This check runs under the lock, so a stale session cannot write into a newer scope
            // or generation.
            requireCatalogSnapshotLocked(session)
            val key = catalogCacheKey(source)
            // When the cache is full, evict one existing entry before adding a new key
            if (entries.size >= 4000 && !entries.containsKey(key)) {
                // Eviction takes the first key in ConcurrentHashMap iteration order, which is
                // arbitrary, not the oldest or least used. Its origins are removed as well so the
                // two maps keep the same keys.
                entries.keys.firstOrNull()?.let { evicted ->
                    entries.remove(evicted)
                    origins.remove(evicted)
                }
            }
            // An empty grant means public access. For example, a PIN menu "kids" with a restricted
            // item in section "vod" gives {"group:kids", "source:vod"}.
            val grant = buildSet {
                if (group.requiresPin) add("group:${group.id}")
                if (item || source.restricted) add("source:$section")
            }
            val previous = entries[key]
            // This tells the merge whether an earlier sighting came with exactly the same access
            // grant. Origins from later sightings are added to the set; existing ones are never
            // replaced.
            val sameAccess = origins[key].orEmpty().any { it.access == grant }
            entries[key] = mergeNativeCatalogDateEvidence(previous, source, sameAccess)
            origins[key] = origins[key].orEmpty() + Origin(group.id, grant, section)
        }

        /**
         * Returns null when no session resolves, because `runCatching` swallows every failure. It
         * also returns null on a scope mismatch, an unparseable id, an uncached item, an identity
         * mismatch, an inaccessible item or a restricted item.
         */
        fun cachedArtwork(account: String, item: CatalogItem, addToList: Boolean): CatalogItem? {
            val session = runCatching { P2Runtime.requireSession(account) }.getOrNull() ?: return null
            val scope = catalogSessionScope(account, session.service.token)
            return synchronized(lock) {
                if (scope != catalogScope) return@synchronized null
                val identity = parseCatalogItemIdentity(item.id) ?: return@synchronized null
                val source = entries[catalogCacheKey(item.kind, identity.contentId)] ?: return@synchronized null
                if (!matchesNativeArtworkIdentity(item, source) ||
                    !accessibleItem(source.id, item.kind) ||
                    source.restricted
                ) return@synchronized null
                // An id that names a source has to match one of the selectable VOD sources, or the
                // whole lookup returns null.
                val selected = identity.sourceId?.let { sourceId ->
                    val vodSource = selectableVodSources(source).firstOrNull { it.id == sourceId }
                        ?: return@synchronized null
                    vodSourceItem(source, vodSource)
                }
                val artwork = if (selected == null) {
                    CatalogApiClient.artwork.get(source)
                } else {
                    CatalogApiClient.artwork.get(selected)
                }
                var local = item
                if (selected == null) {
                    local = applyNativeCatalogPresentation(
                        item,
                        source,
                        observedEpisodeSnapshots(account, source)
                    )
                }
                // With no artwork, a series comes back even when unchanged; any other item comes
                // back only if the presentation step changed it.
                if (artwork == null) {
                    local.takeIf { local.kind == "series" || local != item }
                } else {
                    // A selected source replaces the item but keeps the caller's progress.
                    if (selected != null) {
                        local = selected.copy(progress = item.progress)
                    }
                    applyTmdbMetadata(local, artwork, addToList)
                }
            }
        }

        /**
         * Returns null only for a blank id; every other missing field gets a default such as "NS",
         * "upcoming" or "Campeonato".
         */
        internal fun parseFixture(value: JSONObject): SportsFixture? {
            fun team(key: String): SportsTeam {
                val current = value.optJSONObject(key) ?: JSONObject()
                val id = current.optString("id")
                val name = current.optString("name", "Time")
                val logo = validatedCatalogImagePath(current.optString("logo"))
                // `JSONObject.isNull` is true for both a missing key and an explicit null, so
                // either gives a null score instead of the 0 from `optInt`.
                val score = current.optInt("score").takeIf { !current.isNull("score") }
                return SportsTeam(id, name, logo, score)
            }

            fun strings(key: String): List<String> {
                val array = value.optJSONArray(key) ?: return emptyList()
                // Non-string array elements are turned into strings, and blank ones are dropped.
                return (0 until array.length()).map { array.optString(it) }.filter { !it.isBlank() }
            }

            val id = value.optString("id")
            if (id.isBlank()) return null
            val status = value.optJSONObject("status") ?: JSONObject()
            val league = value.optJSONObject("league") ?: JSONObject()
            val result = value.optJSONObject("result")
            val sport = value.optString("sport", "football")
            val kickoff = value.optString("kickoff")
            val code = status.optString("code", "NS")
            val label = status.optString("label", "Agendado")
            val group = status.optString("group", "upcoming")
            val minute = status.optInt("minute").takeIf { !status.isNull("minute") }
            val leagueName = league.optString("name", "Campeonato")
            val country = league.optString("country")
            val home = team("home")
            val away = team("away")
            val providers = strings("providers")
            val broadcasters = strings("broadcasters")
            val winnerId = result?.optString("winnerId")?.takeIf { !it.isBlank() }
            val detail = result?.optString("detail")?.takeIf { !it.isBlank() }
            val round = result?.optString("round")?.takeIf { !it.isBlank() }
            val channelsOverridden = value.optBoolean("channelsOverridden", false)
            return SportsFixture(
                sport, id, kickoff, code, label, group, minute, leagueName, country, home, away,
                providers, broadcasters, winnerId, detail, round, channelsOverridden
            )
        }

        /**
         * The item has to be in `entries` and pass `accessible`. Items evicted from the cache
         * therefore count as inaccessible.
         */
        internal fun accessibleItem(id: Long, kind: String): Boolean =
            entries.containsKey(catalogCacheKey(kind, id)) && accessible(id, kind)

        /**
         * Only public origins are used, each menu group only once. With no store, or no key for a
         * group, that group adds nothing.
         */
        private fun observedEpisodeSnapshots(account: String, source: ContentItem): List<EpisodeSnapshot> {
            val store = episodeStore ?: return emptyList()
            val now = System.currentTimeMillis()
            return origins[catalogCacheKey(source)].orEmpty()
                .filter { it.access.isEmpty() }
                .map { it.group }
                .distinct()
                .mapNotNull { group ->
                    episodeObservationKey(account, source, group)?.let { store.peek(it, now) }
                }
        }

        /**
         * The interrupt flag is checked first, and `isInterrupted` does not clear it. Next, the
         * current selection's token must produce the same scope. Last comes the snapshot check
         * under the lock.
         */
        internal fun requireActiveCatalogSession(session: ScopedSession) {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Catalog loading interrupted")
            }
            val current = P2Runtime.requireSelection(session.accountKey, session.epoch)
            if (catalogSessionScope(session.accountKey, current.service.token) != session.scope) {
                throw CatalogException(
                    "A sessao de conteudo foi atualizada durante o carregamento.",
                    "CONTENT_SESSION_CHANGED"
                )
            }
            synchronized(lock) {
                requireCatalogSnapshotLocked(session)
            }
        }

        private fun requireCatalogScope(scope: String) = synchronized(lock) {
            requireCatalogScopeLocked(scope)
        }

        private fun requireCatalogScopeLocked(scope: String) {
            if (catalogScope != scope) {
                throw CatalogException(
                    "A sessao de conteudo foi atualizada durante o carregamento.",
                    "CONTENT_SESSION_CHANGED"
                )
            }
        }

        /**
         * Scope is checked before generation. A scope change, which also advances the generation,
         * reports CONTENT_SESSION_CHANGED. Only a change within the same scope reports
         * MENU_ACCESS_CHANGED.
         */
        private fun requireCatalogSnapshotLocked(session: ScopedSession) {
            requireCatalogScopeLocked(session.scope)
            if (!catalogSnapshotMatches(
                    session.scope,
                    catalogScope,
                    session.policyGeneration,
                    policyGeneration
                )
            ) {
                throw CatalogException(
                    "Os menus mudaram durante a consulta. Abra novamente.",
                    "MENU_ACCESS_CHANGED"
                )
            }
        }

        fun cached(id: String, kind: String): CatalogItem? {
            if (kind !in listOf("live", "vod", "series")) {
                return null
            }
            // The source match below only applies when the identity carries a sourceId. A
            // non-matching sourceId returns null rather than falling back to the plain item.
            val identity = parseCatalogItemIdentity(id) ?: return null
            val item = entries[catalogCacheKey(kind, identity.contentId)] ?: return null
            val selectedSource = identity.sourceId?.let { identifier ->
                val sources = if (contentKind(item) == "vod") selectableVodSources(item) else item.sources
                sources.firstOrNull { it.id == identifier } ?: return null
            }
            return convert(item, liveSource = selectedSource)
        }

        // An entry is accessible when any of its origins has every access key unlocked.
        fun accessible(contentId: Long, kind: String): Boolean {
            if (kind !in listOf("live", "vod", "series")) {
                return false
            }
            // A key with no recorded origins is inaccessible. An origin whose access set is empty
            // counts as accessible, because all on an empty set is true.
            return origins[catalogCacheKey(kind, contentId)]
                ?.any { origin -> origin.access.all { it in P2Runtime.unlocked } }
                ?: false
        }

        private fun storeBlock(
            snapshot: ScopedSession,
            id: String,
            block: ContentBlock,
        ) {
            // The snapshot check and the write share lock with reset, so a reset cannot slip
            // between them.
            synchronized(lock) {
                requireCatalogSnapshotLocked(snapshot)
                blocks[id] = block
            }
        }

        fun reset() {
            synchronized(lock) {
                catalogScope = null
                clearCatalogStateLocked()
                providerBlocksCache.clear()
                providerPageCache.clear()
                providerEpgCache.clear()
                providerSearchCache.clear()
            }
        }

        fun observeArtworkUpdates(listener: () -> Unit): () -> Unit {
            artworkObservers.add(listener)
            return { artworkObservers.remove(listener) }
        }

        /**
         * Builds a Home result from the items gathered so far: [curatedHome] orders and converts
         * them, using [metadata] from the curation call when there is one. [blocksForCache] holds
         * the public items per tile key, so a sampled page counts as well. The result carries the
         * session's snapshot, so a later apply step can tell whether it is still current.
         */
        internal fun loadHomeOnceAssembled(
            session: ScopedSession,
            cacheItems: List<ContentItem>,
            tiles: List<CatalogTile>,
            menu: PlayerMenu,
            blocksForCache: Map<String, List<ContentItem>>,
            metadata: JSONObject = JSONObject(),
        ): CatalogUiResult<GroupHome> {
            requireActiveCatalogSession(session)
            val home = curatedHome(menu, cacheItems + blocksForCache.values.flatten(), tiles, metadata)
            return CatalogUiResult(home, CatalogUiSnapshot(session.scope, session.epoch, session.policyGeneration))
        }

        internal fun cancelHomeEnrichment() {
            homeWorkGeneration.incrementAndGet()
            // Clearing the queue drops only tasks that have not started. A task already running is
            // not stopped by this call.
            homeEnrichmentExecutor.queue.clear()
        }

        internal fun convert(
            item: ContentItem,
            resolveVariants: Boolean = false,
            liveSource: PlaybackSource? = null,
        ): CatalogItem {
            // Only the exact type strings listed map to series or live. Anything else, for example
            // "Movie", becomes vod.
            val kind = when (item.type.lowercase(Locale.ROOT)) {
                "serie", "series" -> "series"
                "channel", "live" -> "live"
                else -> "vod"
            }
            val artworkMetadata: JSONObject?
            val base = if (kind == "vod" && liveSource != null) {
                val sourceItem = vodSourceItem(item, liveSource)
                artworkMetadata = artwork.get(sourceItem)
                sourceItem
            } else {
                val variants = if (kind == "live") {
                    item.sources
                        .filter { source -> selectPlaybackAddress(item, preferredSourceId = source.id) != null }
                        .distinctBy(PlaybackSource::id)
                } else {
                    emptyList()
                }
                // indexOf returns -1 when liveSource is null-filtered or not among the variants,
                // and takeIf maps that to index 0.
                val selectedIndex = liveSource?.let(variants::indexOf)?.takeIf { it >= 0 } ?: 0
                val presented = applyNativeCatalogPresentation(
                    item = CatalogItem(
                        id = liveSource?.let { "${item.id}:${it.id}" } ?: item.id.toString(),
                        kind = kind,
                        number = item.id.toString(),
                        title = if (kind == "live" && liveSource != null) {
                            liveVariantTitle(
                                channelTitle = normalizeLiveChannelTitle(item.name),
                                sourceName = liveSource.name,
                                sourceShortTitle = liveSource.shortTitle,
                                resolution = item.resolution,
                                alterIndex = selectedIndex,
                                variantCount = variants.size,
                            )
                        } else if (kind == "live") {
                            normalizeLiveChannelTitle(item.name)
                        } else {
                            item.name
                        },
                        subtitle = item.tagLine,
                        description = item.description,
                        imagePath = catalogImageFor(item, resolveVariants),
                        tmdbRating = item.rating,
                        null,
                        tmdbOverview = item.description,
                        tmdbReleaseDate = item.year?.toString(),
                        streamQuality = liveSource?.let { streamQualityLabel(it.shortTitle, it.name) }
                            ?: item.resolution.takeIf(String::isNotBlank),
                        imageCandidates = catalogItemImageCandidates(item, resolveVariants),
                        providerYear = item.year,
                    ),
                    native = item,
                )
                artworkMetadata = artwork.get(item)
                presented
            }
            return applyTmdbMetadata(
                item = base,
                metadata = artworkMetadata,
                preferBackdrop = resolveVariants,
            )
        }

        fun liveVariants(
            item: ContentItem,
            resolveVariants: Boolean,
        ): List<CatalogItem> {
            if (item.type.lowercase(Locale.ROOT) !in setOf("live", "channel")) {
                return listOf(convert(item))
            }
            // For sources A, A, B and C, where C has no playback address, the filter and
            // distinctBy leave A and B, so two items are returned.
            val variants = item.sources
                .filter { selectPlaybackAddress(item, preferredSourceId = it.id) != null }
                .distinctBy(PlaybackSource::id)
            // A single playable source collapses to the plain item unless resolveVariants asks for
            // per-source items.
            return if (variants.isEmpty() || (variants.size == 1 && !resolveVariants)) {
                listOf(convert(item))
            } else {
                variants.map { convert(item, liveSource = it) }
            }
        }

        fun seasons(item: ContentItem): List<SeriesSeason> =
            nativeSeriesSeasons(item)

        /**
         * accessible grants access when every key in access is among the unlocked keys.
         */
        data class Origin(
            val group: String,
            val access: Set<String>,
            val tile: String,
        )
    }
}
