/*
 * Holds process-wide catalog state in the companion object and turns provider ContentItem records
 * into CatalogItem values for the app. Four ExpiringSingleFlight caches are built with their own
 * ttlMs and maxEntries limits, while the blocks, entries and origins maps hold the current
 * catalog, keyed by kind plus content id. Writes that depend on the catalog scope run under lock,
 * and reset clears the scope, the maps and every cache under that same lock. Lookups go through
 * cached and accessible, and convert and liveVariants build the presented items, with live
 * channels split into one item per playable source.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.ExpiringSingleFlight
import com.zennoza.player.PlaybackSource
import com.zennoza.player.ProviderEpgProgram
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class CatalogApiClient {
    companion object {
        private val lock = Any()
        /**
         * The ttlMs of 2 * 60_000 is 120000 ms, and maxEntries of 16 bounds the distinct keys held
         * at once.
         */
        private val providerBlocksCache = ExpiringSingleFlight<String, List<ContentBlock>>(
            ttlMs = 2 * 60_000,
            maxEntries = 16,
        )
        private val providerPageCache = ExpiringSingleFlight<String, List<ContentItem>>(
            ttlMs = 90_000,
            maxEntries = 64,
        )
        private val providerEpgCache = ExpiringSingleFlight<String, List<ProviderEpgProgram>>(
            ttlMs = 2 * 60_000,
            maxEntries = 2,
        )
        private val providerSearchCache = ExpiringSingleFlight<String, List<ContentBlock>>(
            ttlMs = 3 * 60_000,
            maxEntries = 48,
        )
        /**
         * Volatile so readers on other threads see the null that reset writes without taking lock.
         */
        @Volatile private var catalogScope: String? = null
        private val blocks = ConcurrentHashMap<String, ContentBlock>()
        private val entries = ConcurrentHashMap<CatalogCacheKey, ContentItem>()
        private val origins = ConcurrentHashMap<CatalogCacheKey, Set<Origin>>()
        /**
         * lateinit, so convert throws UninitializedPropertyAccessException if it runs before this
         * is assigned.
         */
        private lateinit var artwork: CatalogArtworkStore
        /**
         * A copy-on-write set lets observers unregister through the returned lambda while the set
         * is being iterated.
         */
        private val artworkObservers = CopyOnWriteArraySet<() -> Unit>()
        private val homeWorkGeneration = AtomicLong()
        private lateinit var homeEnrichmentExecutor: ThreadPoolExecutor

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

        internal fun cancelHomeEnrichment() {
            homeWorkGeneration.incrementAndGet()
            // Clearing the queue drops only tasks that have not started. A task already running is
            // not stopped by this call.
            homeEnrichmentExecutor.queue.clear()
        }

        fun convert(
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
                        .filter { source -> selectPlaybackAddress(item, sourceId = source.id) != null }
                        .distinctBy(PlaybackSource::id)
                } else {
                    emptyList()
                }
                // indexOf returns -1 when liveSource is null-filtered or not among the variants,
                // and takeIf maps that to index 0.
                val selectedIndex = liveSource?.let(variants::indexOf)?.takeIf { it >= 0 } ?: 0
                val presented = applyNativeCatalogPresentation(
                    base = CatalogItem(
                        publicId = liveSource?.let { "${item.id}:${it.id}" } ?: item.id.toString(),
                        kind = kind,
                        contentId = item.id.toString(),
                        title = if (kind == "live" && liveSource != null) {
                            liveVariantTitle(
                                base = normalizeLiveChannelTitle(item.name),
                                sourceName = liveSource.name,
                                epgChannelIdentifier = liveSource.shortTitle,
                                channelResolution = item.resolution,
                                index = selectedIndex,
                                variantCount = variants.size,
                            )
                        } else if (kind == "live") {
                            normalizeLiveChannelTitle(item.name)
                        } else {
                            item.name
                        },
                        subtitle = item.tagLine,
                        plot = item.description,
                        imageUrl = catalogImageFor(item, resolveVariants),
                        rating = item.rating,
                        null,
                        source = item.description,
                        year = item.year?.toString(),
                        quality = liveSource?.let { streamQualityLabel(it.shortTitle, it.name) }
                            ?: item.resolution.takeIf(String::isNotBlank),
                        imageCandidates = catalogItemImageCandidates(item, resolveVariants),
                        releaseYear = item.year,
                    ),
                    provider = item,
                )
                artworkMetadata = artwork.get(item)
                presented
            }
            return applyTmdbMetadata(
                base = base,
                provider = artworkMetadata,
                imageForSurface = resolveVariants,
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
                .filter { selectPlaybackAddress(item, sourceId = it.id) != null }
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

    /**
     * ids is a set, so duplicate keys collapse, and its size can be smaller than received.
     */
    data class ProviderSearchSummary(
        val received: Int,
        val ids: Set<CatalogCacheKey>,
    )
}
