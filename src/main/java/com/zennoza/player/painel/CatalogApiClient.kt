/*
 * Builds the catalog Home for one menu. It fetches each source section's blocks once and merges
 * them by section and block id. A block counts as protected if any source, the block itself or any
 * menu guarding that source restricts it. Protected blocks show no cover and add no items to the
 * public cache, while public blocks without items are filled from the provider's first page. The
 * shared companion maps are copied into an immutable snapshot under `lock` for search selection,
 * and provider EPG goes through a single-flight cache keyed by scope and URL fingerprint.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.ExpiringSingleFlight
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ProviderEpgProgram
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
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
                            sourceId = source.sectionId,
                            categoryId = block.id.toString(),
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
                key = blockCacheKey,
                label = catalogTileTitle(sources, sectionId, block.id.toString(), block.name),
                type = type,
                group = block.id.toString(),
                imageUrl = if (protectedBlock) null else catalogTileImage(block),
                protected = protectedBlock,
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
                remember(session, item, "${menu.id}:$key", menu, protected = false)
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
            fastResult.copy(value = fastResult.value.copy(needsFallback = needsFallback))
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
        // The fast result is handed on together with a predicate on `needsFallback`, a rebuild
        // step that logs total time, and an apply step.
        return publishProgressiveCatalogHome(
            result,
            publishUpdate,
            { home: GroupHome -> home.needsFallback },
            {
                // Remonta a Home a partir dos blocos já resolvidos e registra o tempo total.
                val enriched = loadHomeOnceAssembled(
                    session = session,
                    cacheItems = firstVisibleItems,
                    tiles = tiles,
                    menu = menu,
                    blocksForCache = blocksForCache,
                )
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
            { _: CatalogUiResult<GroupHome> ->
                synchronized(lock) {
                    // Uma carga mais nova da Home invalida esta aplicação.
                    if (homeWorkGeneration.get() != requestGeneration) return@synchronized
                    // Runs under `lock` and only while the generation is unchanged. Visible items
                    // are remembered again under the bare menu id as unprotected.
                    firstVisibleItems.forEach { item ->
                        remember(session, item, menu.id, menu, protected = false)
                    }
                }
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
                    access = origin.access.toList(),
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
        ) { loadProviderEpg(url, session) }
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

    companion object {
        /**
         * Guards reads that must see `entries`, `origins` and `menus` together, and the
         * generation-checked apply step.
         */
        private val lock = Any()

        private val providerEpgCache =
            ExpiringSingleFlight<String, List<ProviderEpgProgram>>(120_000L, 2)

        @Volatile
        internal var menus: Map<String, PlayerMenu> = emptyMap()

        internal val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()

        internal val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()

        /**
         * Incremented at the start of every Home load; comparing it to a captured value detects a
         * superseding load.
         */
        internal val homeWorkGeneration = AtomicLong()
    }
}
