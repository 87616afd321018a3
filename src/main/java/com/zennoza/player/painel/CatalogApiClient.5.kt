/*
 * Keeps one catalog cache for the whole process. It holds content items keyed by kind and id, and
 * for each key a set of origins with access locks. It turns cached items into curation payloads,
 * source-pinned catalog items and refreshed detail views. Provider pages and blocks are fetched
 * through shared expiring single-flight caches. Their keys combine the session scope, the page or
 * block scope and a URL fingerprint. Cache reads check that the session is still active before and
 * after. Writes to entries and origins happen under the shared lock once the session snapshot
 * check passes.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.ExpiringSingleFlight
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ProviderEpgProgram
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class CatalogApiClient {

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
            item.contentKind() !in setOf("vod", "series") ||
            !item.id.toString().matches(Regex("[0-9]{1,16}"))
        ) {
            return null
        }
        // Only a category whose published menu passes isCurationMenu qualifies. A missing category
        // or a non-curation menu yields null.
        val menu = publishedMenus[category]
            ?.takeIf(PlayerMenu::isCurationMenu)
            ?: return null
        // Series items get section 4000; the only other kind that reaches this line, vod, gets
        // 3000.
        val sectionId =
            if (item.contentKind() == "series") 4_000 else 3_000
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
            .put("kind", item.contentKind())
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
        val identity = itemId.parseCatalogItemIdentity() ?: return null
        val item = entries[kind.catalogCacheKey(identity.contentId)] ?: return null
        val candidate = curationCandidate(item, category) ?: return null
        // Without a source id, the item-level candidate is returned. With one, only vod may go on,
        // and the id must match one of selectableVodSources, or the result is null.
        val sourceId = identity.sourceId ?: return candidate
        if (kind != "vod") return null
        val source = item.selectableVodSources().firstOrNull { it.id == sourceId }
            ?: return null
        // The source-level payload carries the item's cleaned name as parentName.
        return item.vodSourceMetadataCandidate(source, candidate)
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
        val key = kind.catalogCacheKey(itemId)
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
        val identity = itemId.parseCatalogItemIdentity() ?: return null
        val item = profileState.entries[kind.catalogCacheKey(identity.contentId)]
            ?: return null
        val selectedSourceId = identity.sourceId
        // For vod, the choice is limited to selectableVodSources; other kinds search all their
        // sources. An unmatched source id makes the whole lookup return null instead of falling
        // back to the plain item.
        val selectedSource = if (selectedSourceId == null) {
            null
        } else {
            val playbackSources =
                if (item.contentKind() == "vod") {
                    item.selectableVodSources()
                } else {
                    item.sources
                }
            playbackSources
                .firstOrNull { it.id == selectedSourceId }
                ?: return null
        }
        return item.convert(
            selectedSource = selectedSource
        )
    }

    private fun cachedProviderPage(
        session: ScopedSession,
        url: String,
        page: Int
    ): List<ContentItem>? {
        requireActiveCatalogSession(session)
        // Only reads a value already cached, with no load. The key format and the page floor of 1
        // mirror providerPage, so page 0 and page 1 share an entry.
        return providerPageCache.peek(
            "${session.scope}:page:${page.coerceAtLeast(1)}:${url.catalogFingerprint()}"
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
            profileState.entries[key] != profileState.entries[key] ||
                profileState.origins[key].orEmpty()
                    .mapTo(LinkedHashSet()) {
                        ProfileCatalogOriginSnapshot(it.group, it.access.toSet(), it.tile)
                    } != profileState.origins[key].orEmpty()
        }
    }

    private fun details(
        profileId: String,
        itemId: String,
        kind: String,
        sessionGeneration: Int? = null
    ): ContentItem {
        val session = scopedSession(profileId)
        val profileState = session.value
        val identity = itemId.parseCatalogItemIdentity() ?: throw CatalogException(
            "Conteudo invalido."
        )
        // The key uses only the content id, so ids that name a source share the item's entry.
        val key = kind.catalogCacheKey(identity.contentId)
        val cached = entries[key] ?: throw CatalogException(
            "Reabra a categoria para carregar o conteudo."
        )
        // Details are fetched only for items already listed and unlocked. Otherwise the user is
        // asked to reopen the category.
        if (!accessibleItem(cached.id, kind)) {
            throw CatalogException("Abra a categoria deste conteudo e confirme o PIN, se solicitado.")
        }
        // Provider text and JSON requests go through the profile's service and carry the optional
        // sessionGeneration.
        val detail = cached.resolveProviderCatalogDetails(
            object : ProviderRequests {
                override fun text(url: String): String =
                    profileState.service.requireText(url, sessionGeneration)

                override fun json(url: String): JSONObject =
                    profileState.service.requireJson(url, sessionGeneration)
            }
        )
        // A detail of a different kind is rejected and leaves the cache unchanged.
        if (detail.contentKind() != cached.contentKind()) {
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
        return item.enrichCatalogItemWithProviderEpg(source, programs)
    }

    private fun menu(category: String?): PlayerMenu =
        menus[category] ?: throw CatalogException("Menu nao publicado. Atualize o catalogo.")

    private fun providerBlocks(
        session: ScopedSession,
        scope: Int,
        sessionGeneration: Int? = null
    ): List<ContentBlock> {
        requireActiveCatalogSession(session)
        val url = session.value.service.blockUrl(scope)
        // A blank block URL returns an empty list without touching the cache.
        if (url.isBlank()) return emptyList()
        val key = "${session.scope}:blocks:$scope:${url.catalogFingerprint()}"
        val loader = { loadProviderBlocks(url, session, sessionGeneration) }
        // With a sessionGeneration, the wait limit is that value clamped to 1..12000 and then
        // doubled. For example, 7 gives 14 and 50000 gives 24000. Without it, plain get is used.
        return (
            if (sessionGeneration != null) {
                providerBlocksCache.getWithWaitLimit(
                    key,
                    sessionGeneration.coerceIn(1, 12_000) * 2L,
                    loader
                )
            } else {
                providerBlocksCache.get(key, loader)
            }
            ).also {
            requireActiveCatalogSession(session)
        }
    }

    private fun providerPage(
        session: ScopedSession,
        url: String,
        pageNumber: Int,
        stable: Boolean = false,
        sessionGeneration: Int? = null
    ): List<ContentItem> {
        requireActiveCatalogSession(session)
        val safePage = pageNumber.coerceAtLeast(1)
        val key = "${session.scope}:page:$safePage:${url.catalogFingerprint()}"
        // The loader receives the floored page, so the cached value matches its key.
        val loader = { loadProviderPage(url, session, safePage, stable, sessionGeneration) }
        return (
            if (sessionGeneration != null) {
                providerPageCache.getWithWaitLimit(
                    key,
                    sessionGeneration.coerceIn(1, 12_000) * 2L,
                    loader
                )
            } else {
                providerPageCache.get(key, loader)
            }
            ).also {
            requireActiveCatalogSession(session)
        }
    }

    companion object {
        /**
         * Guards the snapshot check together with writes to entries and origins.
         */
        private val lock = Any()
        private val providerBlocksCache =
            ExpiringSingleFlight<String, List<ContentBlock>>(120_000L, 16)
        private val providerPageCache =
            ExpiringSingleFlight<String, List<ContentItem>>(90_000L, 64)

        @Volatile
        private var menus: Map<String, PlayerMenu> = emptyMap()
        /**
         * Held in the companion, so every instance shares the same entries and origins.
         */
        private val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        private val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()
    }
}
