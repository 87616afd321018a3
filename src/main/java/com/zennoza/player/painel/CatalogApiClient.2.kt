/*
 * Warms catalog artwork and episode-badge snapshots in the background for one scoped session.
 * Shared state lives in the companion: the menus map, the cached entries, the artwork store, a
 * lazily created episode snapshot store and a bounded map of check times. Each task first reads
 * cached entries under `lock`. It then drops the lock for network or storage work. Before keeping
 * any result it takes the lock again and confirms the entry and session still match. Artwork
 * observers are called only after something was stored, and each call runs inside `runCatching`.
 */
package com.zennoza.player.painel

import android.content.Context
import android.content.SharedPreferences
import com.zennoza.player.BinstreamApiClient
import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerMenu
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class CatalogApiClient {
    /**
     * Chooses the parent views whose saved curation still lacks images while holding `lock`, then
     * warms each one's VOD source artwork after the lock is released.
     */
    private fun warmProfileCollectionArtwork(
        session: ScopedSession,
        views: List<CatalogItem>,
        user: String,
    ) {
        val targets: List<Pair<ContentItem, PlayerMenu>> =
            synchronized(lock) {
                requireCatalogSnapshotLocked(session)
                val menusById = LinkedHashMap<Long, PlayerMenu>()
                // `menuSource` records each parent's menu in `menusById`. `hasMissingImage` and
                // the final `map` read it back with `getValue`, which throws if no menu was stored
                // for that parent id.
                profileCollectionArtworkParents(
                    items = views,
                    id = { view -> view.id },
                    hasMissingImage = { parent ->
                        val saved: JSONObject? = curationCandidate(parent, menusById.getValue(parent.id).id)
                        saved != null && profileCollectionArtworkMissing(parent, saved) { item -> item.id }
                    },
                    menuSource = { parent -> menus[user]?.also { menu -> menusById[parent.id] = menu } },
                ).map { parent -> parent to menusById.getValue(parent.id) }
            }
        // The session is checked again before each parent, so a session that goes stale part-way
        // through stops the remaining warm-ups.
        targets.forEach { (parent, menu) ->
            requireActiveCatalogSession(session)
            warmVodSourceArtwork(session, parent, menu)
        }
    }

    companion object {
        /**
         * Guards reads of `entries` together with `requireCatalogSnapshotLocked`, so an entry is
         * only used while the catalog snapshot is valid.
         */
        private val lock = Any()
        @Volatile
        private var menus: Map<String, PlayerMenu> = emptyMap()
        private val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        private val artwork = CatalogArtworkStore()
        private val episodeStoreLock = Any()
        @Volatile
        private var episodeStore: CatalogEpisodeSnapshotStore? = null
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
        private val artworkObservers = CopyOnWriteArraySet<() -> Unit>()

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
                            { key -> preferences.getString(key, null) },
                            { key, value -> preferences.edit().putString(key, value).apply() },
                        ).also { created -> episodeStore = created }
                    }
                }
                store.load(System.currentTimeMillis())
                if (!episodeWorkCurrent(generation, client, session)) return
                // A failing observer must not stop the others.
                artworkObservers.forEach { observer -> runCatching { observer() } }
                // When `nextTimeoutMs` returns null the budget is spent, and the bare `return`
                // below ends the whole task instead of skipping one item.
                val budget = EpisodeSnapshotBudget()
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
                        checkedAtMs = episodeChecks,
                        nowMs = System.nanoTime() / 1_000_000L,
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
                        episodeSnapshotCheckDue(lastCheckedMs = episodeChecks[key], nowMs = checkedAt)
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
                                snapshot.latestNativeEpisode(),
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
        private fun episodeWorkCurrent(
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
                        ?.takeIf { cached -> sameNativeCatalogMetadataInput(cached, parent) } ?: return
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
                        cachedCard.selectableVodSources()
                            .mapNotNull { source ->
                                val sourceItem = cachedCard.vodSourceItem(source)
                                if (artwork.hasDetails(sourceItem)) {
                                    return@mapNotNull null
                                }
                                val merged = cachedCard.vodSourceMetadataCandidate(source, vodCuration)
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
                    loadArtworkMetadata(session, group, listOf(parent), false, true)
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
                        sameNativeCatalogMetadataInput(entries[catalogCacheKey(parent)], parent) &&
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
    }
}
