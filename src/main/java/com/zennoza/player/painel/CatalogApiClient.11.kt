/*
 * Holds one process-wide catalog state shared by every caller: result caches, worker executors,
 * the `entries` map of cached items and, per item, the `origins` recording which menu, access
 * grant and section it came from. All of it belongs to a single scope built from the account and
 * session token. `bindCatalogScope` wipes everything when that scope changes, and
 * `clearCatalogStateLocked` also advances `policyGeneration`. Each `ScopedSession` carries its
 * scope and generation, and writes such as `remember` check both under `lock` first, so a load
 * begun under older state fails with a `CatalogException` instead of mixing its data into the new
 * state. `cachedArtwork` reads these entries back to enrich items, and `parseFixture` turns
 * fixture JSON into `SportsFixture`.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.ExpiringSingleFlight
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ProviderEpgProgram
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class CatalogApiClient {

    companion object {
        private val providerBlocksCache =
            ExpiringSingleFlight<String, List<ContentBlock>>(120_000L, 16)
        private val providerPageCache =
            ExpiringSingleFlight<String, List<ContentItem>>(90_000L, 64)
        private val providerEpgCache =
            ExpiringSingleFlight<String, List<ProviderEpgProgram>>(120_000L, 2)
        private val providerSearchCache =
            ExpiringSingleFlight<String, List<ContentBlock>>(180_000L, 48)

        /**
         * Stays null until the first bind, so every scope comparison fails before then.
         */
        @Volatile private var catalogScope: String? = null
        @Volatile private var episodeStore: CatalogEpisodeSnapshotStore? = null
        /**
         * Incremented only by `clearCatalogStateLocked`; `requireCatalogSnapshotLocked` compares
         * it with the value captured in a `ScopedSession`.
         */
        @Volatile private var policyGeneration = 0L
        /**
         * Guards changes to scope and generation and the check-then-write sequences in `remember`
         * and `cachedArtwork`.
         */
        private val lock = Any()
        internal val baselineWarmExecutor: ThreadPoolExecutor
        @Volatile internal var menus: Map<String, PlayerMenu>
        private val blocks: ConcurrentHashMap<String, ContentBlock>
        internal val entries: ConcurrentHashMap<CatalogCacheKey, ContentItem>
        internal val origins: ConcurrentHashMap<CatalogCacheKey, Set<Origin>>
        @Volatile private var liveIndexedAt = 0L
        internal val artwork: CatalogArtworkStore
        private val episodeWorkGeneration: AtomicLong
        private val episodeExecutor: ThreadPoolExecutor
        internal val homeWorkGeneration: AtomicLong
        internal val homeEnrichmentExecutor: ThreadPoolExecutor
        private val artworkExecutor: ThreadPoolExecutor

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
        fun parseFixture(value: JSONObject): SportsFixture? {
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
    }
}
