/*
 * Serves catalog data to the player UI. It loads categories, homes, item pages, live channels and
 * recordings through a token-scoped session, and filters continue-watching history and search
 * suggestions against a shared cache. The cached items, their origins, the published menus, the
 * scope and the policy generation live in companion state shared by every instance. Reads that
 * combine them run under one lock so they see one consistent snapshot. Most entry points resolve
 * the session first, fetch provider data outside the lock, then recheck the session or access
 * before returning.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerMenu
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException

class CatalogApiClient {

    companion object {
        /**
         * Guards reads that combine several of the fields below; each map is concurrent alone, but
         * cross-field checks must hold this lock.
         */
        private val lock = Any()
        /**
         * Compared with a UI snapshot's scope, together with policyGeneration against its
         * revision, to tell whether that snapshot still matches the cache.
         */
        @Volatile private var catalogScope: String? = null
        @Volatile private var policyGeneration: Long = 0
        /**
         * Published menus keyed by group id; replaced as a whole map, never mutated in place here.
         */
        @Volatile private var menus: Map<String, PlayerMenu> = emptyMap()
        private val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        /**
         * Where each cached item was placed; an origin with an empty access list needs no PIN,
         * otherwise every access key must be unlocked.
         */
        private val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()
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
                entry.item
                    .authorizedRehydratedItem(source = cached(entry.item.id, entry.item.kind), authorized = placement)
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
                val hint = candidate.searchSuggestionHint() ?: return@mapNotNull null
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
        return detail
            .recordedChannelPrograms(providerEpg = providerEpg, nowMillis = System.currentTimeMillis())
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
            { section -> providerBlocks(session, section) },
            deadline,
        )
    }
    fun loadHome(
        token: String,
        category: CatalogCategory,
    ): GroupHome {
        return loadHomeSnapshot(token, category).value
    }
    internal fun loadHomeSnapshot(
        token: String,
        category: CatalogCategory,
        onPublication: ((GroupHome, Boolean) -> Unit)? = null,
    ): CatalogUiResult<GroupHome> {
        // Captures the service token now; the recovery predicate compares it later to tell whether
        // the session is still the same one.
        val expectedSession = P2Runtime.requireSession(token).service.token
        return loadCatalogHomeWithSingleSessionRecovery(
            category,
            { target -> loadHomeOnce(token, target, onPublication) },
            { P2Runtime.requireSession(token).service.token == expectedSession },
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
        val fresh = convert(detail, source = source)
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
                    variants.sortedBy { parseCatalogItemIdentity(it.id)?.sourceId != identity.sourceId }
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
                unlockedPins = P2Runtime.unlocked.toSet(),
                providerEpg = providerEpg,
                nowMillis = System.currentTimeMillis(),
                recordedBlocks = { providerBlocks(session, 2000) },
                fetchItems = { tile, page -> providerPage(session, tile, page) },
                checkCurrent = { checkCurrent(isCurrent, session) },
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
                }.sortedWith(compareBy<ContentItem>({ it.title }, { it.id }))
                .map { convert(it) }
                .toList()
        }
    }

}
