/*
 * Keeps a process-wide catalog cache of menus, items, their origins and artwork, guarded by one
 * lock and tied to a session scope and epoch. Category loading fetches the navigation menus and
 * checks that the session did not change meanwhile. When the menus differ, it replaces them and
 * evicts state tied to groups whose access changed. Artwork loading picks candidates under the
 * lock, calls the curation client outside it, then re-validates under the lock before storing
 * results and notifying observers. Background work runs on small bounded executors that drop tasks
 * when their queues are full.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.ExpiringSingleFlight
import com.zennoza.player.MenuSource
import com.zennoza.player.PlayerControlClient
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ProviderEpgProgram
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class CatalogApiClient {

    internal fun curationCandidate(item: ContentItem, group: String): JSONObject? {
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
        visibleDetails: Boolean,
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
                    entries[catalogCacheKey(item)]?.takeIf { sameNativeCatalogMetadataInput(it, item) }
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
                    sameNativeCatalogMetadataInput(it, item) && curationCandidate(it, menu.id) != null
                }
            }
            // Members are stored only if their owning collection item is unchanged and still
            // curated.
            val members = collections.filter { (item, _) ->
                sameNativeCatalogMetadataInput(entries[catalogCacheKey(item)], item) &&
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
        baselineWarmup.schedule(loadedMenus.values) { menu, items ->
            requireActiveCatalogSession(session)
            synchronized(lock) {
                // The identity check discards warmups whose menus were replaced by a later load,
                // even when a different generation would not show it.
                if (menus !== loadedMenus || policyGeneration != snapshot.policyGeneration) return@schedule
                items.forEach { remember(session, it, menu.id, menu, false) }
            }
        }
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

    companion object {
        @Volatile private var catalogScope: String? = null
        @Volatile private var episodeStore: CatalogEpisodeSnapshotStore? = null
        @Volatile private var liveIndexedAt: Long = 0L
        @Volatile private var policyGeneration: Long = 0L
        private val lock = Any()
        private val liveIndexLock = Any()
        private val providerBlocksCache = ExpiringSingleFlight<String, List<ContentBlock>>(120_000L, 16)
        private val providerPageCache = ExpiringSingleFlight<String, List<ContentItem>>(90_000L, 64)
        private val providerEpgCache = ExpiringSingleFlight<String, List<ProviderEpgProgram>>(120_000L, 2)
        private val providerSearchCache = ExpiringSingleFlight<String, List<ContentBlock>>(180_000L, 48)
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
        private val blocks = ConcurrentHashMap<String, ContentBlock>()
        internal val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        internal val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()
        internal val artwork = CatalogArtworkStore()
        private val episodeStoreLock = Any()
        private val episodeChecks = LinkedHashMap<String, Long>()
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
    }
}
